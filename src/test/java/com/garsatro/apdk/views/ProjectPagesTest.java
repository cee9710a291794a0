/*
 * UI tests that launch ProjectActivity against the stub API server and drive its pages through
 * Robolectric. They cover painting at the page scale and repainting on rotation, media and actions
 * swapped on rotation, page turning per section style, and touches running their actions with
 * back-stack navigation. Before each test a fresh server and app start and the cover page p1 is
 * awaited; after it the server stops. Helpers find views by child index (a page's first child is
 * its PageViewGroup, and each layer has a fixed position in it), so assertions depend on the stub
 * data's layer order. Reflection reads the Bugsnag client's config and the pager adapter's page
 * map.
 */
package com.garsatro.apdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.bugsnag.Configuration;
import com.bugsnag.android.Bugsnag;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.adapters.ProjectPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import stubs.ApiServer;
import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ProjectPagesTest {
    private ApiServer mServer;
    /**
     * Kept so tests can deliver configuration changes to the running activity.
     */
    private ActivityController<ProjectActivity> mController;
    private ProjectActivity mActivity;

    @Before
    public void openProject() throws Exception {
        mServer = AppHost.startServer();
        AppHost.useServer(mServer.getHost());
        mController = AppHost.launch();
        mActivity = mController.get();
        showsPage("p1");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private ProjectPageLayout showsPage(String pageId) {
        // Polls until the activity reports the page id and a current page layout exists, then
        // returns that layout.
        AppHost.waitFor(() -> pageId.equals(mActivity.getCurrentPageId()) && AppHost.currentPage(mActivity) != null);
        return AppHost.currentPage(mActivity);
    }

    private static PageViewGroup group(ProjectPageLayout page) {
        // The cast assumes a page layout's first child is its PageViewGroup; any other first child
        // throws ClassCastException.
        return (PageViewGroup) page.getChildAt(0);
    }

    private int missingLayout() {
        return mActivity.findViewById(R.id.missing_layout).getVisibility();
    }

    @Test
    public void pagePaintsItsLayersAtThePageScaleAndRepaintsOnRotation() {
        ProjectPageLayout page = AppHost.currentPage(mActivity);
        assertEquals(Color.rgb(20, 40, 80), ((ColorDrawable) page.getBackground()).getColor());
        float density = mActivity.getResources().getDisplayMetrics().density;
        float scale = page.getPage().getPortraitScale();
        // Children are added in front, so the first layer (the full-page image) is the last child.
        View image = group(page).getChildAt(3);
        // The expected width is 320 dp turned to pixels and truncated, then multiplied by the page
        // scale and truncated again; at density 1 and scale 1.0 that is 320.
        assertEquals((int) ((int) (320 * density) * scale), image.getWidth());
        assertEquals(View.INVISIBLE, missingLayout());

        // "+land" adds landscape to the current qualifiers, and configurationChange hands it to
        // the same activity, which rebuilds the page with two layers and the landscape colour.
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange(mActivity.getResources().getConfiguration());
        AppHost.waitFor(() -> group(page).getChildCount() == 2);
        assertEquals(Color.rgb(80, 40, 20), ((ColorDrawable) page.getBackground()).getColor());

        // "Portrait only" has no landscape layers: the missing-layout overlay shows.
        mActivity.showSectionWithPageId("p5");
        showsPage("p5");
        AppHost.waitFor(() -> missingLayout() == View.VISIBLE);
    }

    @Test
    public void rotatingTheShownPageSwapsItsMediaAndActionsForTheNewOrientation() {
        mActivity.showSectionWithPageId("p4");
        ProjectPageLayout media = showsPage("p4");
        WebView portrait = webView(media);
        // The portrait web view must finish loading before rotation, or the later about:blank
        // check would prove nothing.
        AppHost.waitFor(() -> shadowOf(portrait).getLastLoadDataWithBaseURL() != null);

        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange(mActivity.getResources().getConfiguration());
        AppHost.waitFor(() -> group(media).getChildCount() == 1);
        // The old web view was cleared with about:blank, while the one now at the same position
        // loaded data.
        assertEquals("about:blank", shadowOf(portrait).getLastLoadedUrl());
        assertTrue(shadowOf(webView(media)).getLastLoadDataWithBaseURL() != null);
        // Landscape has no auto action: the portrait one's wait passes and nothing is pushed.
        AppHost.runFor(2000);
        assertEquals("p4", mActivity.getCurrentPageId());
    }

    private static void swipe(ViewPager pager) {
        pager.beginFakeDrag();
        // Dragging 70% of the width to the left is enough for the pager to settle on the next
        // page.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
    }

    private static WebView webView(ProjectPageLayout page) {
        // A media layer is a ViewGroup at index 0 of the page group, with the WebView as its first
        // child.
        return (WebView) ((ViewGroup) group(page).getChildAt(0)).getChildAt(0);
    }

    /** The "Analytics Path" that AnalyticsTracker.trackView put on Bugsnag's Project Info tab. */
    private static String analyticsPath() throws Exception {
        // Depends on the private field name "config" in the Bugsnag client; a renamed field throws
        // NoSuchFieldException.
        Field config = com.bugsnag.Client.class.getDeclaredField("config");
        config.setAccessible(true);
        return ((Configuration) config.get(Bugsnag.getClient())).getMetaData()
                .getJSONObject("Project Info").getString("Analytics Path");
    }

    @Test
    public void pagesTurnByStyleAndEachPageShownIsEnteredViewedAndLeft() throws Exception {
        ViewPager slide = (ViewPager) AppHost.currentPage(mActivity).getParent();
        swipe(slide);
        // The scrollable image sits in a scroll view of its scroller's size.
        assertTrue(group(showsPage("p2")).getChildAt(1) instanceof ScrollView);
        assertEquals("Demo Project/Intro/Gallery", analyticsPath());
        // A page the pager drops is dropped by its adapter too.
        slide.setCurrentItem(2);
        showsPage("p3");
        Field pageViews = ProjectPagerAdapter.class.getDeclaredField("mPageViews");
        pageViews.setAccessible(true);
        assertEquals(new HashSet<>(Arrays.asList("p2", "p3")), ((Map<?, ?>) pageViews.get(slide.getAdapter())).keySet());

        // "More" curls; its first page loads its media on entry and has an auto action after 1.5 s.
        mActivity.showSectionWithPageId("p4");
        ProjectPageLayout media = showsPage("p4");
        ViewPager curl = (ViewPager) media.getParent();
        AppHost.waitFor(() -> shadowOf(webView(media)).getLastLoadDataWithBaseURL() != null);
        curl.beginFakeDrag();
        // Half a drag in a curl pager keeps the outgoing page in place while fading it, so its
        // alpha is below 1 mid-drag.
        curl.fakeDragBy(-curl.getWidth() * 0.5f);
        assertTrue(media.getAlpha() < 1.0f);
        curl.endFakeDrag();
        showsPage("p5");
        assertEquals("about:blank", shadowOf(webView(media)).getLastLoadedUrl());
        // Leaving stopped the auto timer: nothing is pushed after its wait.
        int backStack = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        AppHost.runFor(2000);
        assertEquals("p5", mActivity.getCurrentPageId());
        assertEquals(backStack, mActivity.getSupportFragmentManager().getBackStackEntryCount());

        // "Single" has page turning disabled: the pager holds only the page asked for.
        mActivity.showSectionWithPageId("p7");
        ViewPager single = (ViewPager) showsPage("p7").getParent();
        assertEquals(1, single.getAdapter().getCount());
        // With one page in the adapter a swipe has nowhere to go, and 200 ms later p7 is still
        // shown.
        swipe(single);
        AppHost.runFor(200);
        assertEquals("p7", mActivity.getCurrentPageId());
    }

    private static void touch(View view, int action, long downTime, long eventTime) {
        // Touches at (5, 5) inside the view; recycle returns the event to the pool once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private int backStack() {
        return mActivity.getSupportFragmentManager().getBackStackEntryCount();
    }

    @Test
    public void touchesRunTheirActions() {
        // Single tap on "Next": the linked page is pushed, and its auto action pushes the next.
        View next = group(AppHost.currentPage(mActivity)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        touch(next, MotionEvent.ACTION_DOWN, t, t);
        // Down and up 50 ms apart count as a single tap.
        touch(next, MotionEvent.ACTION_UP, t, t + 50);
        showsPage("p4");
        // The tap pushes p4 as a second entry, and p4's auto action then pushes p5 as a third.
        assertEquals(2, backStack());
        showsPage("p5");
        assertEquals(3, backStack());

        // Back returns page by page; Back on the first page finishes.
        mActivity.onBackPressed();
        assertEquals(2, backStack());
        mActivity.onBackPressed();
        assertEquals(1, backStack());
        // With one entry left, Back does not finish the activity.
        assertFalse(mActivity.isFinishing());

        mActivity.showSectionWithPageId("p2");
        View actions = group(showsPage("p2")).getChildAt(0);
        // Long press opens the URL in the browser.
        t = SystemClock.uptimeMillis();
        // The clock runs 1000 ms while the finger stays down, so the up at t + 1000 ends a long
        // press.
        touch(actions, MotionEvent.ACTION_DOWN, t, t);
        AppHost.runFor(1000);
        touch(actions, MotionEvent.ACTION_UP, t, t + 1000);
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.service.example/more", browser.getDataString());

        // A single tap, once no second tap follows, shares through the chooser.
        t = SystemClock.uptimeMillis();
        touch(actions, MotionEvent.ACTION_DOWN, t, t);
        touch(actions, MotionEvent.ACTION_UP, t, t + 50);
        // The share starts only once the double-tap window has passed with no second tap, so this
        // polls instead of checking at once.
        AppHost.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A page worth sharing", share.getStringExtra(Intent.EXTRA_TEXT));

        // Double tap links to "Links".
        t = SystemClock.uptimeMillis();
        touch(actions, MotionEvent.ACTION_DOWN, t, t);
        touch(actions, MotionEvent.ACTION_UP, t, t + 50);
        // The second down comes 150 ms after the first, inside the double-tap window, so the link
        // runs and no share or browser activity starts.
        touch(actions, MotionEvent.ACTION_DOWN, t + 150, t + 150);
        touch(actions, MotionEvent.ACTION_UP, t + 150, t + 200);
        showsPage("p3");
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

        // "Links" was pushed on "Gallery", which replaced "Cover": two pages to leave.
        assertEquals(2, backStack());
        mActivity.onBackPressed();
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
