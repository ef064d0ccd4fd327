package com.fenrora.adisk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
}
