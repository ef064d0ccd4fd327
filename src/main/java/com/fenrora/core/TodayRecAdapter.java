/*
 * Feeds a Gallery of recommendation banners from a HomeBanner and drives its auto-rotation, page
 * dots and title text. loadBanner shows cached cards at once, then fetches fresh ones on a
 * background thread; that fetch calls onUpdate, which posts begin() to the UI thread. begin()
 * resets dots and title and schedules AnimRun, which advances the HomeBanner and reposts itself.
 * The Gallery, title TextView and dot array must be attached through initializedSetters,
 * setTextLabels and setImageCircles before begin() runs, because begin() and its helpers touch all
 * three.
 */
package com.fenrora.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.net.OnImageReadyListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.rec.RecActionUtils;
import com.fenrora.core.rec.RecDetailActivity;
import com.fenrora.core.rec.RecommendCard;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.library.HomeBanner;
import com.fenrora.res.SkinBuilder;
import com.dravirio.util.PLog;

public class TodayRecAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, HomeBanner.BannerCallback {
	private String mTitle;
	public HomeBanner mBanner;
	View mBar;
	private Anyview anyview;
	private TextView mRecTitle;
	Gallery gallery;

	/**
	 * Banner width is the full screen width in pixels; getView and getBanner derive every image
	 * size from it.
	 */
	TodayRecAdapter(Anyview context, View bar) {
		mBar = bar;
		this.anyview = context;
		mTitle = context.getString(R.string.self_rec_title);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		bannerwidth = metrics.widthPixels;
		mBanner = new HomeBanner(this);
	}

	@Override
	public Context getContext() {
		return anyview.getApplicationContext();
	}

	@Override
	public void onUpdate() {
		anyview.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				begin();
			}
		});
	}

	/**
	 * With a usable cache the carousel starts immediately; otherwise the title panel and all dots
	 * are hidden until the network fetch finishes and calls onUpdate.
	 */
	void loadBanner() {
		if (mBanner.loadCache()) {
			begin();
		} else {
			anyview.hideRecTitlePanel();
			setCount(0);
		}
		new Thread() {
			public void run() {
				RecActionUtils.loadRec(anyview, TodayRecAdapter.this);
			};
		}.start();
	}

	/**
	 * Zero or one card shows no dots at all; for larger counts only the first count dots are
	 * shown. For example, count 3 with five dots shows dots 0 to 2 and hides 3 and 4.
	 */
	void setCount(int count) {
		if (count == 1 || count == 0) {
			for (int i = 0; i < circles.length; i++) {
				circles[i].setVisibility(View.GONE);
			}
		} else {
			for (int i = 0; i < circles.length; i++) {
				if (i < count) {
					circles[i].setVisibility(View.VISIBLE);
				} else {
					circles[i].setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Dims the dot at index to alpha 0.3 and sets the rest to 1. setAlpha exists only from API 11,
	 * so older devices get no highlight. circles must hold at least getTabCount() entries.
	 */
	void setCurrent(int index) {
		for (int i = 0; i < mBanner.getTabCount(); i++) {
			if (index == i) {
				if (Build.VERSION.SDK_INT >= 11) {
					circles[i].setAlpha(.3f);
				}
			} else {
				if (Build.VERSION.SDK_INT >= 11) {
					circles[i].setAlpha(1f);
				}
			}
		}
	}

	/**
	 * The carousel runs only with more than one tab. A count of 1 means there is nothing to
	 * rotate, so the title panel is hidden. Each call cancels the previous AnimRun before posting
	 * a fresh one, so end() removes the only one running.
	 */
	void begin() {
		// Night mode dims the whole Gallery to 30% alpha rather than recolouring each image.
		if (SkinBuilder.isNightMode) {
			if (Build.VERSION.SDK_INT >= 11) {
				gallery.setAlpha(.3f);
			}
		} else {
			if (Build.VERSION.SDK_INT >= 11) {
				gallery.setAlpha(1f);
			}
		}
		setCount(mBanner.getTabCount());
		if (getCount() > 1) {
			setTitleAndIntro(mBanner.getIBanner(mBanner.currentadindex));
			setCurrent(mBanner.currentadindex);
			notifyDataSetChanged();
			end();
			mAnimRun = new AnimRun();
			anyview.getHandler().post(mAnimRun);
		} else {
			anyview.hideRecTitlePanel();
		}
	}

	/**
	 * Safe to call when nothing is scheduled; clearing mAnimRun lets begin() tell whether a loop
	 * is pending.
	 */
	void end() {
		if (mAnimRun != null) {
			anyview.getHandler().removeCallbacks(mAnimRun);
			mAnimRun = null;
		}
	}

	public void initializedSetters(Gallery gallery) {
		gallery.setAdapter(this);
		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);
		this.gallery = gallery;

	}

	void setTextLabels(TextView recTitle) {
		mRecTitle = recTitle;

	}

	@Override
	public int getCount() {
		return mBanner.getTabCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each recycled ImageView carries its RecImageListener as its tag, so a reused view keeps
		// the listener that receives its image callbacks.
		RecImageListener listener = null;
		if (convertView == null) {
			listener = new RecImageListener();
			ImageView banner = new ImageView(anyview);
			listener.banner = banner;
			// Height is 7/12 of the width, using integer division first: a 1080-pixel screen gives
			// 1080 / 12 = 90, times 7 = 630 pixels.
			Gallery.LayoutParams params = new Gallery.LayoutParams(bannerwidth,
					(bannerwidth / 12) * 7);
			banner.setLayoutParams(params);
			banner.setScaleType(ImageView.ScaleType.FIT_XY);
			convertView = banner;
			convertView.setTag(listener);
		} else {
			listener = (RecImageListener) convertView.getTag();
		}
		RecommendCard homebanner = null;
		// With a single tab no card is bound, so the view keeps whatever image it already shows.
		if (getCount() > 1) {
			homebanner = mBanner.getIBanner(position);
		}
		if (homebanner != null) {
			listener.update(homebanner);
		}
		return convertView;
	}

	private void setTitleAndIntro(RecommendCard homebanner) {
		mRecTitle.setText(homebanner.text);
	}

	@Override
	public Object getItem(int position) {
		return mBanner.getIBanner(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Clicks are ignored unless there are at least two cards. A card with no detail text runs
		// its action string directly; otherwise the whole card is passed to RecDetailActivity.
		if (getCount() > 1) {
			RecommendCard homebanner = mBanner.getIBanner(position);
			if (TextUtils.isEmpty(homebanner.detail)) {
				RecActionUtils.dealAction(anyview, homebanner.action);
			} else {
				Intent intent = new Intent(anyview, RecDetailActivity.class);
				intent.putExtra("avrec", homebanner);
				anyview.startActivity(intent);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The index and title are updated only when the selection actually changes, so reselecting
		// the same position does not rewrite the title.
		if (getCount() != 1) {
			setCurrent(position);
			if (mBanner.currentadindex != position) {
				mBanner.currentadindex = position;
				setTitleAndIntro(mBanner.getIBanner(position));
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Each run advances the HomeBanner and, while next() returns true, reposts itself after
	 * getSwitchDuration() seconds (a duration of 5 gives 5000 ms). Once next() returns false the
	 * loop ends.
	 */
	class AnimRun implements Runnable {

		@Override
		public void run() {
			HomeBanner homeBanner = mBanner;
			if (homeBanner.next()) {
				notifyDataSetChanged();
				anyview.getHandler().postDelayed(this,
						homeBanner.getSwitchDuration() * 1000);
			}
		}
	}

	AnimRun mAnimRun;

	class RecImageListener implements OnImageReadyListener {

		ImageView banner;

		/**
		 * Asks NetworkIconCache for the image, passing this listener; a null result means the
		 * image is not ready, so a placeholder is shown with the progress bar, and onImageReady
		 * fills it in later.
		 */
		void update(RecommendCard homebanner) {
			Bitmap banner = null;
			if (homebanner != null) {
				banner = NetworkIconCache.getInstance().getImage(this,
						homebanner.image);
			}
			if (TextUtils.isEmpty(homebanner.text)) {
				anyview.hideRecTitlePanel();
			} else {
				anyview.showRecTitlePanel();
			}
			// Recording the URL lets onImageReady drop a late image meant for a card this recycled
			// view no longer shows.
			url = homebanner.image;
			if (banner != null) {
				if (SkinBuilder.isNightMode) {
					this.banner.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				}
				this.banner.setImageBitmap(getBanner(banner));
			} else {
				if (getCount() > 1 && mBar.getVisibility() != View.VISIBLE) {
					mBar.setVisibility(View.VISIBLE);
				}
				this.banner.setImageResource(R.drawable.no_default_rec);
			}
		}

		public String url;

		@Override
		public void onImageReady(final String url, final Bitmap bitmap) {
			PLog.i("=======================图片获取成功");
			// The callback may come from a worker thread, so view changes are posted to the UI
			// handler.
			anyview.getHandler().post(new Runnable() {

				@Override
				public void run() {
					if (!TextUtils.equals(url, RecImageListener.this.url)) {
						return;
					}
					if (mBar.getVisibility() != View.GONE) {
						mBar.setVisibility(View.GONE);
					}
					banner.setImageBitmap(getBanner(bitmap));

				}
			});
		}

		/**
		 * Only images taller than half the banner width are rescaled, to exactly bannerwidth by
		 * bannerwidth / 2. For example, with width 1080 an 800x600 image gives scales 1.35 and
		 * 0.9, producing 1080x540; a 1080x400 image is returned unchanged.
		 */
		private Bitmap getBanner(Bitmap banner) {
			int semwidth = bannerwidth >> 1;
			if (banner.getHeight() > semwidth) {
				Matrix matrix = new Matrix();
				int bw = banner.getWidth();
				int bh = banner.getHeight();
				float sw = bannerwidth * 1.0f / bw;
				float sh = semwidth * 1.0f / bh;
				matrix.postScale(sw, sh); 
				banner = Bitmap.createBitmap(banner, 0, 0, bw, bh, matrix,
						false);
			}
			return banner;
		}

		@Override
		public void onImageFailure(TaskStatus status) {
			// Every listed failure hides the progress bar on the UI thread, leaving the
			// placeholder image in place.
			switch (status) {
			case TIMEOUT:
			case FAILURE:
			case CODE_404:
			case CODE_503:
			case CANCELED:
			case INVALID_HTTP_URL:
			case NETWORK_UNAVAILABLE:
				PLog.i("图片获取失败=======================");
				anyview.getHandler().post(new Runnable() {

					@Override
					public void run() {
						if (mBar.getVisibility() != View.GONE) {
							mBar.setVisibility(View.GONE);
						}
					}
				});
				break;
			}
		}

		@Override
		public Context getContext() {
			return anyview.getApplicationContext();
		}

	}

	/**
	 * Page indicator dots, one per card position; supplied by setImageCircles.
	 */
	public ImageView circles[];
	int bannerwidth;

	@Override
	public ComponentName getComponentName() {
		return anyview.getComponentName();
	}

	@Override
	public void showError(TaskStatus status) {

	}

	public void setImageCircles(ImageView[] imageCircles) {
		circles = imageCircles;
	}
}
