/*
 * Pager adapter over four fragments from AkBookStore factory methods, in the order they appear in
 * the array. The fragments are built once, when the adapter is created, and getItem returns those
 * same instances; any position outside 0 to 3 returns null.
 */
package com.fenrora.core;

import cn.tormedex.sdk.AkBookStore;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] fragmentArray = new Fragment[]{
            AkBookStore.newFragmentFeatured(),
            AkBookStore.newFragmentTop(),
            AkBookStore.newFragmentClassify(),
            AkBookStore.newFragmentSearch()};


    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position < 0 || position >= fragmentArray.length) {
            return null;
        }
        return fragmentArray[position];
    }

    @Override
    public int getCount() {
        return fragmentArray.length;
    }
}
