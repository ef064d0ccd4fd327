/*
 * Feeds a grid of book sources padded to whole rows of three, and turns a tap into a launch. Web
 * sources open WebActivity with their URL and name. Activity sources either reopen a reading
 * history entry or start the class named by their URL. Octet-stream sources fire an ACTION_VIEW
 * intent. Icons come from drawable resources by name or, for http URLs, from a cache file named by
 * the URL's hash code. A missing cache file starts one CacheLoader fetch per URL, which writes
 * that file and then triggers a redraw of the whole grid through the activity's handler.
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
import com.fenrora.api.network.BookOpener;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.util.AppPaths;
import com.fenrora.library.BookSource;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

public class BookSourceAdapter extends AbsBaseAdapter<BookSource> {
	
	public int selectedIndex = -1;
	Resources resources;
	/**
	 * URLs whose download has already been started. Set.add returns false for a repeat, so
	 * getView, which runs on every redraw, cannot start a second fetch for the same icon.
	 */
	private final Set<String> requestedIcons = new HashSet<String>();
	
	BookSourceAdapter(Anyview activity, int layoutId) {
		super(activity, layoutId);
		resources = activity.getResources();
	}

	/**
	 * Returning false makes the list ask isEnabled for each position, so the blank padding cells
	 * can be made unclickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	    
	@Override
	public void handleItemClick(int i) {
		// items.get(i) needs i below items.size(). Padding cells past that end are reported as
		// disabled by isEnabled.
		BookSource source = items.get(i);
		 String type = source.getType();
		 Intent intent = null;
		 if("web".equals(type)) {
			 intent = new Intent(activity, WebActivity.class);
			 intent.putExtra("web_url", source.getUrl());
			 intent.putExtra("web_title", source.getName());
		 } else if("activity".equals(type)) {
			 // A source with this id is opened through BookOpener as a history entry whose full
			 // path is the source URL. This returns early, skipping both the intent and the
			 // book-source extra.
			 if("kuai_kan".equals(source.getId())) {
				 ReaderHistoryBean rh = new ReaderHistoryBean();
				 rh.setFullpath(source.getUrl());
				 BookOpener.openHistory(activity, rh, null);
				 return;
			 }
			try {
				// The URL holds a fully qualified class name. If the class fails to load, the
				// exception is only printed and intent stays null, so nothing starts, but the stat
				// below is still recorded.
				intent = new Intent(activity, Class.forName(source.getUrl()));
				if (!"".equals(source.getParams())) {
					intent.putExtra("params", source.getParams());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			reportActivityStat(source.getUrl());
		} else if("application/octet-stream".equals(type)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(source.getUrl()));
		} 
		// Unknown types leave intent null, so the click does nothing. Every intent that does start
		// carries the whole source as a serializable extra.
		if(intent != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("book-source", source);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
	}

	/**
	 * Rounds the count up to a multiple of three: 7 items give rem 1 and 7 + 2 = 9 cells, 9 items
	 * stay 9, and 0 items give 0.
	 */
	@Override
	public int getCount() {
		int count = items.size();
		int rem = count % 3;
		if(rem == 0) {
			return count;
		}
		// pad the grid to full rows of three
		return count + (3 - rem);
	}
	
	/**
	 * Looks up a drawable by resource name in the context's own package. getIdentifier returns 0
	 * for an unknown name, which yields null here.
	 */
	static public Drawable loadDrawable(String name, Context context) {
		int id = context.getResources().getIdentifier(name, "drawable",context.getPackageName());
		if (id <= 0) {
			return null;
		}
		Resources resources = context.getResources();
		return resources.getDrawable(id);
	}

	/**
	 * Positions at or past items.size() are padding cells and get an empty title and no image.
	 * Theme text colour, image filter and background are applied to every cell, since a recycled
	 * view may have held either kind.
	 */
	@Override
	public View getView(int i, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(layoutId, null);
		}
		ImageView iv = (ImageView) view.findViewById(R.id.iv_icon);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		ThemeManager.setDarkText(title);
		if (i < items.size()) {
			BookSource source = items.get(i);
			title.setText(source.getName());
			Drawable icon = loadIcon(source.getIcon());
			iv.setImageDrawable(icon);
		} else {
			title.setText("");
			iv.setImageBitmap(null);
		}
		ThemeManager.applyImageFilter(iv);
		ThemeManager.applyItemBackground(activity, view);
		return view;
	}
	
	private Drawable loadIcon(final String name) {
		Drawable icon = null;
		if (name == null) {
			icon = null;
		} else if (name.startsWith("drawable://")) {
			icon = loadDrawable(name.substring("drawable://".length()), activity);
		} else if(name.startsWith("http://")) {
			try {
				// The cache path is TEMP_DIR followed by the URL's hashCode, the same path
				// onResult writes to, so a finished download is found here on the next getView.
				Bitmap b = BitmapFactory.decodeFile(AppPaths.TEMP_DIR + name.hashCode());
				if(b != null && b.getWidth() > 0) {
					return new BitmapDrawable(activity.getResources(), b);
				} 
			} catch (Exception e) {
				//ignore
			}
			// fetch the icon into the cache once and refresh once it is stored
			if (requestedIcons.add(name)) {
			new CacheLoader(activity, name, 720, new CacheLoader.LoadCallback() {
				
				@Override
				public void onResult(int code, Object data) {
					if (data != null && data instanceof byte[]) {
						try {
							String path = AppPaths.TEMP_DIR + name.hashCode();
							// On a failed write, the stream is closed and the partial file deleted
							// before rethrowing, so decodeFile never reads a truncated image.
							FileOutputStream fos = new FileOutputStream(path);
							try {
								fos.write((byte[]) data);
							} catch (Exception e) {
								fos.close();
								new File(path).delete();
								throw e;
							}
							fos.close();
							// The redraw is posted through the activity's handler rather than
							// called from the loader callback. The next getView then decodes the
							// freshly written file.
							activity.mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
							// ignore
						}
					}
				}
				
				@Override
				public void onResult(int status, String data) {
					
				}
			}).refresh();
			}
			icon = loadDrawable("icon_anyview_rec", activity);
		} else{
			icon = loadDrawable("icon_anyview_rec", activity);
		} 
		return icon;
	}
	
	@Override
	public boolean isEnabled(int position) {
		int count = items.size();
		if(count%3 == 0) {
			return true;
		}
		return position < count;
	}
	
	/**
	 * Records one stat event for each of four specific activity class names; any other class name
	 * records nothing.
	 */
	private void reportActivityStat(String className) {
		if (className.equals("com.fenrora.adisk.ADiskActivity")) {
			StatHelper.recordEvent(activity, "3003", "apan", 1);
		} else if (className.equals("com.fenrora.bookclub.core.BookFriendClubActivity")) {
			StatHelper.recordEvent(activity, "3004", "forum", 1);
		} else if (className.equals("com.fenrora.reader.booknote.BookNoteSquareListActivity")) {
			StatHelper.recordEvent(activity, "3005", "book_note", 1);
		} else if(className.equals("com.fenrora.gamecenter.GameCenterMainActivity")){
			StatHelper.recordEvent(activity, "3010", "game_center", 1);
		}
	}
}
