package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app web page shows the page of its extras. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void opensTheGivenPageUnderTheGivenTitle() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
		intent.putExtra("web_url", "http://127.0.0.1:1/help.html");
		intent.putExtra("web_title", "帮助");
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

		assertEquals("帮助", ((TextView) activity.findViewById(R.id.title_bar_title)).getText().toString());
		WebView web = (WebView) activity.findViewById(R.id.web_view);
		assertEquals("http://127.0.0.1:1/help.html", shadowOf(web).getLastLoadedUrl());
	}
}
