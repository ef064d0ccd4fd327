package com.fenrora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test run): starts the program under Robolectric from the
 * manifest's launcher Intent, through AnyviewApp and Splash, with the stand-in servers of stubs/
 * running, follows each screen the program opens and saves a PNG of it under target/screens/.
 * Run: mvn test -Dtest=Start [-Dbook=/path/to/book]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		StandIns.device(app);
		StandIns.services(app);
		if (System.getProperty("umeng.newxp.adlist") == null) {
			// The ad list the exchange-ads stand-in (stubs/com/umeng/newxp) reads on this machine.
			File adList = new File("target/adlist.txt");
			Files.write(adList.toPath(), "DOWNLOAD 象棋大师\nOPEN 天气预报\nBROWSE 旅行攻略\n".getBytes(StandardCharsets.UTF_8));
			System.setProperty("umeng.newxp.adlist", adList.getAbsolutePath());
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String book = System.getProperty("book");
		if (book != null && !book.isEmpty()) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(new File(book)));
		}
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		for (int n = 1; intent != null && n <= 12; n++) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
				if (info == null) {
					System.out.println("start: nothing handles " + intent);
					break;
				}
				component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
			Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			settle(app);
			File png = new File(dir, String.format("%02d-%s.png", n, type.getSimpleName()));
			save(activity, png);
			System.out.println("start: screen " + type.getName() + " -> " + png);
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	/** Lets the main looper and the program's background work run for a while. */
	static void settle(Application app) throws Exception {
		for (int i = 0; i < 40; i++) {
			StandIns.startedServices(app);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	static void save(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
