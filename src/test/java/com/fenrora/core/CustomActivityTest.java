package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.Net;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.bean.ReadConfigureBean;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: the custom style editor previews a change at once and saves it as the custom theme; a colour picked on the palette is the one it shows there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A finger's tap at a point of a view on the screen. */
	static void touch(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
	}

	@Test
	public void aChangedShadowIsPreviewedAndSavedAsTheCustomTheme() throws Exception {
		assertTrue(AppPaths.allDirsExist());
		ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
		CustomActivity activity = controller.get();
		assertTrue(new File(AppPaths.BOOKS_DIR + "custom.txt").length() >= 300);

		((SeekBar) activity.findViewById(R.id.reader_custom_seekbar_shadow_size)).setProgress(25);
		assertEquals("2.5", ((TextView) activity.findViewById(R.id.reader_custom_textview_shadow_size)).getText().toString());

		// the font colour panel: full saturation on the slider, then a tap on the palette picks the colour shown there
		activity.findViewById(R.id.reader_custom_set_font_color).performClick();
		Net.lay(activity);
		View palette = activity.findViewById(R.id.reader_custom_color_select_view);
		Bitmap shown = Bitmap.createBitmap(palette.getWidth(), palette.getHeight(), Bitmap.Config.ARGB_8888);
		palette.draw(new Canvas(shown));
		touch(palette, 1, palette.getHeight() - 10);
		int x = palette.getWidth() * 2 / 3, y = palette.getHeight() / 4;
		touch(palette, x, y);
		int picked = activity.readConfig.currentTheme.textColor, drawn = shown.getPixel(x, y);
		assertTrue(Integer.toHexString(picked) + " vs " + Integer.toHexString(drawn), Math.abs(Color.red(picked) - Color.red(drawn))
				+ Math.abs(Color.green(picked) - Color.green(drawn)) + Math.abs(Color.blue(picked) - Color.blue(drawn)) < 60);

		controller.pause();
		ReadConfigureBean saved = AppPreferences.readConfigure(app, true);
		assertEquals("custom", saved.currentTheme.name);
		assertEquals(2.5f, saved.currentTheme.shadowRadius, 0.001f);
	}
}
