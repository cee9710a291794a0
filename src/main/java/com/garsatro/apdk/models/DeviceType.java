package com.garsatro.apdk.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.garsatro.apdk.R;

/**
 * Classifies the screen as tablet ("at") or one of the two smaller layouts ("ap1", "ap2"), and
 * computes how far to scale a layout onto it.
 */
public class DeviceType {

    private static final String TAG = DeviceType.class.getSimpleName();

    private final String mDeviceType;

    private final String mDeviceTypeName;

    public DeviceType(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final Point deviceSize = new Point();
        int width;
        int height;
        final WindowManager windowManager =
                (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // Display.getSize needs API 13, so older releases use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            windowManager.getDefaultDisplay().getSize(deviceSize);
            width = deviceSize.x;
            height = deviceSize.y;
        }
        else {
            width = windowManager.getDefaultDisplay().getWidth();
            height = windowManager.getDefaultDisplay().getHeight();
        }

        Log.i(TAG, "Screen w:" + width + " h:" + height + " scale:" + displayMetrics.density);

        // Swap the dimensions so width is always the longer side
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
        }

        float scale_width = width / displayMetrics.density;
        float scale_height = height / displayMetrics.density;

        // Consider how density affects tablet distinction
        if (Math.min(scale_width, scale_height) >= 500) {
            mDeviceType = "at";
            mDeviceTypeName = context.getString(R.string.device_type_at);
        } else {

            float ap1w = resources.getDimension(R.dimen.ap1_width);
            float ap2w = resources.getDimension(R.dimen.ap2_width);

            Log.v(TAG, "ap1w:" + ap1w + " ap2w:" + ap2w);

            // These are compared in pixels: the raw screen size against getDimension values, which
            // are already in px.
            float distance_ap1 = distanceFrom(
                    width,
                    resources.getDimension(R.dimen.ap1_width),
                    height,
                    resources.getDimension(R.dimen.ap1_height)
            );

            float distance_ap2 = distanceFrom(
                    width,
                    resources.getDimension(R.dimen.ap2_width),
                    height,
                    resources.getDimension(R.dimen.ap2_height)
            );

            // The comparison is strictly less, so a tie picks ap2.
            if (distance_ap1 < distance_ap2) {
                mDeviceType = "ap1";
                mDeviceTypeName = context.getString(R.string.device_type_ap1);
            } else {
                mDeviceType = "ap2";
                mDeviceTypeName = context.getString(R.string.device_type_ap2);
            }

            Log.i(TAG, "distance1:" + distance_ap1 + " distance2:" + distance_ap2 + " deviceType:" + mDeviceType);
        }
    }

    /**
     * Determine a scale factor based on the difference between expected device dimensions
     * and the difference between those dimensions and the respective device screen dimensions.
     * @param context current application context
     * @param deviceType The type of device. See getDeviceType() for supported values.
     * @param width The screen width
     * @param height The screen height
     * @param safezone Whether up to 6% of the layout may be cropped on each side.
     * @return Scale factor at which to scale the provided viewport dimensions to match the
     *         ap1, ap2, or at width and height constants.
     */
    public static float getScale(Context context, String deviceType, int width, int height, boolean safezone) {
        // Returns 0 for a null or unrecognised device type rather than failing.
        if (deviceType == null)
            return 0.f;

        Resources resources = context.getResources();
        float defaultDensity = resources.getDisplayMetrics().density;
        // Screen and design sizes are divided by the same density, which cancels out, so the scale
        // factors equal plain pixel ratios.
        float s_width = width / defaultDensity;
        float s_height = height / defaultDensity;

        float d_width, d_height;
        if (deviceType.equals("ap1")) {
            d_width = resources.getDimension(R.dimen.ap1_width) / defaultDensity;
            d_height = resources.getDimension(R.dimen.ap1_height) / defaultDensity;
        } else if (deviceType.equals("ap2")) {
            d_width = resources.getDimension(R.dimen.ap2_width) / defaultDensity;
            d_height = resources.getDimension(R.dimen.ap2_height) / defaultDensity;
        } else if (deviceType.equals("at")) {
            d_width = resources.getDimension(R.dimen.at_width) / defaultDensity;
            d_height = resources.getDimension(R.dimen.at_height) / defaultDensity;
        } else {
            return 0.f;
        }

        // Swap width and height if necessary so portrait and landscape act the same
        if (s_height > s_width) {
            float temp = d_width;
            d_width = d_height;
            d_height = temp;
        }

        float h_scale = s_width / d_width;
        float v_scale = s_height / d_height;

        float margin_percent = 0.f;
        if (safezone) {
            margin_percent = 0.06f;
        }

        // The allowed overflow is 6% per side, 12% in total, so a design height of 400 allows 48.
        float margin_height = (d_height * margin_percent * 2);
        float margin_width = (d_width * margin_percent * 2);

        Log.v(TAG, d_height + "," + d_width + " " + s_height + "," + s_width + " " + margin_height + "," + margin_width + " " + v_scale + "," + h_scale);


        Log.v(TAG, ((v_scale * d_width) - s_width) + ">" + (margin_width * v_scale));
        Log.v(TAG, ((h_scale * d_height) - s_height) + ">" + (margin_height * h_scale));



        // Horizontal scaled higher than vertical... account for percent cropped
        if ((h_scale * d_height) >= s_height) {
            if (((h_scale * d_height) - s_height) > (margin_height * h_scale)) {
                h_scale = ((margin_height * h_scale) + s_height) / d_height;
            }
        // Vertical scaled higher than horizontal... account for percent cropped
        } else {

            // The width overflows when the layout is fitted to the height. v_scale is kept while
            // that overflow stays within the margin; otherwise the overflow is capped at
            // margin_width * v_scale.
            if (((v_scale * d_width) - s_width) > (margin_width * v_scale)) {
                h_scale = ((margin_width * v_scale) + s_width) / d_width;
            } else {
                h_scale = v_scale;
            }
        }

        return h_scale;
    }

    /**
     * Get the "distance" between the device dimensions and a target layout's dimensions,
     * after scaling the layout to fit the device along the tighter side.
     *
     * @param s_width The device width.
     * @param d_width The target layout width.
     * @param s_height The device height.
     * @param d_height The target layout height.
     * @return The space left over on the side that was not fitted.
     */
    public static float distanceFrom(int s_width, float d_width, int s_height, float d_height) {
        // Fits along the tighter side and returns the leftover on the other. For example, screen
        // 1920x1080 against 1280x800 gives 1.5 against 1.35, so the result is 1920 - 1.35 * 1280 =
        // 192.
        return (s_width / d_width) < (s_height / d_height)
                ? s_height - ((s_width / d_width) * d_height)
                : s_width - ((s_height / d_height) * d_width);

    }

    /**
     * Ties return v_scale.
     */
    public static float nearestScale(float h_scale, float v_scale) {
        float h_scale_differential = Math.abs(h_scale - 1);
        float v_scale_differential = Math.abs(v_scale - 1);
        // Return the scale closest to 1
        return h_scale_differential < v_scale_differential ? h_scale : v_scale;

    }

    /**
     * @return Device type, such as "ap1", "ap2", "at"
     */
    public String getDeviceType() {
        return mDeviceType;
    }

    /**
     * @return Display name of the device type, from the string resources.
     */
    public String getDeviceTypeName() {
        return mDeviceTypeName;
    }
}
