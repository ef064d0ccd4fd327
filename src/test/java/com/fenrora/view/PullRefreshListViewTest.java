package com.fenrora.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pull-to-refresh list of the forum, cloud and message screens. */
@RunWith(RobolectricTestRunner.class)
public class PullRefreshListViewTest {

	private int refreshes, loads;

	private void drag(PullRefreshListView list, float from, float to) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (float y = from; y <= to; y += 20) {
			list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, to, 0));
	}

	@Test
	public void aLongPullRefreshesAShortOneDoesNotAndTheFooterLoadsMoreOnlyWhenEnabled() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullRefreshListView list = new PullRefreshListView(activity);
		activity.setContentView(list);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
		list.setPullRefreshListViewListener(new PullRefreshListView.PullRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}

			@Override
			public void onLoadMore() {
				loads++;
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		drag(list, 100, 140);
		assertEquals(0, refreshes);
		drag(list, 100, 600);
		assertEquals(1, refreshes);
		assertTrue(list.isRefreshing());
		list.stopRefresh();
		assertFalse(list.isRefreshing());

		list.setPullRefreshEnable(false);
		drag(list, 100, 600);
		assertEquals(1, refreshes);

		View footer = list.getChildAt(list.getChildCount() - 1);
		list.setPullLoadEnable(true);
		footer.performClick();
		footer.performClick();
		assertEquals(1, loads);
		list.stopLoadMore();
		footer.performClick();
		assertEquals(2, loads);
		list.setPullLoadEnable(false);
		footer.performClick();
		assertEquals(2, loads);
	}
}
