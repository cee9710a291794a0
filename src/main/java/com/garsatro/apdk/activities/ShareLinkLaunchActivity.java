package com.garsatro.apdk.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.garsatro.apdk.interfaces.NetworkErrorProcessingCompleteListener;
import com.garsatro.apdk.listeners.NetworkErrorListener;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.ProjectLayoutInfo;
import com.garsatro.apdk.models.ShareLinkDataResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * <p>
 * Loads information about the project the user is trying to access, and performs one of the following actions:
 * </p>
 *
 * <ul>
 * <li>Installs a desktop shortcut and opens the project</li>
 * <li>Opens the project</li>
 * </ul>
 */
public class ShareLinkLaunchActivity extends GarsaTroActivity {

    /**
     * TAG for logging
     */
    private static final String TAG = ShareLinkLaunchActivity.class.getSimpleName();

    /**
     * A loading dialog
     */
    private ProgressDialog mProgress = null;

    /**
     * Our DeviceType helper object
     */
    private DeviceType mDeviceType = null;

    /**
     * The ID of the account we're loading
     */
    private String mAccountId = null;

    /**
     * The ID of the project we're loading
     */
    private String mProjectId = null;

    /**
     * The name of the project we're loading
     */
    private String mProjectName = null;

    /**
     * True if the project to be loaded is a release, false otherwise.
     */
    private boolean mIsReleased = false;

    /**
     * Creates the empty view and initiates download of the intended project
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
     *                           Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *                           Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Grab our basic view
        View blank = new View(this);
        // A blank view keeps the activity visually empty, so only the progress and choice dialogs
        // are seen.
        setContentView(blank);

        // Get the intent that launched this activity - there's some important information buried in it
        Intent intent = getIntent();

        // Take the intent data so we can parse out the various bits of it
        Uri uri = intent.getData();
        // The launching intent is expected to carry the share URI; getPath() below is called on it
        // with no null check.
        assert (uri != null);

        // Watch out for our developer URL - this is what enables Dev Mode
        if (uri.getPath().equals("/devMode")) {

            // Turn on Development Mode in our GarsaTroSession
            GarsaTroSession.getInstance().setDevMode(true);
            Toast.makeText(this, "App Press is now in Dev Mode", Toast.LENGTH_LONG).show();

            // Just exit the app immediately
            System.exit(0);
        } else {

            // Configure a progress dialog that will be shown while we request data from the server
            mProgress = new ProgressDialog(this);
            mProgress.setTitle(getString(R.string.share_intent_title));
            mProgress.setMessage(getString(R.string.share_loading_message));
            // Backing out of the spinner finishes the activity. The share-link request is not
            // cancelled here, so its callbacks can still arrive afterwards.
            mProgress.setCancelable(true);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                /**
                 * Just kill the activity, leaving whomever started us to fend for themselves
                 *
                 * @param dialog Not used
                 */
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }

            });
            mProgress.show();

            // Initialize out device type helper
            mDeviceType = new DeviceType(this);

            // Begin the process of downloading information about what we were asked to launch
            downloadShareLinkData(uri);
        }
    }

    /**
     * Dismisses the loading dialog, if any
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // mProgress is null on the dev-mode path. installShortcut replaces the field with a second
        // dialog, so only the most recent dialog is dismissed here.
        if (null != mProgress) {// Get rid of the status screen
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Set up our empty options menu
     *
     * @param menu a blank options menu
     * @return Always true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added keeps the menu empty.
        return true;
    }

    /**
     * <p>
     * Creates and installs a desktop shortcut to launch the project selected by the user, using the project icon
     * downloaded from the server, and then opens the project.
     * </p>
     */
    private void installShortcut() {
        // These callbacks hold the activity strongly, unlike those in downloadShareLinkData, so it
        // stays reachable until the icon request completes.
        final ShareLinkLaunchActivity activity = this;

        // Grab the project's icon
        Response.Listener<Bitmap> success = new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap response) {
                // Construct an Intent to launch the project directly
                Intent launcher = new Intent(getApplicationContext(), ProjectActivity.class);
                // The same intent is stored in the home-screen shortcut and is also started
                // directly below, so it carries its own task flag.
                launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle extras = new Bundle();
                // These extras match the ones openProject sends, so the shortcut and the Open
                // button start ProjectActivity the same way.
                extras.putString(Constants.EXTRA_ACCOUNT_ID, activity.mAccountId);
                extras.putString(Constants.EXTRA_PROJECT_ID, activity.mProjectId);
                extras.putBoolean(Constants.EXTRA_PROJECT_IS_RELEASED, activity.mIsReleased);
                extras.putBoolean(Constants.EXTRA_ENABLE_ANALYTICS, true);
                launcher.putExtras(extras);

                // Get the scaled size of the project icon
                int iconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

                // A missing bitmap is handled exactly like a network failure: toast, then finish.
                if (null == response) {
                    Toast toast = Toast.makeText(activity, getString(R.string.share_error_loading_project),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    activity.finish();
                    return;
                }

                // Scale the icon and create a shortcut intent to add
                Bitmap shortcutImage = Bitmap.createScaledBitmap(response, iconSize, iconSize, true);
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcher);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.mProjectName);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutImage);
                // This is the legacy launcher broadcast. If no launcher handles this action,
                // nothing is installed and no error reaches this code.
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                Context context = getApplicationContext();
                assert (context != null);
                context.sendBroadcast(intent);

                // Open the app we should now have installed
                activity.startActivity(launcher);
                activity.finish();
            }
        };

        NetworkErrorListener errorListener = new NetworkErrorListener(this,
                new NetworkErrorProcessingCompleteListener<String>() {

                    // Our network call failed
                    @Override
                    public void onProcessingComplete(String s) {
                        Log.d(TAG, String.valueOf(s));
                        Toast toast = Toast.makeText(activity, getString(R.string.share_error_loading_project),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        activity.finish();
                    }
                });

        // Volley delivers responses on the main thread, so neither callback can run before this
        // method has finished showing the spinner below.
        GarsaTroAPI.getInstance().getProjectIcon(mAccountId, mProjectId, success, errorListener);

        // Display a progress spinner while we load the icon
        mProgress = new ProgressDialog(this);
        mProgress.setTitle(getString(R.string.share_intent_title));
        mProgress.setMessage(getString(R.string.share_loading_message));
        mProgress.setCancelable(true);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            /**
             * Just kill the activity, leaving whomever started us to fend for themselves
             *
             * @param dialog Not used
             */
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }

        });
        mProgress.show();

    }

    /**
     * Opens whatever project we were called to open
     */
    private void openProject() {
        // Send us on to the right project
        Intent intent = new Intent(this, ProjectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putString(Constants.EXTRA_ACCOUNT_ID, mAccountId);
        extras.putString(Constants.EXTRA_PROJECT_ID, mProjectId);
        extras.putBoolean(Constants.EXTRA_PROJECT_IS_RELEASED, mIsReleased);
        extras.putBoolean(Constants.EXTRA_ENABLE_ANALYTICS, true);
        intent.putExtras(extras);
        ((Application) getApplication()).setIsAppOnly(true);
        startActivity(intent);
        finish();
    }

    /**
     * Downloads the ShareLinkData object associated with our shareUrl
     *
     * @param shareUrl The url intent that launched the share activity
     */
    private void downloadShareLinkData(Uri shareUrl) {
        // A weak reference lets a pending request avoid keeping the activity alive; the callbacks
        // do nothing once it has been collected, or destroyed (onDestroy clears mProgress).
        final WeakReference<ShareLinkLaunchActivity> activityRef = new WeakReference<ShareLinkLaunchActivity>(this);

        // Construct a success listener to retrieve the share link data
        Response.Listener<ShareLinkDataResponse> success = new Response.Listener<ShareLinkDataResponse>() {

            // Success! We downloaded the data
            @Override
            public void onResponse(ShareLinkDataResponse response) {
                Log.v(TAG, "Received back response: " + response.toString());

                // Grab pointers to the things we need
                ShareLinkLaunchActivity activity = activityRef.get();
                if (activity != null && activity.mProgress != null) {
                    // Save what we need to
                    activity.mAccountId = response.getAccountId();
                    activity.mProjectId = response.getProjectId();
                    activity.mProjectName = response.getProjectName();
                    // A missing type counts as released. A null type gives true, "live" gives
                    // true, and any other value gives false.
                    activity.mIsReleased =
                            response.getType() == null || response.getType().equals("live");

                    // Don't need the loading screen around anymore
                    activity.mProgress.dismiss();

                    // Show the success dialog!
                    activity.showOpenDialog(response);
                }
            }
        };

        // Get our error callback all configured
        NetworkErrorListener error = new NetworkErrorListener(this,
                new NetworkErrorProcessingCompleteListener<String>() {

                    @Override
                    public void onProcessingComplete(String result) {
                        // Grab pointers to the things we need
                        ShareLinkLaunchActivity activity = activityRef.get();
                        if (activity != null && activity.mProgress != null) {
                            // Drop the loading screen, report the error and bail out
                            activity.mProgress.dismiss();
                            Log.d(TAG, String.valueOf(result));
                            Toast toast = Toast.makeText(activity,
                                    activity.getString(R.string.share_error_loading_project),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            activity.finish();
                        }
                    }
                });

        // Send our request out
        GarsaTroAPI.getInstance().getShareLinkData(shareUrl, success, error);
    }

    /**
     * <p>
     * Called after we found out everything we need to about the user's requested project. Asks them if they want to
     * create a shortcut or open the project right now.
     * </p>
     *
     * @param shareLinkData The share link data parsed out of the original intent
     */
    private void showOpenDialog(final ShareLinkDataResponse shareLinkData) {
        // The wrapper applies AppTheme to the dialog whatever theme the activity itself uses.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));

        // Use the project name as the title
        builder.setTitle(shareLinkData.getProjectName());

        HashMap<String, ProjectLayoutInfo> layoutTypes = shareLinkData.getLayoutTypes();
        // Layout keys are the device type string followed by "p" for portrait or "l" for
        // landscape.
        String portraitType = mDeviceType.getDeviceType() + "p";
        String landscapeType = mDeviceType.getDeviceType() + "l";

        // The project counts as viewable if either orientation has a layout for this device type.
        if (layoutTypes.keySet().contains(portraitType) || layoutTypes.keySet().contains(landscapeType)) {
            // We can show the dialog!

            // Set up the shortcut button
            builder.setPositiveButton(R.string.share_button_create_shortcut, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Make a shortcut, then dismiss the dialog
                    installShortcut();
                    dialog.dismiss();
                }
            });

            // Set up the open button
            builder.setNeutralButton(R.string.share_button_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Open the project, then dismiss the dialog
                    openProject();
                    dialog.dismiss();
                }
            });

            // It just sort of feels social norm to people to include a 'cancel' button
            builder.setNegativeButton(R.string.share_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // It's not exactly our choice if we cancel out, but whatever
                    dialog.dismiss();
                    // Dismissing alone would leave the blank activity on screen, so the activity
                    // is finished as well.
                    finish();
                }
            });

            // Show the full thing
            AlertDialog openDialog = builder.create();
            openDialog.show();

        } else {

            // Let the user know he's out of luck
            builder.setMessage(String.format(getString(R.string.share_error_not_available),
                    mDeviceType.getDeviceTypeName()));
            builder.setNegativeButton(R.string.share_button_cancel, new DialogInterface.OnClickListener() {

                /**
                 * Kills the launcher if the user confirms that he can't view the project
                 *
                 * @param dialog The cant read dialog
                 * @param which  Not used
                 */
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.show();
        }
    }

}
