/*
 * Supplies ViewPager pages for one project section, building a ProjectPageLayout for each page and
 * keying it by its page ID. instantiateItem returns the page ID string as the page's key object
 * and stores the view under that ID, so destroyItem can find and remove it. isViewFromObject
 * matches a view to a key by comparing page IDs. When page turning is disabled, the pager sees a
 * single page that shows the starting page.
 */
package com.garsatro.apdk.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.garsatro.apdk.views.ProjectPageLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectPagerAdapter extends PagerAdapter {

    private final ProjectSection mSection;
    private int mStartingPageIndex;
    /**
     * Live page views by page ID, filled by instantiateItem and emptied by destroyItem.
     */
    private final HashMap<String, ProjectPageLayout> mPageViews;

    public ProjectPagerAdapter(ProjectSection _section, int startingPageIndex) {
        mSection = _section;
        mStartingPageIndex = startingPageIndex;
        mPageViews = new HashMap<String, ProjectPageLayout>();
    }

    @Override
    public int getCount() {
        int numPages = 0;
        if (mSection != null && mSection.getPages() != null) {
            if (mSection.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_DISABLED) {
                numPages = 1;
            } else {
                // With paging on, every page is reachable, and each count resets the starting
                // index to 0 as a side effect.
                mStartingPageIndex = 0;
                numPages = mSection.getPages().size();
            }
        }
        return numPages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mSection.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_DISABLED) {
            position = mStartingPageIndex;
        }
        // Copied into a list so it can be indexed by position; with paging disabled, position 0
        // becomes the starting index, so a start of 3 shows the fourth page.
        ArrayList<ProjectPage> pages = new ArrayList<ProjectPage>(mSection.getPages());
        ProjectPage page = pages.get(position);
        ProjectPageLayout pageView = new ProjectPageLayout(container.getContext());
        pageView.setPage(page);
        pageView.setTag(Integer.valueOf(position));
        mPageViews.put(page.getPageId(), pageView);
        container.addView(pageView, 0);
        return pageView.getPage().getPageId();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ProjectPageLayout view = mPageViews.remove(object.toString());
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view.getClass() == ProjectPageLayout.class && ((ProjectPageLayout) view).getPage().getPageId().equals(page);
    }

}
