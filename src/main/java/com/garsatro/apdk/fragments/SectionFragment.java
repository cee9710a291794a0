/*
 * Builds a ViewPager over the section of the page passed to newInstance and listens to its page
 * changes. mCurrentPageIndex holds the index of the page on screen. On each selection, the view
 * tagged with the old index is told it is being left, the index is updated, and an
 * EnterPageRunnable is posted to look up the new page's view by tag later on the UI thread. mPage
 * must be set through newInstance before onCreateView runs.
 */
package com.garsatro.apdk.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.adapters.ProjectPagerAdapter;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.garsatro.apdk.views.ProjectPageLayout;

/**
 * Shows one section's pages in a ViewPager, opened at the page asked for. Each page shown gets
 * didEnterPage and didViewPage (through EnterPageRunnable), the page left gets willLeavePage.
 */
public class SectionFragment extends Fragment implements ViewPager.OnPageChangeListener {

    ViewPager mViewPager;
    private ProjectPage mPage;
    private int mCurrentPageIndex;

    public static SectionFragment newInstance(ProjectPage page) {
        SectionFragment fragment = new SectionFragment();
        fragment.mPage = page;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProjectSection section = mPage.getSection();
        // indexOf gives -1 when the page is not in this section's list; the third page of a
        // section gives 2.
        int startingPageIndex = section.getPages().indexOf(mPage);
        boolean disabled = section.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_DISABLED;

        mViewPager = new ViewPager(getActivity());
        if (section.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_CURL) {
            mViewPager.setPageTransformer(false, new CurlPageTransformer(this));
        }
        // The adapter is given the starting index so that, with page turning disabled, it can
        // build just that page.
        mViewPager.setAdapter(new ProjectPagerAdapter(section, startingPageIndex));
        // When disabled, the single page sits at item 0; otherwise the pager jumps to the starting
        // index (for example 2) without a scroll animation.
        mViewPager.setCurrentItem(disabled ? 0 : startingPageIndex, false);
        // The listener is added after setCurrentItem, so the initial placement fires no
        // onPageSelected; the first page is entered by the post below instead.
        mViewPager.addOnPageChangeListener(this);

        // Page views are tagged with their index in the section, also when page turning is
        // disabled and the pager holds only the starting page.
        mCurrentPageIndex = startingPageIndex;
        mViewPager.post(new EnterPageRunnable(this, mCurrentPageIndex));
        return mViewPager;
    }

    @Override
    public void onPageSelected(int position) {
        // findViewWithTag matches tags by equals, so the Integer index finds the page view; it is
        // null once that view is gone, and then no willLeavePage is sent.
        ProjectPageLayout pageLeft = (ProjectPageLayout) mViewPager.findViewWithTag(Integer.valueOf(mCurrentPageIndex));
        if (pageLeft != null) {
            pageLeft.willLeavePage();
        }
        mCurrentPageIndex = position;
        mViewPager.post(new EnterPageRunnable(this, position));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The page is now the activity's current page and is tracked under its analytics path.
     */
    public void didViewPage(ProjectPage page) {
        ((ProjectActivity) getActivity()).setCurrentPageId(page.getPageId());
        // getActivity must be a ProjectActivity, or this cast throws.
        AnalyticsTracker.getInstance().trackView(page.getAnalyticsPath());
    }

    static class EnterPageRunnable implements Runnable {
        final SectionFragment fragment;
        final int pageIndex;

        EnterPageRunnable(SectionFragment sectionFragment, int page) {
            fragment = sectionFragment;
            pageIndex = page;
        }

        @Override
        public void run() {
            ProjectPageLayout currentPage = (ProjectPageLayout) fragment.mViewPager.findViewWithTag(Integer.valueOf(pageIndex));
            // When no view carries the tag yet, neither didEnterPage nor didViewPage is called for
            // this selection.
            if (currentPage != null) {
                currentPage.didEnterPage();
                fragment.didViewPage(currentPage.getPage());
            }

        }
    }

    static class CurlPageTransformer implements ViewPager.PageTransformer {
        final SectionFragment fragment;

        CurlPageTransformer(SectionFragment sectionFragment) {
            fragment = sectionFragment;
        }

        @Override
        @TargetApi(11)
        public void transformPage(View view, float pos) {
            // pos is the page's place relative to the current one: 0 on screen, 1 one page to the
            // right, -1 one page to the left.
            float absPos = Math.abs(pos);
            float absPosLessOne = Math.abs(absPos - 1.0F);
            // Every property is reset first because the pager reuses the same views at other
            // positions.
            view.setPivotY(0.0F);
            view.setTranslationX(0.0F);
            view.setRotationY(0.0F);
            view.setAlpha(1.0F);
            if (pos > 0.0F && pos < 1.0F) {
                // This cancels the pager's own slide: at pos 0.5 and width 1000, translationX is
                // -500, so the incoming page stays still while it is uncovered.
                view.setTranslationX(-1.0F * pos * view.getWidth());
            } else if (pos > -1.0F && pos < 0.0F) {
                // The leaving page turns up to 35 degrees and moves at a quarter of the pager's
                // speed. At pos -0.5 and width 1000, rotationY is -17.5, translationX is +375
                // against the pager's -500 offset, and alpha is 0.5.
                view.setRotationY(pos * 35.0F);
                view.setTranslationX(-0.75F * pos * view.getWidth());
                view.setAlpha(absPosLessOne);
            } else if (pos != 0.0F) {
                // Pages one or more positions away, including exactly 1 and -1, are hidden; pos 0
                // keeps the reset values.
                view.setAlpha(0.0F);
            }

        }
    }
}
