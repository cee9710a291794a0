/*
 * Shows one project's pages as a stack of SectionFragments. onCreate copies the account, project
 * and released flag from the Intent into APDK and shows a LoadingFragment, which sets mIsLoading.
 * onResume then calls loadProject, which asks APDK for project data, opens the saved or launch
 * page, applies the orientation and registers for push. The first page shown removes the loading
 * fragment and clears mIsLoading, so later resumes don't reload. Navigation goes through
 * replaceFragment, which manages the back stack, and the activity finishes when the user empties
 * it.
 */
package com.garsatro.apdk.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.garsatro.apdk.fragments.LoadingFragment;
import com.garsatro.apdk.fragments.SectionFragment;
import com.garsatro.apdk.gcm.PushHelper;
import com.garsatro.apdk.interfaces.NetworkErrorProcessingCompleteListener;
import com.garsatro.apdk.listeners.IProgressListener;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.networking.GarsaTroAPI;

public class ProjectActivity extends GarsaTroActivity {
    private static final String TAG = ProjectActivity.class.getSimpleName();
    private static final String LOADING_FRAGMENT_TAG = "LoadingFragment";

    /**
     * Null until the first project arrives; showSectionWithPageId dereferences it, so pages can
     * only be shown after loadProject delivers.
     */
    private GarsaTroProject mProject;
    private MenuItem mRefreshMenuItem;
    private ProgressBar mProgressBar;
    /**
     * True from showLoading until replaceFragment removes the loading fragment. If a response
     * arrives while paused, replaceFragment does nothing, this stays true, and the next resume
     * loads again.
     */
    private boolean mIsLoading;
    /**
     * True only while replaceFragment performs its own pop and add, so the back stack listener
     * ignores those changes.
     */
    private boolean mIsReplacingFragment;
    private boolean mEnableAnalytics;
    /**
     * Null until the first load picks the launch page; after that it survives refreshes.
     */
    private String mCurrentPageId;

    public String getCurrentPageId() {
        return mCurrentPageId;
    }

    public void setCurrentPageId(String currentPage) {
        mCurrentPageId = currentPage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        Window window = this.getWindow();
        // Starts fullscreen with the action bar hidden below; toggleActionBarVisibility flips both
        // together.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_project);
        
        APDK.getInstance().setProjectActivity(this);
        
        // Runs before the Intent is checked and sets mIsLoading, which makes onResume start the
        // first load.
        showLoading();
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Was an account id passed in the intent? We MUST have a projectId
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (null != extras) {
            boolean isShortcut = extras.getBoolean(Constants.EXTRA_IS_SHORTCUT, false);
            
            // A shortcut launch marks the Application as app-only, and nothing here resets that
            // flag.
            if (isShortcut) {
                Application application = (Application)getApplication();
                application.setIsAppOnly(true);
            }
            
            String accountId = extras.getString(Constants.EXTRA_ACCOUNT_ID);
            assert (null != accountId);
            String projectId = extras.getString(Constants.EXTRA_PROJECT_ID);
            assert (null != projectId);
            // Missing extras default to false, so the project is treated as a draft with analytics
            // off.
            boolean isReleased = extras.getBoolean(Constants.EXTRA_PROJECT_IS_RELEASED, false);
            mEnableAnalytics = extras.getBoolean(Constants.EXTRA_ENABLE_ANALYTICS, false);

            APDK sdk = APDK.getInstance();
            sdk.setAccountId(accountId);
            sdk.setProjectId(projectId);
            sdk.setReleased(isReleased);

            GarsaTroProject.setContext(this);
            GarsaTroProject.calculateDeviceType();

            mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
            mProgressBar.setVisibility(View.INVISIBLE);

            // Tracking ids stay cleared unless the loaded project supplies its own and analytics
            // is enabled.
            AnalyticsTracker.getInstance().setTrackingIds(null);

            final FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    Log.v(TAG, "Back stack count " + fragmentManager.getBackStackEntryCount());
                    // Count 0 means the user backed out of the last page, so the activity
                    // finishes. Pops issued by replaceFragment are skipped because the flag is
                    // set.
                    if (!mIsReplacingFragment) {
                        if (fragmentManager.getBackStackEntryCount() == 0) {
                            // Back out of the app
                            Log.v(TAG, "End of back stack... finish the activity");
                            finish();
                        }
                        hideMissingLayout();
                    }
                }
            });
        } else {
            Toast.makeText(this, "Error loading project", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret;

        boolean isReleased = APDK.getInstance().isReleased();
        if (isReleased) {
            // Returning false for released projects means no options menu is shown.
            ret = false;
        } else {
            // Don't show menu items if we're displaying a user's released project
            getMenuInflater().inflate(R.menu.activity_project, menu);

            mRefreshMenuItem = menu.findItem(R.id.menu_refresh);

            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int itemId = item.getItemId();
        // The home button and the project list item both just close this activity.
        if (itemId == android.R.id.home || itemId == R.id.menu_project_list) {
            finish();
        } else if (itemId == R.id.menu_refresh) {
            loadProject();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void loadProject() {
        showProgress();

        Response.Listener<GarsaTroProject> listener = new Response.Listener<GarsaTroProject>() {
            @Override
            public void onResponse(GarsaTroProject project) {
                mProject = project;

                if (mEnableAnalytics) {
                    AnalyticsTracker.getInstance().setTrackingIds(mProject.getTrackingIds());
                }

                final String startingPageId = mProject.getLaunchPageId();
                // Only the first load uses the launch page. A refresh re-shows the current page
                // through the one-argument overload, which replaces the top entry rather than
                // stacking a duplicate.
                if (null == mCurrentPageId) {
                    // Show the first page
                    mCurrentPageId = startingPageId;
                }
                showSectionWithPageId(mCurrentPageId);
                stopProgress();

                String orientation = mProject.getOrientation();
                // A missing orientation means sensor rotation; any other unrecognised value leaves
                // the requested orientation unchanged.
                if (null == orientation) {
                    orientation = "Both";
                }

                if (orientation.equals("Both")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else if (orientation.equals("Landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (orientation.equals("Portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                // Runs for every delivered project, including refreshes and the cached fallback.
                PushHelper.RegisterPush((Application)getApplication(), mProject);
            }
        };

        NetworkErrorProcessingCompleteListener<String> errorResponse = new NetworkErrorProcessingCompleteListener<String>() {
            @Override
            public void onProcessingComplete(String encodedError) {
                // APDK may still deliver a cached project after this callback runs.
                Toast.makeText(ProjectActivity.this, "Error loading project", Toast.LENGTH_LONG).show();
                finish();
            }
        };
        APDK.getInstance().getCurrentProjectData(listener, errorResponse);

        // Installed after the request starts and replaces any earlier listener on the shared API
        // instance.
        GarsaTroAPI.getInstance().setProgressListener(new IProgressListener() {
            @Override
            public void onProgress(int value, int max) {
                Log.v(TAG, "Progress " + value + " / " + max);
                if (null != mProgressBar && isVisible()) {
                    // Example: 3 of 10 shows the bar, while 10 of 10 or 0 of 0 hides it; max and
                    // progress are updated either way.
                    if (value < max && max > 0) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    mProgressBar.setMax(max);
                    mProgressBar.setProgress(value);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the first load starts here. isVisible is already true
        // because the superclass set it in super.onResume.
        if (mIsLoading) {
            loadProject();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If we're destroying this activity, we need to cancel any active downloads
        APDK sdk = APDK.getInstance();
        // The image loader is shared, so this halts all of its queued downloads and leaves a fresh
        // loader for the next screen.
        sdk.cancelDownloads();

        // The singletons let go of this activity, unless a newer one has taken its place.
        if (sdk.getProjectActivity() == this) {
            sdk.setProjectActivity(null);
            GarsaTroAPI.getInstance().setProgressListener(null);
        }
    }

    /**
     * The fragment is tagged so replaceFragment can find and remove it once the first page is
     * shown.
     */
    public void showLoading() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.section_fragment, LoadingFragment.newInstance(), LOADING_FRAGMENT_TAG)
                .commit();
        hideMissingLayout();
        mIsLoading = true;
    }

    private void showProgress() {
        if (null != mRefreshMenuItem) {
            MenuItemCompat.setActionView(mRefreshMenuItem,R.layout.indeterminate_progress);
        }
    }

    private void stopProgress() {
        if (null != mRefreshMenuItem) {
            MenuItemCompat.setActionView(mRefreshMenuItem, null);
        }
    }

    public void showMissingLayout() {
        View view = findViewById(R.id.missing_layout);
        view.setVisibility(View.VISIBLE);
    }

    public void hideMissingLayout() {
        View view = findViewById(R.id.missing_layout);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Keeps the action bar and the fullscreen flag in step: a visible bar means not fullscreen,
     * and the reverse.
     */
    public void toggleActionBarVisibility() {
        ActionBar actionBar = getSupportActionBar();
        assert (null != actionBar);

        Window window = getWindow();

        if (actionBar.isShowing()) {
            actionBar.hide();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            actionBar.show();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Top-level navigation with no animation: the current top page is replaced.
     */
    public void showSectionWithPageId(String pageId) {
        showSectionWithPageId(pageId, 0, 0, false);
    }

    /**
     * Child navigation with animations: the page is stacked on top of the current one.
     */
    public void showSectionWithPageId(String pageId, int animationIn, int animationOut) {
        showSectionWithPageId(pageId, animationIn, animationOut, true);
    }

    /**
     * An unknown id only shows a toast; mCurrentPageId and the visible page stay unchanged.
     */
    public void showSectionWithPageId(String pageId, int animationIn, int animationOut, boolean isChildPage) {
        ProjectPage page = mProject.getPageById(pageId);
        if (null == page) {
            Toast.makeText(this, "Page not found", Toast.LENGTH_LONG).show();
        } else {
            mCurrentPageId = pageId;
            Log.v(TAG, "Show page " + pageId);
            showSectionWithPage(page, animationIn, animationOut, isChildPage);
        }
    }

    public void showSectionWithPage(ProjectPage page, int animationIn, int animationOut, boolean isChildPage) {
        SectionFragment sectionFragment = SectionFragment.newInstance(page);
        replaceFragment(sectionFragment, animationIn, animationOut, isChildPage);
    }

    public void replaceFragment(Fragment fragment, int animationIn, int animationOut, boolean isChildPage) {
        // Does nothing while paused, since committing a fragment transaction after state is saved
        // throws.
        if (isVisible()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment loadingFragment = fragmentManager.findFragmentByTag(LOADING_FRAGMENT_TAG);
            if (null != loadingFragment) {
                // Remove the Loading Fragment
                fragmentManager.beginTransaction().remove(loadingFragment).commit();
                mIsLoading = false;
            }

            // Example: with stack [A], top-level page C pops A and adds C, giving [C]; child page
            // D gives [C, D]; back gives [C]; back again gives [] and the activity finishes.
            if (!isChildPage) {
                if (fragmentManager.findFragmentByTag("show page") != null) {
                    Log.v(TAG, "popBackStack");
                    mIsReplacingFragment = true;
                    fragmentManager.popBackStack();
                }
            }

            fragmentManager.beginTransaction()
                    .setCustomAnimations(animationIn, animationOut)
                    .add(R.id.section_fragment, fragment, "show page")
                    .addToBackStack("show page")
                    .commit();
            // Runs the pop and add synchronously while mIsReplacingFragment is still true.
            // Otherwise the flag would clear first, and the listener would finish the activity
            // when the pop reaches 0.
            fragmentManager.executePendingTransactions();
            mIsReplacingFragment = false;
        }
    }
}
