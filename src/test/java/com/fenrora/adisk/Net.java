package com.fenrora.adisk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.library.BookSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Test helper: runs the main looper until the program's server calls have answered. */
public final class Net {
	private Net() {}

	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for the server");
	}

	/** Lets pending calls come back for a short while. */
	public static void settle() throws Exception {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** Clicks the first view under root that shows text; false when there is none. */
	public static boolean clickText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.getVisibility() == View.VISIBLE) {
			return root.performClick();
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (clickText(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Clicks the entry text of the dialog shown last. */
	public static void chooseInDialog(String text) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !clickText(d.getWindow().getDecorView(), text)) {
			throw new AssertionError("no dialog entry " + text);
		}
	}

	/** Starts the screen an Intent names as the system does: through the package manager, so only a declared one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			throw new AssertionError("no declared screen for " + intent);
		}
		return (T) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
	}

	/** Starts the screen the program asked for last. */
	public static <T extends Activity> T next() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		return start(shadowOf(app).getNextStartedActivity());
	}

	/** From the launcher Intent through Splash to the main screen, then a tap on the discover tab's entry name. */
	public static <T extends Activity> T source(String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIns.device(app);
		// entries the server adds show from the next start on
		for (int launch = 0; launch < 2; launch++) {
			start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			GridView grid = ((Activity) next()).findViewById(R.id.store_grid);
			settle();
			ListAdapter sources = grid.getAdapter();
			for (int i = 0; i < sources.getCount(); i++) {
				if (sources.isEnabled(i) && name.equals(((BookSource) sources.getItem(i)).getName())) {
					grid.performItemClick(null, i, i);
					return next();
				}
			}
		}
		throw new AssertionError("no entry " + name);
	}

	/** Lays the window out at the start command's 480x800 and draws it, as a frame would. */
	public static void lay(Activity a) {
		View root = a.getWindow().getDecorView();
		for (int i = 0; i < 2; i++) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		}
	}

	/** Lets animations end, lays the window out and tells whether a text's colour stands apart from its background, drawn at its top-left corner. */
	public static boolean readable(Activity a, TextView text) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		lay(a);
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		a.getWindow().getDecorView().draw(new Canvas(frame));
		int[] at = new int[2];
		text.getLocationInWindow(at);
		return Math.abs(luma(text.getCurrentTextColor()) - luma(frame.getPixel(at[0] + 1, at[1] + 1))) > 100;
	}

	private static int luma(int c) {
		return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
	}

	/** Hands a finished screen's result back to the screen that started it, as the system does. */
	public static void result(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}
}
