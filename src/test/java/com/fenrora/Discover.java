package com.fenrora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import com.fenrora.library.BookSource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the program from the launcher Intent and taps an entry of the main screen's discover tab. */
public final class Discover {
	private Discover() {}

	/** Returns the Intent the program starts for the entry of that name. */
	public static Intent open(String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIns.servers();
		StandIns.device(app);
		Robolectric.buildActivity(Splash.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		Looping.until(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(app).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.store_grid);
		ListAdapter sources = grid.getAdapter();
		for (int i = 0; i < sources.getCount() && sources.isEnabled(i); i++) {
			if (name.equals(((BookSource) sources.getItem(i)).getName())) {
				grid.performItemClick(null, i, i);
			}
		}
		return shadowOf(app).getNextStartedActivity();
	}
}
