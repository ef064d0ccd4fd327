package com.fenrora.api.core.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.fenrora.Looping;
import com.fenrora.StandIns;
import com.fenrora.api.core.BaseFileInfo;
import com.fenrora.library.RemoteWrapper;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	volatile boolean failed;

	@Test
	public void anUploadThatCannotReachItsServerIsReportedFailed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIns.device(app);
		IEventsController controller = (IEventsController) Robolectric.buildService(LocalService.class).create().get().onBind(null);
		controller.registerCallback(new IStateCallback.Stub() {
			public void onStarted() {
			}

			public void onSuccess(RemoteWrapper results) {
			}

			public void onCancelled() {
			}

			public void onFailure(RemoteWrapper results) {
				failed |= results.getState() == 4;
			}
		});
		File book = tmp.newFile("book.txt");
		BaseFileInfo upload = new BaseFileInfo(1, "book.txt", "http://127.0.0.1:9/upload");
		upload.setFilepath(book.getPath());
		upload.setState(1);
		controller.submitFiles(Collections.singletonList(upload));
		assertTrue("the failed upload was not reported", Looping.until(() -> failed, 5000));
	}

	@Test
	public void aDestroyedServiceLeavesNoReceiverRegistered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIns.device(app);
		Intent network = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
		Intent sdcard = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
		int networkBefore = shadowOf(app).getReceiversForIntent(network).size();
		int sdcardBefore = shadowOf(app).getReceiversForIntent(sdcard).size();
		Robolectric.buildService(LocalService.class).create().destroy();
		assertEquals(networkBefore, shadowOf(app).getReceiversForIntent(network).size());
		assertEquals(sdcardBefore, shadowOf(app).getReceiversForIntent(sdcard).size());
	}
}
