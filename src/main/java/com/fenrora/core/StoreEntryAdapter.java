/*
 * Shows BookSource entries as a grid of icon-and-title cells and opens the entry whose cell is
 * tapped. The count is padded to a multiple of three, and padding cells draw blank and report
 * disabled. Icons come from drawable resources, from a temp file cached per URL, or from a
 * fallback drawable while a background download fills that cache and triggers a refresh. open
 * picks its target by the source's type.
 */
package com.fenrora.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.ads.CacheLoader;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.util.BaiduStatistics;
import com.fenrora.api.util.ViewerEntry;
import com.fenrora.core.util.PathHolder;
import com.fenrora.library.BookSource;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.SkinBuilder;

import java.io.FileOutputStream;

public class StoreEntryAdapter extends AbsBaseAdapter<BookSource> {

	public int umeng_new = -1;

	Resources mResources;

	StoreEntryAdapter(Anyview context, int resid) {
		super(context, resid);
		mResources = context.getResources();
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * With no padding all positions are enabled; otherwise only real entries are, e.g. 7 entries
	 * give 9 cells, of which positions 7 and 8 are disabled.
	 */
	public boolean isEnabled(int position) {
	    int realCount = this.mDataHolders.size();
	    return realCount % 3 == 0 ? true : position < realCount;
	}

	// pads the item count up to a multiple of 3 so the grid rows are filled
	public int getCount() {
	    int realCount = this.mDataHolders.size();
        // Example: 7 entries leave a remainder of 1, so 2 blank cells are added for a count of 9;
        // 6 entries stay at 6.
        int num = realCount % 3;
	    if (num != 0) {
	    	return realCount + (3 - num);
	    } else {
	    	return realCount;
	    }
	}

	public static Drawable getDrawableByPicName(String picName, Context context) {
		// getIdentifier returns 0 when no drawable of that name exists in this package, which maps
		// to null here.
		int id = context.getResources().getIdentifier(picName, "drawable", context.getPackageName());
		return id <= 0 ? null : context.getResources().getDrawable(id);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(resid, null);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_icon);
		TextView name = (TextView) convertView.findViewById(R.id.tv_title);

        SkinBuilder.setTextViewLightColor(name);
		if (position < this.mDataHolders.size()) {
            BookSource src = this.mDataHolders.get(position);
            name.setText(src.getName());
            icon.setImageDrawable(getEntryImage(src.getIcon()));
		} else {
            name.setText("");
            icon.setImageBitmap(null);
		}
		SkinBuilder.changeImageMode(icon);
		SkinBuilder.setTextViewButtonColor(mActivity, convertView);
		return convertView;
	}

	private Drawable getEntryImage(final String icon) {
		Drawable drawable = null;
		if (icon == null) {
			drawable = null;
		} else if (icon.startsWith("drawable://")) {
			drawable = getDrawableByPicName(icon.substring("drawable://".length()), mActivity);
		} else if (icon.startsWith("http://")) {
			try {
				// The cache file name is the temp directory plus the URL's hashCode, so a given
				// URL always maps to the same file; a file that decodes to a bitmap with positive
				// width is used directly.
				String path = PathHolder.TEMP + icon.hashCode();
				Bitmap bm = BitmapFactory.decodeFile(path);
				if (bm != null && bm.getWidth() > 0) {
					return new BitmapDrawable(mActivity.getResources(), bm);
				}
			} catch (Exception e) {
			}
			// On a cache miss or decode failure the fallback is returned now and a CacheLoader
			// fetch is started; this repeats on every bind that still misses the cache.
			drawable = getDrawableByPicName("icon_anyview_rec", mActivity);
			CacheLoader loader = new CacheLoader(mActivity, icon, 720, new CacheLoader.Listener() {
				@Override
				public void onError(int requestId, String errMsg) {
				}

				@Override
				public void complete(int requestId, Object result) {
					// A result that is not a byte array is ignored; otherwise the bytes are
					// written to the cache file and a refresh is posted through the host
					// HandlerActivity's handler, so the next bind finds the file. Write errors are
					// swallowed.
					if (result == null || !(result instanceof byte[])) {
						return;
					}
					try {
						FileOutputStream fos = new FileOutputStream(PathHolder.TEMP + icon.hashCode());
						fos.write((byte[]) result);
						fos.close();
						HandlerActivity activity = (HandlerActivity)mActivity;
						activity.mHandler.post(new Runnable() {
							@Override
							public void run() {
								notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
					}
				}
			});
			loader.load();
		} else {
			drawable = getDrawableByPicName("icon_anyview_rec", mActivity);
		}
		return drawable;
	}

	public void open(final int position) {
		Intent intent = null;
		BookSource source = this.mDataHolders.get(position);
		String type = source.getType();
		// Example: type web opens WebActivity with the URL and name as extras; an unknown type
		// builds no intent and starts nothing.
		if ("web".equals(type)) {
			intent = new Intent(mActivity, WebActivity.class);
			intent.putExtra("web_url", source.getUrl());
			intent.putExtra("web_title", source.getName());
		} else if ("activity".equals(type)) {
			// This id reads its URL directly through ViewerEntry and returns before any intent or
			// statistics.
			if ("kuai_kan".equals(source.getId())) {
				ReaderHistoryBean rhb = new ReaderHistoryBean();
				rhb.setFullpath(source.getUrl());
				ViewerEntry.read(mActivity, rhb, null);
				return;
			}
			try {
				// The URL is taken as a class name; if loading it fails, the trace is printed and
				// intent stays null, but the statistics event below is still recorded.
				intent = new Intent(mActivity, Class.forName(source.getUrl()));
				if (!"".equals(source.getParams())) {
					intent.putExtra("params", source.getParams());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			BaiduStatistics(source.getUrl());
		} else if ("application/octet-stream".equals(type)) {
			Uri uri = Uri.parse(source.getUrl());
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		if (intent != null) {
			// Every started intent carries the whole BookSource as a serializable extra under
			// book-source.
			Bundle bundle = new Bundle();
			bundle.putSerializable("book-source", source);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		}
	}

	private void BaiduStatistics(String url) {
		// Each of four known activity class names records one fixed event; any other URL records
		// nothing.
		if (url.equals("com.fenrora.adisk.ADiskActivity")) {
			BaiduStatistics.onEvent(mActivity, "3003", "apan", 1);
		} else if (url.equals("com.fenrora.bookclub.core.BookFriendClubActivity")) {
			BaiduStatistics.onEvent(mActivity, "3004", "forum", 1);
		} else if (url.equals("com.fenrora.reader.booknote.BookNoteSquareListActivity")) {
			BaiduStatistics.onEvent(mActivity, "3005", "book_note", 1);
		} else if (url.equals("com.fenrora.gamecenter.GameCenterMainActivity")) {
			BaiduStatistics.onEvent(mActivity, "3010", "game_center", 1);
		}
	}
}
