package com.fenrora.adisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.core.IEventsController;
import com.fenrora.core.ADiskService;
import com.fenrora.core.util.AppPaths;
import com.fenrora.synchro.SyncHolder;
import com.fenrora.synchro.SynchroApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ADiskActivityTest {

	/** Puts a book on the session user's cloud disk (test set-up, a multipart POST as the upload screen sends). */
	static void upload(String name, String text) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SynchroApi.apanUserUrl + SynchroApi.currentUserId + "/files/upload").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Authorization", "token " + SynchroApi.accessToken);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
		DataOutputStream out = new DataOutputStream(c.getOutputStream());
		out.write(("--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + text + "\r\n--xyz--\r\n").getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		in.close();
		assertEquals(200, c.getResponseCode());
	}

	static JSONArray files() throws Exception {
		return new JSONObject(HttpUtils2.getText(SynchroApi.apanUserUrl + SynchroApi.currentUserId + "/files/all")).getJSONArray("file_list");
	}

	static void longPress(ADiskActivity disk, SyncHolder holder, String entry) {
		int position = disk.getSyncList(false).indexOf(holder);
		ADiskActivity.adapters[1].onItemLongClick(null, null, position + 1, position + 1);
		Net.chooseInDialog(entry);
	}

	static EditText firstEdit(View v) {
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	@Test
	public void cloudFilesDownloadRenamePublicDeleteAndAFriendsBooks() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		LoginActivityTest.signUp();
		User friend = SynchroApi.currentUser;
		upload("friend-book.txt", "a book my friend shares");
		HttpUtils2.postBytesLogged(SynchroApi.changeFileAttributesUrl.replace("{user_id}", "" + friend.id),
				new JSONObject().put("file_id", files().getJSONObject(0).getInt("id")).put("is_public", true).toString().getBytes("UTF-8"));
		LoginActivityTest.signUp();
		upload("my-book.txt", "my own book on the cloud disk");

		StandIns.services(app);
		final ADiskActivity disk = Net.source("书友网盘");
		// the cloud tab refreshes as it opens: each file once
		Net.until(() -> disk.getSyncList(false).size() > 0);
		Net.settle();
		assertEquals(1, disk.getSyncList(false).size());
		final SyncHolder book = disk.getSyncList(false).get(0);
		assertEquals("my-book.txt", book.getFilename());

		// a share shows its link
		longPress(disk, book, "分享");
		Net.until(() -> !disk.requestDialog.isShowing());
		ShadowAlertDialog share = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("其他", share.getItems()[1]);
		share.clickOnItem(1);
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/s/"));

		longPress(disk, book, "下载图书");
		Net.until(() -> book.isDownloaded());

		longPress(disk, book, "重命名");
		firstEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("renamed.txt");
		Net.chooseInDialog("确定");
		Net.until(() -> "renamed.txt".equals(files().getJSONObject(0).getString("name")));

		longPress(disk, book, "标记为公开");
		Net.until(() -> files().getJSONObject(0).getBoolean("is_public"));

		longPress(disk, book, "删除");
		Net.until(() -> files().length() == 0);

		final ADiskActivity friendDisk = Robolectric.buildActivity(ADiskActivity.class,
				new Intent(app, ADiskActivity.class).putExtra("avrec", friend)).setup().get();
		Net.until(() -> friendDisk.friendsFragment != null && friendDisk.friendsFragment.syncHolders.size() > 0);
		assertEquals("friend-book.txt", friendDisk.friendsFragment.syncHolders.get(0).getFilename());
	}

	static SyncHolder named(ADiskActivity disk, String name) {
		for (SyncHolder h : disk.getSyncList(false)) {
			if (name.equals(h.getFilename())) return h;
		}
		return null;
	}

	/** A second delete covers only its own book: the book deleted before is neither sent again nor reported. */
	@Test
	public void aSecondDeleteReportsOnlyItsOwnBook() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		LoginActivityTest.signUp();
		upload("first-book.txt", "the first book");
		upload("second-book.txt", "the second book");

		StandIns.services(app);
		final ADiskActivity disk = Net.source("书友网盘");
		Net.until(() -> disk.getSyncList(false).size() == 2);
		Net.settle();
		longPress(disk, named(disk, "first-book.txt"), "删除");
		Net.until(() -> files().length() == 1 && named(disk, "first-book.txt") == null);
		Net.settle();

		longPress(disk, named(disk, "second-book.txt"), "删除");
		Net.until(() -> files().length() == 0);
		Net.settle();
		String results = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sync_data_trans_finish_hint)).getText().toString();
		assertTrue(results, results.contains("second-book.txt"));
		assertFalse(results, results.contains("first-book.txt"));
	}

	static IEventsController startDiskService() {
		return IEventsController.Stub.asInterface(Robolectric.buildService(ADiskService.class).create().get().onBind(null));
	}

	/** The last downloaded book, taken off the list but kept as a file, stays off it after a restart. */
	@Test
	public void aRemovedLastDownloadStaysRemovedAfterARestart() throws Exception {
		File book = new File(AppPaths.SYNCHRO_DIR, "sync_7.txt");
		book.getParentFile().mkdirs();
		new File(AppPaths.SYS_DIR).mkdirs();
		java.nio.file.Files.write(book.toPath(), "a downloaded book".getBytes("UTF-8"));
		SyncHolder saved = new SyncHolder();
		saved.setId(7);
		saved.setFilepath(book.getAbsolutePath());
		ArrayList<SyncHolder> list = new ArrayList<SyncHolder>();
		list.add(saved);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(AppPaths.SYS_DIR + ".syncLocal"))) {
			out.writeObject(list);
		}

		IEventsController disk = startDiskService();
		assertEquals(1, disk.getWrappers(true).size());
		disk.updateStateWithFlag(true, 7, false);
		assertTrue(book.exists());
		assertEquals(0, startDiskService().getWrappers(true).size());
	}

	/** Logging in again from the disk screen lists each cloud book once, though an earlier visit left the list cached. */
	@Test
	public void loggingInAgainListsEachCloudBookOnce() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		String account = LoginActivityTest.signUp();
		upload("cached-book.txt", "a book the first visit caches");
		StandIns.services(app);
		final ADiskActivity first = Net.source("书友网盘");
		Net.until(() -> first.getSyncList(false).size() == 1);
		Net.settle();

		SynchroApi.clearSynchroData();
		final ADiskActivity disk = Net.source("书友网盘");
		assertTrue(Net.clickText(disk.getWindow().getDecorView(), "去登录"));
		LoginActivity login = Net.next();
		LoginActivityTest.type(login, R.id.login_account, account);
		LoginActivityTest.type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.login_button).performClick();
		Net.until(() -> login.isFinishing());
		Net.result(disk, login);
		Net.until(() -> disk.getSyncList(false).size() > 0);
		Net.settle();
		assertEquals(1, disk.getSyncList(false).size());
	}
}
