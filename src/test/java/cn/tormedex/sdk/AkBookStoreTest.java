package cn.tormedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenrora.StandIns;
import com.tormedex.pay.mapping.UtilDalreren;
import com.tormedex.service.ChapterDataHelper;
import com.tormedex.util.AppPrefs;
import com.tormedex.util.DbUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AkBookStoreTest {

	static boolean loginRefused() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tormedex")) {
			if (item.msg.startsWith("隐式登录 result: false")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startUpAddsChannelsCleansTheCacheRegistersAndTheSilentLoginIsRefused() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		UtilDalreren.getDefault(app).confMarkSetInfo("{\"pri\":{\"conf\":{\"contants_value_ex\":{\"delay_implicit\":\"0\"}}}}");
		File orphan = new File(ChapterDataHelper.booksDir(app), "4242");
		orphan.mkdirs();
		new File(orphan, "1.txt").createNewFile();

		AkBookStore.init(app, true);
		for (int i = 0; i < 100 && (DbUtils.findChannels(app).size() < 3 || orphan.exists()
				|| TextUtils.isEmpty(AppPrefs.getInstance(app).getUserId()) || !loginRefused()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertEquals(3, DbUtils.findChannels(app).size());
		assertFalse(orphan.exists());
		assertTrue(AppPrefs.getInstance(app).getUserId().startsWith("u"));
		assertTrue(loginRefused());
		assertFalse(AppPrefs.getInstance(app).getBoolean("isIcitLogin"));
	}
}
