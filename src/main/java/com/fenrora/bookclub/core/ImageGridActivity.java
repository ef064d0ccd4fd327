package com.fenrora.bookclub.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;

import java.util.List;

/**
 * The pictures of one album (extra "imagelist"). The ticked ones join ImageCodec.selectedPaths,
 * which the publishing screen decodes when it comes back.
 */
public class ImageGridActivity extends AbsActivity {

	List<ImageItem> items;
	GridView gridView;
	ImageGridAdapter adapter;
	Button doneButton;

	Handler limitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(ImageGridActivity.this, "最多选择5张图片", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_grid);
		setTitle("相册");
		items = (List<ImageItem>) getIntent().getSerializableExtra(BookClubImageBucketActivity.IMAGE_LIST_EXTRA);
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new ImageGridAdapter(this, items, limitHandler, gridView);
		gridView.setAdapter(adapter);
		doneButton = (Button) findViewById(R.id.image_grid_done);
		adapter.setSelectionListener(new ImageGridAdapter.SelectionListener() {
			@Override
			public void onSelectionChanged(int count) {
				doneButton.setText("完成(" + count + ")");
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (items != null) {
					for (ImageItem item : items) {
						if (item.checked && !ImageCodec.selectedPaths.contains(item.localPath)) {
							ImageCodec.selectedPaths.add(item.localPath);
						}
					}
				}
				finish();
			}
		});
	}

	@Override
	public void setViewColor() {
	}
}
