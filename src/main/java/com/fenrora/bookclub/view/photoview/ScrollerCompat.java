/*
 * Puts fling scrolling behind one abstract API so callers need not check the platform version.
 * create returns a Scroller-backed implementation before Gingerbread and an OverScroller-backed
 * one from Gingerbread on. A caller starts a fling, then calls computeOffset and reads getCurrentX
 * and getCurrentY for as long as computeOffset returns true. forceFinish can stop the animation
 * early.
 */
package com.fenrora.bookclub.view.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

public abstract class ScrollerCompat {
	public static ScrollerCompat create(Context context) {
		// The SDK level is checked on every call, so an API 8 device gets a LegacyScroller and API
		// 9 or later gets a GingerbreadScroller.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
				? new LegacyScroller(context) : new GingerbreadScroller(context);
	}

	/**
	 * overX and overY give the overscroll distance allowed past the min/max bounds, where the
	 * backing scroller supports it.
	 */
	public abstract void fling(int startX, int startY, int velocityX,
			int velocityY, int minX, int maxX, int minY, int maxY, int overX,
			int overY);

	public abstract void forceFinish(boolean finished);

	/**
	 * Advances the animation to the current time and returns true while the fling is still
	 * running.
	 */
	public abstract boolean computeOffset();

	public abstract int getCurrentX();

	public abstract int getCurrentY();


	private static class LegacyScroller extends ScrollerCompat {
		private Scroller scroller;

		public LegacyScroller(Context context) {
			scroller = new Scroller(context);
		}

		@Override
		public void fling(int startX, int startY, int velocityX,
						  int velocityY, int minX, int maxX, int minY, int maxY, int overX,
						  int overY) {
			// Scroller.fling has no overscroll parameters, so overX and overY are dropped and the
			// fling stops at the bounds.
			scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
					maxY);
		}

		@Override
		public void forceFinish(boolean finished) {
			scroller.forceFinished(finished);
		}

		@Override
		public boolean computeOffset() {
			return scroller.computeScrollOffset();
		}

		@Override
		public int getCurrentX() {
			return scroller.getCurrX();
		}

		@Override
		public int getCurrentY() {
			return scroller.getCurrY();
		}
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static class GingerbreadScroller extends ScrollerCompat {
		private OverScroller scroller;

		public GingerbreadScroller(Context context) {
			scroller = new OverScroller(context);
		}

		@Override
		public void fling(int startX, int startY, int velocityX,
						  int velocityY, int minX, int maxX, int minY, int maxY, int overX,
						  int overY) {
			scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
					maxY, overX, overY);
		}

		@Override
		public void forceFinish(boolean finished) {
			scroller.forceFinished(finished);
		}

		@Override
		public boolean computeOffset() {
			return scroller.computeScrollOffset();
		}

		@Override
		public int getCurrentX() {
			return scroller.getCurrX();
		}

		@Override
		public int getCurrentY() {
			return scroller.getCurrY();
		}
	}
}
