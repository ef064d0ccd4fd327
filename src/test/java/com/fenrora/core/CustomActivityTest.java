package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrora.R;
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

/** The custom style editor previews a change at once and saves it as the custom theme. */
@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aChangedShadowIsPreviewedAndSavedAsTheCustomTheme() {
		assertTrue(AppPaths.allDirsExist());
		ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
		CustomActivity activity = controller.get();
		assertTrue(new File(AppPaths.BOOKS_DIR + "custom.txt").length() >= 300);

		((SeekBar) activity.findViewById(R.id.reader_custom_seekbar_shadow_size)).setProgress(25);
		assertEquals("2.5", ((TextView) activity.findViewById(R.id.reader_custom_textview_shadow_size)).getText().toString());

		controller.pause();
		ReadConfigureBean saved = AppPreferences.readConfigure(app, true);
		assertEquals("custom", saved.currentTheme.name);
		assertEquals(2.5f, saved.currentTheme.shadowRadius, 0.001f);
	}
}
