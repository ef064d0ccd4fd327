package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrora.R;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.data.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each setting is saved and read back; the app lock takes only a confirmed password. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static int level(SetupActivity activity, int rowId) {
		LinearLayout row = (LinearLayout) activity.findViewById(rowId);
		return ((ImageView) row.getChildAt(2)).getDrawable().getLevel();
	}

	@Test
	public void togglesAreSavedAndShownAgainOnTheNextVisit() {
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		boolean fullScreen = AppPreferences.readConfigure(app, false).fullScreen;
		assertFalse(AppPreferences.isAutoOpenLastBook(app));

		activity.findViewById(R.id.open_last_file).performClick();
		activity.findViewById(R.id.full_screen).performClick();
		activity.findViewById(R.id.animation_5).performClick();

		assertTrue(AppPreferences.isAutoOpenLastBook(app));
		assertEquals(!fullScreen, AppPreferences.readConfigure(app, false).fullScreen);
		assertEquals(4, AppPreferences.readConfigure(app, false).animateMode);

		SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals(1, level(again, R.id.open_last_file));
		assertEquals(!fullScreen ? 1 : 0, level(again, R.id.full_screen));
		assertEquals(1, level(again, R.id.animation_5));
		assertEquals(0, level(again, R.id.animation_3));
	}

	@Test
	public void hidingTheBookstoreIsSavedAndShownAgainOnTheNextVisit() {
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertTrue(AppPreferences.isVisibleAkBookstore(app));
		assertEquals(0, level(activity, R.id.vis_akbookstore));

		activity.findViewById(R.id.vis_akbookstore).performClick();

		assertEquals(1, level(activity, R.id.vis_akbookstore));
		assertFalse(AppPreferences.isVisibleAkBookstore(app));
		SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals(1, level(again, R.id.vis_akbookstore));
	}

	@Test
	public void thePasswordLockNeedsTwoEqualEntries() {
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		activity.findViewById(R.id.password_enable).performClick();
		BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();

		dialog.view.getEditBoxOne().setText("1234");
		dialog.view.getEditBoxTwo().setText("4321");
		dialog.view.getNegative().performClick();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", AppPreferences.getPassword(app));

		dialog.view.getEditBoxTwo().setText("1234");
		dialog.view.getNegative().performClick();
		assertFalse(dialog.isShowing());
		assertEquals("1234", AppPreferences.getPassword(app));
		assertEquals(1, level(activity, R.id.password_enable));

		// lifting the lock asks for the current password and refuses a wrong one
		activity.findViewById(R.id.password_enable).performClick();
		BaseDialog relieve = (BaseDialog) ShadowDialog.getLatestDialog();
		relieve.view.getEditBoxOne().setText("9999");
		relieve.view.getNegative().performClick();
		assertTrue(relieve.isShowing());
		assertEquals("1234", AppPreferences.getPassword(app));
		relieve.view.getEditBoxOne().setText("1234");
		relieve.view.getNegative().performClick();
		assertEquals("", AppPreferences.getPassword(app));
	}

	@Test
	public void theFontPickedInTheExplorerBecomesTheReadingFont() throws Exception {
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		activity.findViewById(R.id.set_font).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FontExplorer.class.getName(), pick.getComponent().getClassName());

		File font = new File(app.getCacheDir(), "kai.ttf");
		try (FileOutputStream out = new FileOutputStream(font)) {
			out.write(new byte[] {0, 1, 0, 0});
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(FontExplorer.EXTRA_FONT_PATH, font.getAbsolutePath()));
		assertEquals(font.getAbsolutePath(), AppPreferences.getTtfPath(app));
		String shown = ((TextView) activity.findViewById(R.id.set_font_name)).getText().toString();
		assertTrue(shown, shown.contains("kai"));
	}
}
