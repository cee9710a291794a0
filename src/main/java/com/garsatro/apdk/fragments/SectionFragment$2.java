package com.garsatro.apdk.fragments;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

class SectionFragment$2 implements ViewPager.PageTransformer {
   final SectionFragment fragment;
   
   SectionFragment$2(SectionFragment sectionFragment) {
      fragment = sectionFragment;
   }

   @Override
   @TargetApi(11)
   public void transformPage(View view, float pos) {
      float absPos = Math.abs(pos);
      float absPosLessOne = Math.abs(absPos - 1.0F);
      // Every property is reset first, so a page at position 0 or reused at a new position keeps
      // no leftover transform.
      view.setPivotY(0.0F);
      view.setTranslationX(0.0F);
      view.setRotationY(0.0F);
      view.setAlpha(1.0F);
      if(pos > 0.0F && pos < 1.0F) {
         // Cancels the pager's own offset, so the incoming page stays in place while the outgoing
         // one moves.
         view.setTranslationX(-1.0F * pos * (float)view.getWidth());
      } else if(pos > -1.0F && pos < 0.0F) {
         // Leaving page: at pos -0.5 it rotates -17.5 degrees, shifts 0.375 widths right and has
         // alpha 0.5.
         view.setRotationY(pos * 35.0F);
         view.setTranslationX(-0.75F * pos * (float)view.getWidth());
         view.setAlpha(absPosLessOne);
      } else if(pos != 0.0F) {
         view.setAlpha(0.0F);
      }

   }
}
