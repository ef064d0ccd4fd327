package com.fenrora.reader.booknote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.synchro.SynchroApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Online: a note posted to the square is listed there, opens with its comments, and takes a comment and a like. */
@RunWith(RobolectricTestRunner.class)
public class BookNoteSquareActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIns.servers();
		LoginActivityTest.signUp();
	}

	private static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		if (a instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter h = (HeaderViewListAdapter) a;
			return a.getCount() - h.getHeadersCount() - h.getFootersCount();
		}
		return a == null ? 0 : a.getCount();
	}

	private static com.fenrora.reader.booknote.bean.NoteInSquare noteOf(BookNoteSquareActivity a) throws Exception {
		java.lang.reflect.Field f = BookNoteSquareActivity.class.getDeclaredField("noteInSquare");
		f.setAccessible(true);
		return (com.fenrora.reader.booknote.bean.NoteInSquare) f.get(a);
	}

	@Test
	public void squareListsANoteThatTakesACommentAndALike() throws Exception {
		Intent save = new Intent(app, SaveBookNoteActivity.class);
		save.putExtra("book_type", "local");
		save.putExtra("reference", "At night the lighthouse turned its slow beam.");
		save.putExtra("book_name", "sea.epub");
		save.putExtra("book_id", "fedcba9876543210fedcba9876543210");
		SaveBookNoteActivity writer = Robolectric.buildActivity(SaveBookNoteActivity.class, save).setup().get();
		((EditText) writer.findViewById(R.id.booknote_text)).setText("The beam is the book's heart.");
		writer.findViewById(R.id.rl_checkbox_switch).performClick();
		writer.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(writer::isFinishing);

		BookNoteSquareListActivity square = Robolectric.buildActivity(BookNoteSquareListActivity.class,
				new Intent(app, BookNoteSquareListActivity.class)).setup().get();
		ListView list = (ListView) square.findViewById(R.id.pullrefresh_listview);
		Net.until(() -> rows(list) >= 1);
		int first = ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount();
		View row = list.getAdapter().getView(first, null, list);
		assertEquals("The beam is the book's heart.", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		row.findViewById(R.id.ll_note_squre_container).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(BookNoteSquareActivity.class.getName(), open.getComponent().getClassName());

		BookNoteSquareActivity note = Robolectric.buildActivity(BookNoteSquareActivity.class, open).setup().get();
		Net.settle();
		String id = noteOf(note).bookNote.serviceId;
		((EditText) note.findViewById(R.id.et_comment)).setText("Lovely line.");
		note.findViewById(R.id.iv_bookmark_send).performClick();
		Net.until(() -> note.comments.size() == 1);
		note.findViewById(R.id.ll_addpoint).performClick();
		Net.until(() -> noteOf(note).likeCount == 1);

		JSONObject comments = new JSONObject(HttpUtils2.getText(SynchroApi.noteCommentsUrl.replace("{note_id}", id) + "?p=1"));
		assertEquals("Lovely line.", comments.getJSONArray("comments").getJSONObject(0).getString("content"));

		BookNoteSquareActivity again = Robolectric.buildActivity(BookNoteSquareActivity.class, open).setup().get();
		Net.until(() -> again.comments.size() == 1);
		assertTrue(again.comments.get(0).content.contains("Lovely"));
	}
}
