/*
 * Contract for an indicator bound to a HackyViewPager that gets its page changes and can jump to
 * or refresh pages.
 */
package com.fenrora.bookclub.view.photoview;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(HackyViewPager view);

    void setViewPager(HackyViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
