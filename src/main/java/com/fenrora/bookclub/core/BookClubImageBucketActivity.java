/*
 * Lets the user pick a photo album. onCreate gets the shared ImageBucketHelper, initialises it
 * with the application context, loads and sorts the albums, then shows them in a list. Tapping an
 * album passes its image items to ImageGridActivity and closes this screen.
 */
package com.fenrora.bookclub.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.res.ThemeManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class BookClubImageBucketActivity extends AbsActivity {
	public static final String IMAGE_LIST_EXTRA = "imagelist";

	List<ImageGroup> bucketList;
	ImageBucketAdapter adapter;
	GridView gridView;
	ListView listView;
	/**
	 * Static, so it outlives this activity instance; every loadBuckets call replaces it with a
	 * fresh decode.
	 */
	public static Bitmap loadingBitmap;
	ImageBucketHelper bucketHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookclub_image_bucket);
		setTitle("相册");
		bucketHelper = ImageBucketHelper.getInstance();
		bucketHelper.init(getApplicationContext());

		loadBuckets();
		initList();
	}

	private void loadBuckets() {
		bucketList = bucketHelper.getBuckets(false);
		// Sorts the returned list in place by ImageGroup's natural ordering, so ImageGroup must be
		// Comparable.
		Collections.sort(bucketList);
		loadingBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.shuyouba_picture_loading);
	}

	/**
	 * 使用ListView显示
	 */
	private void initList() {
		listView = (ListView) findViewById(R.id.listview);
		ThemeManager.applyDivider(listView, this);
		listView.setSelector(ThemeManager.createPressDrawable());
		adapter = new ImageBucketAdapter(this, bucketList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.notifyDataSetChanged();
				Intent intent = new Intent(BookClubImageBucketActivity.this,
						ImageGridActivity.class);
				// The cast throws at runtime if the album's items list is not actually
				// Serializable.
				intent.putExtra(IMAGE_LIST_EXTRA,
						(Serializable) bucketList.get(position).items);
				startActivity(intent);
				// Finishing here means going back from the grid skips the album list.
				BookClubImageBucketActivity.this.finish();
			}
		});
	}

	@Override
	public void setViewColor() {
		
	}
}
