package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.client.UpgradService;
import com.fenrora.core.util.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About shows the version, its notes, checks the server for an update and downloads a newer one. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void showsTheVersionAndAsksTheServerForAnUpdate() throws Exception {
		StandIns.servers();
		About about = Robolectric.buildActivity(About.class).setup().get();

		String version = AppInfo.getVersionName(about);
		TextView versionText = (TextView) about.findViewById(R.string.version).findViewById(R.id.about_text);
		assertEquals(version, versionText.getText().toString());

		about.findViewById(R.string.version).performClick();
		Dialog notes = ShadowDialog.getLatestDialog();
		WebView web = (WebView) notes.findViewById(R.id.webview);
		assertEquals("file:///android_asset/update.html", shadowOf(web).getLastLoadedUrl());

		about.findViewById(R.string.checkupdate).performClick();
		assertTrue(Looping.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		// the stand-in server's latest release is this version
		assertEquals("没有发现新的版本", ShadowToast.getTextOfLatestToast());

		com.fenrora.stub.ProgramServer.publishRelease("4.1.0", false);
		try {
			about.findViewById(R.string.checkupdate).performClick();
			assertTrue(Looping.until(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog, 10000));
			BaseDialog offer = (BaseDialog) ShadowDialog.getLatestDialog();
			assertEquals("下载更新", offer.view.getNeutral().getText().toString());
			offer.view.getNeutral().performClick();
			Intent download = shadowOf(about.getApplication()).getNextStartedService();
			assertEquals(UpgradService.class.getName(), download.getComponent().getClassName());
			assertTrue(download.getStringExtra("avrec").startsWith("http"));
		} finally {
			com.fenrora.stub.ProgramServer.publishRelease("4.0.0", false);
		}
	}
}
