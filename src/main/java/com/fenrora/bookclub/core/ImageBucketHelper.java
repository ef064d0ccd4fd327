package com.fenrora.bookclub.core;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The albums (folders) of the pictures the media store knows, each with its pictures.
 */
public class ImageBucketHelper {

	private static ImageBucketHelper instance;
	private Context context;
	private List<ImageGroup> buckets;

	public static synchronized ImageBucketHelper getInstance() {
		if (instance == null) {
			instance = new ImageBucketHelper();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * Reads the media store the first time, or again when refresh is true.
	 */
	public List<ImageGroup> getBuckets(boolean refresh) {
		if (buckets == null || refresh) {
			buckets = query();
		}
		return new ArrayList<ImageGroup>(buckets);
	}

	private List<ImageGroup> query() {
		Map<String, ImageGroup> groups = new LinkedHashMap<String, ImageGroup>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path == null) {
					continue;
				}
				String bucket = cursor.getString(2);
				if (bucket == null) {
					bucket = new File(path).getParentFile().getName();
				}
				ImageGroup group = groups.get(bucket);
				if (group == null) {
					group = new ImageGroup();
					group.title = bucket;
					group.items = new ArrayList<ImageItem>();
					groups.put(bucket, group);
				}
				ImageItem item = new ImageItem();
				item.localPath = path;
				item.title = cursor.getString(1) != null ? cursor.getString(1) : new File(path).getName();
				group.items.add(item);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ArrayList<ImageGroup>(groups.values());
	}
}
