package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.File;
import java.nio.file.Files;

import com.fenrora.synchro.SynchroApi;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The file explorer lists a folder, opens a book, and offers upload (resumed after login) and the name search. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app = RuntimeEnvironment.getApplication();

	String title(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void listsOpensAndOffersUploadAndSearchAndUploadsAfterLogin() throws Exception {
		StandIns.servers();
		String account = LoginActivityTest.signUp();
		SynchroApi.clearSynchroData();
		File dir = tmp.newFolder("shelf");
		new File(dir, "Zfolder").mkdirs();
		Files.write(new File(dir, "b-book.txt").toPath(), "text".getBytes());
		Files.write(new File(dir, "a-book.epub").toPath(), "text".getBytes());
		Files.write(new File(dir, "notes.doc").toPath(), "text".getBytes());

		Intent intent = new Intent(dir.getAbsolutePath());
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.pullrefresh_listview);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Zfolder", title(list, 0));
		assertEquals("a-book.epub", title(list, 1));
		assertEquals("b-book.txt", title(list, 2));

		shadowOf(list).performItemClick(2);
		assertEquals(TextReaderActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		FloatingActionsMenu menu = (FloatingActionsMenu) explorer.findViewById(R.id.multiple_actions);
		View search = null, upload = null;
		for (int i = 0; i < menu.getChildCount(); i++) {
			View child = menu.getChildAt(i);
			if (child instanceof com.getbase.floatingactionbutton.FloatingActionButton) {
				String t = ((com.getbase.floatingactionbutton.FloatingActionButton) child).getTitle();
				if ("搜索本地".equals(t)) search = child;
				if ("上传至A盘".equals(t)) upload = child;
			}
		}
		// expanded, the menu names its buttons on the screen
		menu.expand();
		Net.lay(explorer);
		View label = null;
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (menu.getChildAt(i) instanceof TextView && "搜索本地".contentEquals(((TextView) menu.getChildAt(i)).getText())) label = menu.getChildAt(i);
		}
		assertTrue(label != null && label.isShown() && label.getWidth() > 0);
		search.performClick();
		assertEquals(Search2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		upload.performClick();
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_checkbox).getVisibility());
		shadowOf(list).performItemClick(2);
		explorer.findViewById(R.id.title_bar_text_expand_three).performClick();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
		((TextView) login.findViewById(R.id.login_account)).setText(account);
		((TextView) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		Net.until(login::isFinishing);
		shadowOf(explorer).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue("the upload did not resume", ShadowDialog.getLatestDialog() instanceof SyncProgressDialog);
	}

	/** Files sent by one upload are not sent again when upload mode is entered anew and nothing is checked. */
	@Test
	public void aNewUploadDoesNotResendTheFilesOfTheLastOne() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		File dir = tmp.newFolder("shelf");
		Files.write(new File(dir, "b-book.txt").toPath(), "text".getBytes());
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, new Intent(dir.getAbsolutePath())).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.pullrefresh_listview);
		FloatingActionsMenu menu = (FloatingActionsMenu) explorer.findViewById(R.id.multiple_actions);
		View upload = null;
		for (int i = 0; i < menu.getChildCount(); i++) {
			View child = menu.getChildAt(i);
			if (child instanceof com.getbase.floatingactionbutton.FloatingActionButton
					&& "上传至A盘".equals(((com.getbase.floatingactionbutton.FloatingActionButton) child).getTitle())) upload = child;
		}
		upload.performClick();
		list.getAdapter().getView(0, null, list);
		shadowOf(list).performItemClick(0);
		explorer.findViewById(R.id.title_bar_text_expand_three).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SyncProgressDialog);
		ShadowDialog.getLatestDialog().dismiss();

		upload.performClick();
		explorer.findViewById(R.id.title_bar_text_expand_three).performClick();
		assertFalse("the last upload's file was sent again", ShadowDialog.getLatestDialog().isShowing());
	}

	/** A file the server could not be asked about (its session is gone) is not reported as uploaded. */
	@Test
	public void aFailedMd5SearchIsNotTakenForAnUploadedFile() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		java.net.HttpURLConnection logout = (java.net.HttpURLConnection) new java.net.URL(SynchroApi.baseUrl + "v1/account/logout").openConnection();
		logout.setRequestMethod("POST");
		logout.setRequestProperty("Authorization", "token " + SynchroApi.accessToken);
		assertEquals(204, logout.getResponseCode());
		File dir = tmp.newFolder("shelf");
		Files.write(new File(dir, "b-book.txt").toPath(), "text".getBytes());
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, new Intent(dir.getAbsolutePath())).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.pullrefresh_listview);
		FloatingActionsMenu menu = (FloatingActionsMenu) explorer.findViewById(R.id.multiple_actions);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View child = menu.getChildAt(i);
			if (child instanceof com.getbase.floatingactionbutton.FloatingActionButton
					&& "上传至A盘".equals(((com.getbase.floatingactionbutton.FloatingActionButton) child).getTitle())) child.performClick();
		}
		list.getAdapter().getView(0, null, list);
		shadowOf(list).performItemClick(0);
		explorer.findViewById(R.id.title_bar_text_expand_three).performClick();
		TextView hint = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sync_data_trans_finish_hint);
		Net.until(() -> hint.getText().length() > 0);
		assertFalse(hint.getText().toString(), hint.getText().toString().contains("上传成功"));
	}
}
