package com.qihoo.appstore.updatelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import com.fenrora.StandIns;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.stub.ProgramServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void noStatsPingOut() {
		// The hand-off pings the app store's own stats host, which is not on this machine.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
	}

	/** The app store, another app, installed with a launcher screen. */
	private void installAppStore(int versionCode) {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.qihoo.appstore";
		store.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(store);
		ComponentName main = new ComponentName("com.qihoo.appstore", "com.qihoo.appstore.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	@Test
	public void handsTheUpdateToTheAppStore() throws Exception {
		installAppStore(199801);
		UpdateAppManager.getInstance().init(7);
		assertEquals(0, UpdateAppManager.startAppStoreToUpdate(app, app.getPackageName(), true));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.qihoo.appstore", started.getComponent().getPackageName());
		assertEquals(app.getPackageName(), started.getStringExtra("pkg_name"));
		assertTrue(started.getBooleanExtra("auto_download", false));
	}

	@Test
	public void refusesWithoutChannelOrAppStore() {
		UpdateAppManager.getInstance().init(-1);
		assertEquals(-1, UpdateAppManager.startAppStoreToUpdate(app, app.getPackageName(), false));
		assertEquals("渠道号错误", ShadowToast.getTextOfLatestToast());
		UpdateAppManager.getInstance().init(7);
		assertEquals(-2, UpdateAppManager.startAppStoreToUpdate(app, app.getPackageName(), false));
	}

	@Test
	public void readsTheUpdateFromTheServer() throws Exception {
		StandIns.servers();
		ProgramServer.publishRelease("9.9.9", false);
		UpgradeBean upgrade = UpdateAppManager.getAppInfo(app);
		assertEquals("9.9.9", upgrade.versionName);
	}
}
