/*
 * Serves four book store fragments as pager pages: featured, top, classify and search, in that
 * order, each built once in the constructor. getItem returns the same instance every time and null
 * for an out-of-range position.
 */
package com.fenrora.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.tormedex.sdk.AkBookStore;

public class BookStorePagerAdapter extends FragmentPagerAdapter {

	private Fragment[] fragments;

	public BookStorePagerAdapter(FragmentManager fm) {
		super(fm);
		fragments = new Fragment[4];
		fragments[0] = AkBookStore.newFragmentFeatured();
		fragments[1] = AkBookStore.newFragmentTop();
		fragments[2] = AkBookStore.newFragmentClassify();
		fragments[3] = AkBookStore.newFragmentSearch();
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	@Override
	public Fragment getItem(int pos) {
		return pos >= 0 && pos < fragments.length ? fragments[pos] : null;
	}

}
