package com.fenrora.bookclub.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;

import java.util.List;

/**
 * One row per album: its first picture, its name and how many pictures it holds.
 */
public class ImageBucketAdapter extends BaseAdapter {

	private final Activity activity;
	private final List<ImageGroup> buckets;
	private final BitmapCache cache = new BitmapCache();

	public ImageBucketAdapter(Activity activity, List<ImageGroup> buckets) {
		this.activity = activity;
		this.buckets = buckets;
	}

	@Override
	public int getCount() {
		return buckets == null ? 0 : buckets.size();
	}

	@Override
	public Object getItem(int position) {
		return buckets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_image_bucket, null);
		}
		ImageGroup group = buckets.get(position);
		ImageView cover = (ImageView) convertView.findViewById(R.id.image);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView count = (TextView) convertView.findViewById(R.id.count);
		name.setText(group.title);
		int size = group.items == null ? 0 : group.items.size();
		count.setText("" + size);
		cover.setImageBitmap(BookClubImageBucketActivity.loadingBitmap);
		cover.setTag(null);
		if (size > 0) {
			ImageItem first = group.items.get(0);
			cover.setTag(first.title);
			cache.load(cover, first.localPath, first.title);
		}
		return convertView;
	}
}
