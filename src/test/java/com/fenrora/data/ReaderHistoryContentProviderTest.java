package com.fenrora.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderHistoryContentProviderTest {

	/** Job 27: the provider's own URI reaches the history table; another path answers nothing. */
	@Test
	public void answersQueryOnItsUri() {
		ReaderHistoryContentProvider p = Robolectric.setupContentProvider(ReaderHistoryContentProvider.class,
				ReaderHistoryContentProvider.AUTHORITY);
		ContentValues v = new ContentValues();
		v.put("path", "/books/a.txt");
		v.put("book_name", "a");
		p.insert(ReaderHistoryContentProvider.CONTENT_URI_GET_ALL, v);
		Cursor c = p.query(ReaderHistoryContentProvider.CONTENT_URI_GET_ALL, new String[] {"book_name"}, "path=?",
				new String[] {"/books/a.txt"}, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("a", c.getString(0));
		assertEquals(ReaderHistoryContentProvider.MIME_TYPE_DIR, p.getType(ReaderHistoryContentProvider.CONTENT_URI_GET_ALL));
		assertNull(p.query(Uri.parse("content://com.fenrora/other"), null, null, null, null));
	}
}
