/*
 * Turns touch gestures and a one-shot timer into page actions, looked up in the trigger-to-action
 * map given to the constructor. Touches reach the detectors built in the constructor through
 * onTouchEvent or the listener from getOnTouchListener, and the gesture callbacks pass the
 * matching action to doAction. doAction chooses page navigation, a share chooser or a browser
 * intent from the handler type, and tracks analytics under the path given at construction. A share
 * that attaches an image reads the view set through setImageView, so that view must be set first.
 * startTimer schedules the AUTO action once, and stopTimer cancels it.
 */
package com.garsatro.apdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.AnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ActionHelper {

    private static final String TAG = ActionHelper.class.getSimpleName();
    private static final String CATEGORY = "Hotspot";
    /**
     * May be null, so every lookup checks for null first; keying by trigger means each trigger has
     * at most one action.
     */
    private final HashMap<ActionDataSource.ActionTrigger, ActionDataSource> mActions;
    private Context mContext;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private ImageView mImageView;
    /**
     * Holds the pending AUTO schedule, and is null when nothing is scheduled.
     */
    private Timer mTimer;
    private String mAnalyticsPath;

    public ActionHelper(Context context, HashMap<ActionDataSource.ActionTrigger, ActionDataSource> actions, String analyticsPath) {
        mContext = context;
        mActions = actions;
        mAnalyticsPath = analyticsPath;

        mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                Log.v(TAG, "onDown " + mAnalyticsPath);
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.v(TAG, "onFling " + mAnalyticsPath);
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.v(TAG, "onLongPress " + analyticsPath);
                super.onLongPress(e);
                if (mActions != null && mActions.containsKey(ActionDataSource.ActionTrigger.LONG_PRESS)) {
                    ActionDataSource dataSource = mActions.get(ActionDataSource.ActionTrigger.LONG_PRESS);
                    doAction(dataSource);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.v(TAG, "onDoubleTap " + mAnalyticsPath);
                boolean ret;
                // The gesture is consumed only when a double-tap action exists; otherwise the
                // default result is returned.
                if (mActions != null && mActions.containsKey(ActionDataSource.ActionTrigger.DOUBLE_TAP)) {
                    ActionDataSource dataSource = mActions.get(ActionDataSource.ActionTrigger.DOUBLE_TAP);
                    doAction(dataSource);
                    ret = true;
                } else {
                    ret = super.onDoubleTap(e);
                }
                return ret;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.v(TAG, "onSingleTapUp " + mAnalyticsPath);
                boolean ret;
                // With a double-tap action present, the tap is left to onSingleTapConfirmed, which
                // fires only after the double-tap timeout passes without a second tap, so the
                // first tap of a double tap never runs the single-tap action. Without one, a
                // single-tap action runs at once here.
                if (mActions != null && mActions.containsKey(ActionDataSource.ActionTrigger.DOUBLE_TAP)) {
                    ret = super.onSingleTapUp(e);
                } else if (mActions != null && mActions.containsKey(ActionDataSource.ActionTrigger.SINGLE_TAP)) {
                    ActionDataSource dataSource = mActions.get(ActionDataSource.ActionTrigger.SINGLE_TAP);
                    doAction(dataSource);
                    ret = true;
                } else {
                    // With no tap action at all, a previewer build toggles the action bar on each
                    // tap instead.
                    APDK apdk = APDK.getInstance();
                    if (apdk.isCompiledAsPreviewer()) {
                        ProjectActivity activity = apdk.getProjectActivity();
                        activity.toggleActionBarVisibility();
                        ret = true;
                    } else {
                        ret = super.onSingleTapUp(e);
                    }
                }
                return ret;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.v(TAG, "onSingleTapConfirmed " + mAnalyticsPath);
                boolean ret;
                // Acts only when a double-tap action exists, covering what onSingleTapUp deferred.
                // Example: with DOUBLE_TAP and SINGLE_TAP both mapped, one tap runs SINGLE_TAP
                // after the timeout, while two quick taps run DOUBLE_TAP and this method is not
                // called.
                if (mActions != null && mActions.containsKey(ActionDataSource.ActionTrigger.DOUBLE_TAP)) {
                    if (!mActions.containsKey(ActionDataSource.ActionTrigger.SINGLE_TAP)) {
                        APDK apdk = APDK.getInstance();
                        if (apdk.isCompiledAsPreviewer()) {
                            ProjectActivity activity = apdk.getProjectActivity();
                            activity.toggleActionBarVisibility();
                            ret = true;
                        } else {
                            ret = super.onSingleTapConfirmed(e);
                        }
                    } else {
                        ActionDataSource dataSource = mActions.get(ActionDataSource.ActionTrigger.SINGLE_TAP);
                        doAction(dataSource);
                        ret = true;
                    }
                } else {
                    ret = super.onSingleTapConfirmed(e);
                }
                return ret;
            }
        });

        // Pinches trigger no action; because onScaleBegin returns false, the detector ignores the
        // rest of each pinch.
        mScaleGestureDetector = new ScaleGestureDetector(mContext, new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                Log.v(TAG, "onScale " + mAnalyticsPath);
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                Log.v(TAG, "onScaleBegin " + mAnalyticsPath);
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                Log.v(TAG, "onScaleEnd " + mAnalyticsPath);
            }
        });
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageView(ImageView imageView) {
        this.mImageView = imageView;
    }

    /**
     * Each call returns a new listener forwarding to onTouchEvent, so several views can share this
     * helper's detectors.
     */
    public View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onTouchEvent(motionEvent);
            }
        };
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector is fed first, and the gesture detector sits first in the condition
        // below, so short-circuiting never skips either; the result is true if either one consumed
        // the event.
        boolean ret = mScaleGestureDetector.onTouchEvent(event);
        if (mGestureDetector.onTouchEvent(event) || ret) {
            ret = true;
        }
        return ret;
    }

    public void doAction(ActionDataSource actionDataSource) {
        // A null action is ignored.
        if (actionDataSource != null) {
            Log.v(TAG, "Do Action: " + actionDataSource.getTrigger().toString());
            ActionHandlerDataSource handler = actionDataSource.getHandler();
            // A page handler links to a page, a social one shares content and a URL one opens a link
            // in the browser. Any other type does nothing.
            switch (handler.getType()) {
                case ActionHandlerDataSource.TYPE_PAGE: {
                    doPageAction(handler);
                    break;
                }
                case ActionHandlerDataSource.TYPE_SOCIAL: {
                    doSocialAction(handler);
                    break;
                }
                case ActionHandlerDataSource.TYPE_URL: {
                    doBrowserAction(handler);
                    break;
                }
            }
        }
    }

    /**
     * A missing browser shows a toast and reports an error instead of throwing; the success event
     * is tracked only after startActivity returns.
     */
    private void doBrowserAction(ActionHandlerDataSource handler) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(handler.getLink()));
        try {
            mContext.startActivity(browserIntent);
            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Open URL in browser", mAnalyticsPath);
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(mContext, "Browser not found", Toast.LENGTH_SHORT);
            toast.show();
            AnalyticsTracker.getInstance().trackError("Failed to open browser", e.getMessage());

        }
    }

    /**
     * The handler's link is used as the target page id, with its to and from animations; with no
     * project activity registered nothing happens, not even tracking.
     */
    private void doPageAction(ActionHandlerDataSource handler) {
        APDK apdk = APDK.getInstance();
        ProjectActivity activity = apdk.getProjectActivity();
        if (activity != null) {
            String pageId = handler.getLink();

            activity.showSectionWithPageId(pageId, handler.getAnimationTo(), handler.getAnimationFrom());

            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Link to Page", mAnalyticsPath);

        }
    }

    /**
     * Returns the absolute path of a PNG snapshot of the image view in the public Downloads
     * directory, or null when no view is set, the directory is unavailable, the file cannot be
     * created or the write fails.
     */
    private String saveImageForSharing() {
        String filePath = null;
        ImageView imageView = getImageView();
        if (imageView == null) {
            return filePath;
        }

        File outputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (outputDirectory == null) {
            return filePath;
        }

        File image;
        try {
            // createTempFile inserts a unique part between "share" and ".png", so repeated shares
            // do not overwrite each other.
            image = File.createTempFile(
                    "share", ".png",
                    outputDirectory
            );
        } catch (IOException e) {
            return filePath;
        }

        // The cache is enabled and built so getDrawingCache returns the view's current pixels; the
        // finally block disables it on both paths.
        imageView.setDrawingCacheEnabled(true);
        imageView.buildDrawingCache();
        Bitmap bitmap = imageView.getDrawingCache();

        // The stream is closed on both paths, and a file that could not be written is removed.
        try (FileOutputStream fos = new FileOutputStream(image)) {
            // PNG is lossless, so the quality value 90 is ignored; a null drawing cache throws
            // here and is handled like a failed write.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (Exception e) {
            image.delete();
            return filePath;
        } finally {
            imageView.setDrawingCacheEnabled(false);
        }

        filePath = image.getAbsolutePath();

        return filePath;
    }

    private void doSocialAction(ActionHandlerDataSource handler) {
        // Social share action: lets the user pick a handler for the shared content
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Plain text unless the image below is attached.
        shareIntent.setType("text/plain");

        if (handler.isImageShare()) {
            // The returned value is a plain file path, so parsing it and taking getPath yields the
            // same path back.
            String uri = saveImageForSharing();
            if (uri != null) {
                Uri imageUri = Uri.parse(uri);
                File imageFile = new File(imageUri.getPath());
                Log.d(TAG, "share file path: " + imageFile.getPath());

                // If no image was saved, the share falls back to text only, keeping the text/plain
                // type.
                if (imageFile.exists()) {
                    // Receivers read the image through the app's FileProvider, under the grant.
                    imageUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", imageFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                }
            }
        }

        shareIntent.putExtra(Constants.EXTRA_CHILD_PAGE, true);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, handler.getSubject());
        shareIntent.putExtra(Intent.EXTRA_TEXT, handler.getBody());

        try {
            // The chooser shows the picker every time, even when a default share target exists.
            mContext.startActivity(Intent.createChooser(shareIntent, "Share with"));
            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Share content", mAnalyticsPath);
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(mContext, "Error sharing", Toast.LENGTH_SHORT);
            toast.show();
            AnalyticsTracker.getInstance().trackError("Failed to share content", e.getMessage());

        }
    }

    /**
     * Any earlier schedule is cancelled first, so repeated calls leave one pending run, and the
     * AUTO action runs once after getWait() milliseconds. Timer runs tasks on its own background
     * thread, so the action is posted through a Handler bound to the calling thread's looper; this
     * method must therefore be called on a thread with a Looper, such as the main thread.
     */
    public void startTimer() {
        stopTimer();
        if (mActions != null && mActions.containsKey(ActionDataSource.ActionTrigger.AUTO)) {
            final ActionDataSource action = mActions.get(ActionDataSource.ActionTrigger.AUTO);
            final Handler handler = new Handler();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            doAction(action);
                        }
                    });
                }
            }, action.getWait());
        }
    }

    /**
     * Cancelling drops a task that has not fired yet, but an action the timer already posted to
     * the handler still runs.
     */
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
