/*
 * Declares an object that drives a HackyViewPager, receives its page changes as a listener itself,
 * accepts one further page-change listener and is torn down through release.
 */
package com.fenrora.bookclub.view.photoview;

import android.support.v4.view.ViewPager;

public interface PhotoPagerController extends ViewPager.OnPageChangeListener
{
    void bindPage(HackyViewPager viewPager, int backupPageIndex);
    
    void setCurrentItem(int index);

    void setViewPager(HackyViewPager viewPager);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener);

	void release();
}
