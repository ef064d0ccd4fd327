package com.fenrora.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;

import com.fenrora.AnyviewApp;
import com.fenrora.api.core.Book;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.view.ImageZoomView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picture viewer: shows the current book's picture and, swiping, the pictures after it in the
 * same folder. ImageZoomView lays out by screenWidth and screenHeight.
 */
public class ImageScanActivity extends Activity {

	public static int screenWidth;
	public static int screenHeight;

	ImageZoomView zoomView;
	private float lastX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		Book book = ((AnyviewApp) getApplication()).getCurrentBook();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (book != null) {
			File current = new File(book.getFilePath());
			File[] files = current.getParentFile() == null ? null : current.getParentFile().listFiles();
			if (files != null) {
				Arrays.sort(files);
				boolean found = false;
				for (File f : files) {
					found |= f.equals(current);
					if (found && f.isFile() && FormatDetector.isImageFile(f)) {
						uris.add(Uri.fromFile(f));
					}
				}
			}
			if (uris.isEmpty()) {
				uris.add(Uri.fromFile(current));
			}
		}
		zoomView = new ImageZoomView(this, uris);
		setContentView(zoomView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			zoomView.scrollBy((int) (event.getX() - lastX));
		}
		lastX = event.getX();
		return zoomView.handleTouch(event);
	}
}
