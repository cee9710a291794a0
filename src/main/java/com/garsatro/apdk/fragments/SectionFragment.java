package com.garsatro.apdk.fragments;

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
 * didEnterPage and didViewPage (through SectionFragment$1), the page left gets willLeavePage.
 * It has no anonymous classes: SectionFragment$1 and $2 are its own files.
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
        int startingPageIndex = section.getPages().indexOf(mPage);
        boolean disabled = section.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_DISABLED;

        mViewPager = new ViewPager(getActivity());
        if (section.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_CURL) {
            mViewPager.setPageTransformer(false, new SectionFragment$2(this));
        }
        mViewPager.setAdapter(new ProjectPagerAdapter(section, startingPageIndex));
        mViewPager.setCurrentItem(disabled ? 0 : startingPageIndex, false);
        mViewPager.addOnPageChangeListener(this);

        // Page views are tagged with their index in the section, also when page turning is
        // disabled and the pager holds only the starting page.
        mCurrentPageIndex = startingPageIndex;
        mViewPager.post(new SectionFragment$1(this, mCurrentPageIndex));
        return mViewPager;
    }

    @Override
    public void onPageSelected(int position) {
        ProjectPageLayout pageLeft = (ProjectPageLayout) mViewPager.findViewWithTag(Integer.valueOf(mCurrentPageIndex));
        if (pageLeft != null) {
            pageLeft.willLeavePage();
        }
        mCurrentPageIndex = position;
        mViewPager.post(new SectionFragment$1(this, position));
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
        AnalyticsTracker.getInstance().trackView(page.getAnalyticsPath());
    }
}
