package com.tormedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.text.TextUtils;

import com.fenrora.Looping;
import com.fenrora.StandIns;
import com.tormedex.pay.PayCallback;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterManagerTest {

	String heard;

	@Test
	public void aDeviceWithNoUserIdIsRegisteredAndHearsSuccess() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		StandIns.device(app);
		// a device that holds no user id yet (an earlier test may have stored one)
		AppPrefs.getInstance(app).saveUserId("", "");
		RegisterManager.getInstance().requestRegister(app, new PayCallback() {
			public void onSuccess(int status, Map map) {
				heard = "success";
			}

			public void onFail(Map map) {
				heard = "fail";
			}
		});
		Looping.until(() -> heard != null, 5000);
		assertEquals("success", heard);
		assertFalse(TextUtils.isEmpty(AppPrefs.getInstance(app).getUserId()));
	}
}
