// Stand-in for the ConvenientBanner library's auto-turning banner (not served by Maven Central).
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager of pages made by the holders, a row of indicator dots, and a timer that turns to
 * the next page.
 */
public class ConvenientBanner<T> extends FrameLayout {

	public enum PageIndicatorAlign {
		ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT, CENTER_HORIZONTAL
	}

	private final ViewPager viewPager;
	private final LinearLayout indicatorLayout;
	private final ArrayList<ImageView> dots = new ArrayList<ImageView>();
	private List<T> data = new ArrayList<T>();
	private CBViewHolderCreator holderCreator;
	private int[] indicatorIds;
	private boolean manualPageable = true;
	private boolean turning;
	private long turningTime;

	private final Runnable turnTask = new Runnable() {
		@Override
		public void run() {
			if (turning && data.size() > 1) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % data.size(), true);
				postDelayed(this, turningTime);
			}
		}
	};

	public ConvenientBanner(Context context) {
		this(context, null);
	}

	public ConvenientBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return manualPageable && super.onInterceptTouchEvent(ev);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return manualPageable && super.onTouchEvent(ev);
			}
		};
		viewPager.setId(View.generateViewId());
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		addView(indicatorLayout, lp);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateDots(position);
			}
		});
	}

	public ConvenientBanner setPages(CBViewHolderCreator holderCreator, List<T> datas) {
		this.holderCreator = holderCreator;
		this.data = datas == null ? new ArrayList<T>() : datas;
		viewPager.setAdapter(new BannerAdapter());
		if (indicatorIds != null) {
			setPageIndicator(indicatorIds);
		}
		return this;
	}

	public ConvenientBanner setPageIndicator(int[] ids) {
		indicatorIds = ids;
		indicatorLayout.removeAllViews();
		dots.clear();
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < data.size(); i++) {
			ImageView dot = new ImageView(getContext());
			dot.setPadding(pad, pad, pad, pad);
			indicatorLayout.addView(dot);
			dots.add(dot);
		}
		updateDots(viewPager.getCurrentItem());
		return this;
	}

	public ConvenientBanner setPageIndicatorAlign(PageIndicatorAlign align) {
		LayoutParams lp = (LayoutParams) indicatorLayout.getLayoutParams();
		switch (align) {
		case ALIGN_PARENT_LEFT:
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case ALIGN_PARENT_RIGHT:
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		default:
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		}
		indicatorLayout.setLayoutParams(lp);
		return this;
	}

	public ConvenientBanner setScrollDuration(int duration) {
		return this;
	}

	public ConvenientBanner setPointViewVisible(boolean visible) {
		indicatorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public ConvenientBanner setManualPageable(boolean pageable) {
		manualPageable = pageable;
		return this;
	}

	public ConvenientBanner startTurning(long time) {
		stopTurning();
		turning = true;
		turningTime = time;
		postDelayed(turnTask, time);
		return this;
	}

	public void stopTurning() {
		turning = false;
		removeCallbacks(turnTask);
	}

	public boolean isTurning() {
		return turning;
	}

	public int getCurrentItem() {
		return viewPager.getCurrentItem();
	}

	private void updateDots(int position) {
		if (indicatorIds == null || indicatorIds.length < 2) {
			return;
		}
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == position ? indicatorIds[1] : indicatorIds[0]);
		}
	}

	class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object instantiateItem(ViewGroup container, int position) {
			Holder<T> holder = (Holder<T>) holderCreator.createHolder();
			View view = holder.createView(getContext());
			holder.UpdateUI(getContext(), position, data.get(position));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
