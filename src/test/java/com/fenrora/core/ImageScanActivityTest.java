package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenrora.AnyviewApp;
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

/** Job 17: the image viewer shows the picture BookOpener made the current book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageScanActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsThePicture() throws Exception {
		File png = tmp.newFile("pic.png");
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(png);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		((AnyviewApp) RuntimeEnvironment.getApplication()).setCurrentBook(
				new Book(FormatType.PNG, png.getAbsolutePath(), "pic", false));

		ImageScanActivity activity = Robolectric.buildActivity(ImageScanActivity.class).setup().get();

		Bitmap shown = activity.zoomView.loadImage(0);
		assertNotNull(shown);
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		Bitmap screen = Bitmap.createBitmap(ImageScanActivity.screenWidth, ImageScanActivity.screenHeight, Bitmap.Config.ARGB_8888);
		activity.zoomView.draw(new android.graphics.Canvas(screen));
		assertEquals(Color.RED, screen.getPixel(ImageScanActivity.screenWidth / 2, ImageScanActivity.screenHeight / 2));
	}
}
