package com.fenrora.reader.booknote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.reader.booknote.bean.BookNote;
import com.fenrora.synchro.SynchroApi;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Offline: a note written without network is kept locally and shows under my notes and in its book's list. */
@RunWith(RobolectricTestRunner.class)
public class MyBookNoteActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIns.servers();
		LoginActivityTest.signUp();
	}

	private Intent saveIntent() {
		// the Intent the reader's selection bar sends
		Intent save = new Intent(app, SaveBookNoteActivity.class);
		save.putExtra("book_type", "local");
		save.putExtra("reference", "The harbour was quiet in the morning.");
		save.putExtra("book_name", "sea.epub");
		save.putExtra("book_id", "0123456789abcdef0123456789abcdef");
		save.putExtra("is_need_upload", 1);
		return save;
	}

	@Test
	public void savingWithoutASessionAsksToLogInAndStoresNothing() throws Exception {
		SynchroApi.clearSynchroData();
		SaveBookNoteActivity writer = Robolectric.buildActivity(SaveBookNoteActivity.class, saveIntent()).setup().get();
		((EditText) writer.findViewById(R.id.booknote_text)).setText("A calm start.");
		writer.findViewById(R.id.title_bar_text_expand_three).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, BookNoteDao.queryNotes(app, BookNoteDao.MODE_ALL, null).size());
	}

	@Test
	public void offlineNoteIsListedUnderMyNotesAndInItsBook() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		SaveBookNoteActivity writer = Robolectric.buildActivity(SaveBookNoteActivity.class, saveIntent()).setup().get();
		((EditText) writer.findViewById(R.id.booknote_text)).setText("A calm start.");
		writer.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(writer::isFinishing);

		ArrayList<BookNote> stored = BookNoteDao.queryNotes(app, BookNoteDao.MODE_ALL, null);
		assertEquals(1, stored.size());
		assertEquals("md5:0123456789abcdef0123456789abcdef", stored.get(0).bookId);
		assertEquals(1, stored.get(0).isNeedUpload);

		Intent mine = new Intent(app, MyBookNoteActivity.class);
		mine.putExtra("all_posts_activity_title", "My notes");
		MyBookNoteActivity books = Robolectric.buildActivity(MyBookNoteActivity.class, mine).setup().get();
		ListView list = (ListView) books.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(BookNoteDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Local", detail.getStringExtra("mType"));
		assertEquals(1, detail.getIntExtra("count", 0));

		BookNoteDetailActivity notes = Robolectric.buildActivity(BookNoteDetailActivity.class, detail).setup().get();
		Net.settle();
		assertEquals(1, notes.notes.size());
		assertEquals("A calm start.", notes.notes.get(0).content);
		assertTrue(notes.notes.get(0).reference.startsWith("The harbour"));
	}

	@Test
	public void offlineNoteDeletedFromItsBookLowersTheCount() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		SaveBookNoteActivity writer = Robolectric.buildActivity(SaveBookNoteActivity.class, saveIntent()).setup().get();
		writer.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(writer::isFinishing);

		Intent mine = new Intent(app, MyBookNoteActivity.class);
		mine.putExtra("all_posts_activity_title", "My notes");
		MyBookNoteActivity books = Robolectric.buildActivity(MyBookNoteActivity.class, mine).setup().get();
		((ListView) books.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		BookNoteDetailActivity notes = Robolectric.buildActivity(BookNoteDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Net.settle();
		assertEquals("共1条笔记", notes.noteCountView.getText().toString());
		ListView list = (ListView) notes.findViewById(R.id.pullrefresh_listview);
		int first = ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount();
		list.getAdapter().getView(first, null, list).findViewById(R.id.iv_delete).performClick();
		((BaseDialog) ShadowDialog.getLatestDialog()).view.getNegative().performClick();
		Net.settle();
		assertEquals(0, BookNoteDao.queryNotes(app, BookNoteDao.MODE_ALL, null).size());
		assertEquals("共0条笔记", notes.noteCountView.getText().toString());
	}
}
