package com.tormedex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.fenrora.StandIns;
import com.iss.httpclient.core.HttpRequestException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@Test
	public void signCoversTheSortedParamsButNotTheLocationOrTheOldSign() {
		Map<String, String> params = new HashMap<>();
		params.put("v", "2");
		params.put("apiVersion", "3.1");
		params.put("city", "x");
		params.put("province", "y");
		params.put("sign", "old");
		ApiClient.signParams(params);
		assertEquals(com.iss.d.b.a("apiVersion=3.1&v=2&key=SIGN_KEY_PLACEHOLDER"), params.get("sign"));
	}

	@Test
	public void anUnreachableServerFailsAsARequestErrorAndTheStoreAnswersAgainAfterwards() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		AppIdentity.setAvailableIp(app, "http://127.0.0.1:9/");
		try {
			DataRequestManager.getInstance(app).getRankTop();
			fail("no server there");
		} catch (HttpRequestException e) {
			assertEquals(0, e.getCode());
		} finally {
			AppIdentity.setAvailableIp(app, "");
		}
		assertEquals("0", DataRequestManager.getInstance(app).getRankTop().getPublicBean().getStatus());
	}
}
