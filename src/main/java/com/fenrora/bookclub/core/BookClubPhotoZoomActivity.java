/*
 * Shows the images of a post full screen in a swipeable pager, with a circle indicator bound to
 * it. The page to open on comes from the "position" intent extra. The pager's adapter reads the
 * static image slot array of BookClubPostsDetailActivity and builds one zoomable PhotoView page
 * per slot. It then hands each new view back to its slot.
 */
package com.fenrora.bookclub.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.fenrora.R;
import com.fenrora.bookclub.view.photoview.CirclePageIndicator;
import com.fenrora.bookclub.view.photoview.HackyViewPager;
import com.fenrora.bookclub.view.photoview.PhotoPagerController;
import com.fenrora.bookclub.view.photoview.PhotoView;

/**
 * 图片放大缩小功能
 *
 */
public class BookClubPhotoZoomActivity extends Activity {

	HackyViewPager pager;
	PhotoPagerController indicator;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookclub_photozoom);

		// -1 is the default when the extra is absent; in that case setCurrentItem is skipped and
		// the pager opens on page 0.
		int pos = getIntent().getIntExtra("position", -1);
		
		pager = (HackyViewPager) findViewById(R.id.HackyViewPager);
		// The adapter keeps the array that imageSlots refers to at this moment, and getCount reads
		// its length, so each slot becomes one page.
		pager.setAdapter(new PhotoPagerAdapter(BookClubPostsDetailActivity.imageSlots, this));
		if (pos!=-1)
			pager.setCurrentItem(pos);
		
		// The view is cast to CirclePageIndicator but stored as PhotoPagerController, so
		// CirclePageIndicator has to be assignable to that type.
		indicator = (CirclePageIndicator) findViewById(R.id.Indicator);
		
		indicator.setViewPager(pager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_club_photo_zoom, menu);
		return true;
	}

	/**
	 *  image适配器
	 *
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		/**
		 * Indexed directly by page position, so position n shows photos[n].
		 */
		private BookClubPostsDetailActivity.ImageSlot[] photos;
		private LayoutInflater inflater;
		private Context context;

		PhotoPagerAdapter(BookClubPostsDetailActivity.ImageSlot[] photos, Context context) {
			this.photos = photos;

			this.context = context;

			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			
				return photos.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated with attachToRoot false because the page is added to the pager by hand
			// below.
			View imageLayout = inflater.inflate(R.layout.book_club_phonezoom_item,
					view, false);
		
			PhotoView imageView = (PhotoView) imageLayout
					.findViewById(R.id.image);
			// A slot whose bitmap is still null gets an empty PhotoView here; the slot still
			// receives the view on the next step.
			if(photos[position].bitmap !=null)
			{
				imageView.setImageBitmap(photos[position].bitmap);
			}
			photos[position]
					.setImageView(imageView);
	
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			((ViewPager) view).addView(imageLayout, 0);
			// The page layout itself is the key object, which is why isViewFromObject only has to
			// compare the view with the object by equals and destroyItem can remove it by casting.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state, and restoreState ignores
			// whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
}
