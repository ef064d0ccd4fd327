package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenrora.AnyviewApp;
import com.fenrora.Looping;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.Book;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The image viewer shows the picture BookOpener made the current book; a swipe shows the next. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageScanActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File picture(String name, int color) throws Exception {
		File png = tmp.newFile(name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}

	int centre(ImageScanActivity activity) {
		Bitmap screen = Bitmap.createBitmap(ImageScanActivity.screenWidth, ImageScanActivity.screenHeight, Bitmap.Config.ARGB_8888);
		activity.zoomView.draw(new android.graphics.Canvas(screen));
		return screen.getPixel(ImageScanActivity.screenWidth / 2, ImageScanActivity.screenHeight / 2);
	}

	void touch(ImageScanActivity activity, int action, float x) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
	}

	void pinch(ImageScanActivity activity, int action, float x0, float x1) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[1].id = 1;
		at[0].x = x0;
		at[1].x = x1;
		at[0].y = at[1].y = 100;
		activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void showsThePictureAndASwipeShowsTheNextOne() throws Exception {
		File png = picture("pic.png", Color.RED);
		picture("pid.png", Color.BLUE);
		((AnyviewApp) RuntimeEnvironment.getApplication()).setCurrentBook(
				new Book(FormatType.PNG, png.getAbsolutePath(), "pic", false));

		ImageScanActivity activity = Robolectric.buildActivity(ImageScanActivity.class).setup().get();

		Bitmap shown = activity.zoomView.loadImage(0);
		assertNotNull(shown);
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		assertEquals(Color.RED, centre(activity));

		int width = ImageScanActivity.screenWidth;
		touch(activity, MotionEvent.ACTION_DOWN, width - 10);
		touch(activity, MotionEvent.ACTION_MOVE, width / 2);
		touch(activity, MotionEvent.ACTION_MOVE, 10);
		touch(activity, MotionEvent.ACTION_UP, 10);
		Looping.until(() -> false, 600);
		assertEquals(Color.BLUE, centre(activity));
	}

	@Test
	public void aPinchKeepsThePictureInPlaceAfterADragAndOneBegunWithTheFingersTogetherDoesNotCrash() throws Exception {
		File png = picture("pic.png", Color.RED);
		((AnyviewApp) RuntimeEnvironment.getApplication()).setCurrentBook(
				new Book(FormatType.PNG, png.getAbsolutePath(), "pic", false));
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

		ImageScanActivity activity = Robolectric.buildActivity(ImageScanActivity.class).setup().get();
		centre(activity);
		touch(activity, MotionEvent.ACTION_DOWN, 300);
		touch(activity, MotionEvent.ACTION_MOVE, 200);
		pinch(activity, pointerDown, 200, 300);
		assertEquals(Color.RED, centre(activity));

		activity = Robolectric.buildActivity(ImageScanActivity.class).setup().get();
		centre(activity);
		touch(activity, MotionEvent.ACTION_DOWN, 200);
		pinch(activity, pointerDown, 200, 205);
		pinch(activity, MotionEvent.ACTION_MOVE, 150, 300);
		assertEquals(Color.RED, centre(activity));
	}
}
