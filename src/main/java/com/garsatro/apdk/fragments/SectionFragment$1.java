package com.garsatro.apdk.fragments;

import com.garsatro.apdk.views.ProjectPageLayout;

class SectionFragment$1 implements Runnable {
   final SectionFragment fragment;
   final int pageIndex;
   
   SectionFragment$1(SectionFragment sectionFragment, int page) {
      fragment = sectionFragment;
      pageIndex = page;
   }

   @Override
   public void run() {
      // Pages are found by an Integer tag equal to their index; if no such view is attached yet,
      // nothing is notified.
      ProjectPageLayout currentPage = (ProjectPageLayout)fragment.mViewPager.findViewWithTag(Integer.valueOf(pageIndex));
      if(currentPage != null) {
         currentPage.didEnterPage();
         fragment.didViewPage(currentPage.getPage());
      }

   }
}
