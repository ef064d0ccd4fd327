package com.fenrora.api.network;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** buildUrl puts each parameter into the query as one value. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

	@Test
	public void aValueWithSpacesAmpersandsAndChineseStaysOneParameter() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("q", "a b&c=d 书");
		params.put("page", 2);
		Uri url = Uri.parse(NetworkUtil.buildUrl("http://localhost/search", params));

		assertEquals(2, url.getQueryParameterNames().size());
		assertEquals("a b&c=d 书", url.getQueryParameter("q"));
		assertEquals("2", url.getQueryParameter("page"));
	}
}
