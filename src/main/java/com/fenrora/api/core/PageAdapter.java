package com.fenrora.api.core;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * ViewPager adapter over a list of page views, added in order with addPage.
 */
public class PageAdapter extends PagerAdapter {

	private final ArrayList<View> pages;

	public PageAdapter() {
		this(4);
	}

	public PageAdapter(int capacity) {
		pages = new ArrayList<View>(capacity);
	}

	public void addPage(View page) {
		pages.add(page);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		if (page.getParent() == null) {
			container.addView(page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
