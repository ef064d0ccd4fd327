package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.res.CoverBuilder;
import com.fenrora.res.ThemeManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The themes screen lists the bundled covers and colour themes with their authors and applies the one picked. */
@RunWith(RobolectricTestRunner.class)
public class OnlineResActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listsCoversAndThemesAndAppliesThePickedOnes() throws Exception {
		assertTrue(AppPaths.allDirsExist());
		// A first start: the bundled covers are not on the device yet (earlier tests of this JVM may have copied them).
		for (String suffix : new String[] {"", "1", "2"}) {
			new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res" + suffix).delete();
		}
		OnlineResActivity activity = Robolectric.buildActivity(OnlineResActivity.class).setup().get();
		assertEquals(3, activity.adapters[0].getCount());
		assertEquals(4, activity.adapters[1].getCount());

		FrameLayout parent = new FrameLayout(activity);
		View theme = activity.adapters[1].getView(2, null, parent);
		TextView use = (TextView) theme.findViewById(R.id.status);
		assertEquals("作者：官方", ((TextView) theme.findViewById(R.id.producer)).getText().toString());
		assertEquals("使用", use.getText().toString());
		use.performClick();
		assertEquals(3, AppPreferences.getAppTheme(app).id);
		assertEquals(Color.parseColor("#EF6C00"), ThemeManager.primaryColor);

		File last = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res2");
		assertTrue("bundled covers not copied", Looping.until(() -> CoverBuilder.config != null
				&& last.getAbsolutePath().equals(CoverBuilder.config.path), 5000));
		File kindergarten = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res1");
		View cover = activity.adapters[0].getView(1, null, parent);
		assertEquals("作者：官方", ((TextView) cover.findViewById(R.id.producer)).getText().toString());
		cover.findViewById(R.id.status).performClick();
		assertEquals(kindergarten.getAbsolutePath(), CoverBuilder.config.path);
		View again = activity.adapters[0].getView(1, null, parent);
		assertEquals("使用中", ((TextView) again.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void atTheFirstStartEveryBundledCoverGetsItsPreviewPicture() throws Exception {
		assertTrue(AppPaths.allDirsExist());
		for (String suffix : new String[] {"", "1", "2"}) {
			new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res" + suffix).delete();
		}
		OnlineResActivity activity = Robolectric.buildActivity(OnlineResActivity.class).setup().get();
		assertTrue("previews not saved", Looping.until(() -> AppPreferences.getCoverPath(app) != null, 5000));
		String[] previews = AppPreferences.getCoverPath(app).split(":");
		assertEquals(3, previews.length);
		for (String preview : previews) {
			assertNotNull(preview, BitmapFactory.decodeFile(preview));
		}
	}
}
