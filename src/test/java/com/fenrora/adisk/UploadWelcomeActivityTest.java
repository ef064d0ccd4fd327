package com.fenrora.adisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.synchro.SynchroApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadWelcomeActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ReaderHistoryBean book(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return new ReaderHistoryBean(f.getPath(), f.length(), 0);
	}

	@Test
	public void oneTapBackupUploadsTwoShelfBooks() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<ReaderHistoryBean> shelf = new ArrayList<ReaderHistoryBean>();
		shelf.add(book("first-book.txt", "The first book, uploaded in one tap."));
		shelf.add(book("second-book.txt", "The second book."));
		Bundle argument = new Bundle();
		argument.putParcelableArrayList("uploadfiles", shelf);
		UploadWelcomeActivity welcome = Robolectric.buildActivity(UploadWelcomeActivity.class,
				new Intent(app, UploadWelcomeActivity.class).putExtra("argument", argument)).setup().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		welcome.findViewById(R.id.enter_upload).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), next.getComponent().getClassName());
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, next).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(UploadFileService.class, service).create().handleIntent();
		Net.settle();
		String files = HttpUtils2.getText(SynchroApi.apanUserUrl + SynchroApi.currentUserId + "/files/all");
		assertTrue(files, files.contains("first-book") && files.contains("second-book"));
		// each row shows its book's progress as a bar
		Net.lay(upload);
		ListView rows = (ListView) upload.findViewById(R.id.lv_uploading);
		assertFalse(((ProgressBar) rows.getChildAt(0).findViewById(R.id.down_progress_size)).isIndeterminate());
	}
}
