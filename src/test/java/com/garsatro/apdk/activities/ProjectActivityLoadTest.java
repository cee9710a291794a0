/*
 * Robolectric tests that start ProjectActivity against a fresh local API server for each test and
 * wait until it shows a page. They cover a released launch with asset prefetch, a draft launch
 * with refresh, and an unreachable server. @Before points AppHost at the new server, and @After
 * stops it, so no test sees another test's server.
 */
package com.garsatro.apdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.views.PageViewGroup;
import com.garsatro.apdk.views.ProjectPageLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityLoadTest {
    private ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = AppHost.startServer();
        AppHost.useServer(mServer.getHost());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void releasedLaunchShowsTheLaunchPageAndPrefetchesAssets() {
        // AppHost.launch opens the released demo project, whose launch page is named "Cover".
        ProjectActivity activity = AppHost.launch().get();
        AppHost.waitFor(() -> AppHost.currentPage(activity) != null);

        ProjectPageLayout page = AppHost.currentPage(activity);
        assertEquals("Cover", page.getPage().getName());
        // Image, rectangle, text and hotspot each paint a view.
        assertEquals(4, ((PageViewGroup) page.getChildAt(0)).getChildCount());
        // A released launch is locked to sensor portrait, while the draft test below expects any
        // sensor orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // A released launch has no options menu, so onCreateOptionsMenu returns false.
        assertFalse(activity.onCreateOptionsMenu(optionsMenu(activity)));

        // Saved with the snapshot it came from, so released assets use the snapshot's URL.
        assertEquals("s1", APDK.getInstance().getSnapshotId());
        GarsaTroProject project = page.getPage().getProject();
        assertEquals("s1", project.getSnapshotId());
        assertTrue(GarsaTroProjectDao.getProjectByRemoteId("demo-app", true).isLoaded());
        // The download URL is built from the host, /api/2/app/, the account, the app, the
        // snapshot, the "1x" folder for scale 1.0, the path and the asset's version query.
        assertEquals(mServer.getHost() + "/api/2/app/demo-account/demo-app/s1/1x/cover.png?v=3",
                AssetDao.getAsset("cover.png", project).getDownloadPath(1.0f));

        ProgressBar progress = activity.findView(R.id.progressbar);
        // The project has two assets, so the bar ends at max 2 with progress 2 once both downloads
        // have finished.
        AppHost.waitFor(() -> progress.getMax() == 2 && progress.getProgress() == 2);

        // A download that fails still counts, so the progress completes.
        Asset missing = new Asset();
        missing.setPath("missing.png");
        missing.setProject(project);
        missing.setReleased(true);
        project.getAssets().add(missing);
        // With the added asset that cannot be downloaded, the bar's max becomes 3, and it still
        // reaches 3.
        GarsaTroAPI.getInstance().prefetchAssets(project);
        AppHost.waitFor(() -> progress.getMax() == 3 && progress.getProgress() == 3);
    }

    @Test
    public void draftLoadsTheWorkingDataAndRefreshReloads() {
        // The extras "account", "projectId" and "isReleased" select the project, and false asks
        // for the draft working data ("New cover").
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class)
                .putExtra("account", "demo-account").putExtra("projectId", "demo-app").putExtra("isReleased", false);
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        AppHost.waitFor(() -> AppHost.currentPage(activity) != null);
        assertEquals("New cover", AppHost.currentPage(activity).getPage().getName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        Menu menu = optionsMenu(activity);
        // A draft shows a menu that has both refresh and project-list items.
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        assertNotNull(menu.findItem(R.id.menu_project_list));
        // While the reload runs, the refresh item carries an action view. Its removal marks the
        // end of the reload, which is what the wait below watches for.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        AppHost.waitFor(() -> MenuItemCompat.getActionView(refresh) == null);
        // After reloading, the activity is back on launch page d1.
        assertEquals("d1", activity.getCurrentPageId());
        // The reloaded page replaced the one shown, so Back still leaves the project.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * A PopupMenu supplies a real Menu instance, so onCreateOptionsMenu can be called directly.
     */
    private static Menu optionsMenu(ProjectActivity activity) {
        return new PopupMenu(activity, activity.findViewById(android.R.id.content)).getMenu();
    }

    @Test
    public void unreachableServerToastsFinishesAndFallsBackToTheCachedProject() throws Exception {
        // A first, successful launch leaves the project stored for the fallback below.
        ProjectActivity first = AppHost.launch().get();
        AppHost.waitFor(() -> AppHost.currentPage(first) != null);

        // Starting and then stopping a server gives an address where nothing answers.
        ApiServer gone = AppHost.startServer();
        gone.stop();
        AppHost.useServer(gone.getHost());
        ProjectActivity activity = AppHost.launch().get();
        // When loading fails, the activity shows a toast and finishes.
        AppHost.waitFor(activity::isFinishing);

        assertEquals("Error loading project", ShadowToast.getTextOfLatestToast());
        // The current page still becomes p1 from the stored project, even though the activity is
        // finishing.
        AppHost.waitFor(() -> "p1".equals(activity.getCurrentPageId()));
    }
}
