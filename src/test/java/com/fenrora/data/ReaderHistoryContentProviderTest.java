package com.fenrora.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReaderHistoryContentProviderTest {

	/** The provider's own URI reaches the history table; another path answers nothing. */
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

	/** A history database of the first version, still on the device, is brought up to date when opened. */
	@Test
	public void aFirstVersionDatabaseGetsTheLaterColumnsAndTables() {
		Context app = RuntimeEnvironment.getApplication();
		File file = app.getDatabasePath(HistoryDbHelper.DB_NAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE History (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, locked INTEGER, password TEXT, offset INTEGER, "
				+ "filesize INTEGER, documentsize INTEGER, auhtor TEXT, publish TEXT, describe TEXT, encodeing INTEGER, bom INTEGER, updatetime INTEGER)");
		old.setVersion(1);
		old.close();

		ReaderHistoryContentProvider p = Robolectric.setupContentProvider(ReaderHistoryContentProvider.class,
				ReaderHistoryContentProvider.AUTHORITY);
		ContentValues v = new ContentValues();
		v.put("path", "/books/a.txt");
		v.put("book_name", "a");
		v.put("md5", "0cc175b9c0f1b6a831c399e269772661");
		p.insert(ReaderHistoryContentProvider.CONTENT_URI_GET_ALL, v);
		Cursor c = p.query(ReaderHistoryContentProvider.CONTENT_URI_GET_ALL, new String[] {"book_name"}, "path=?",
				new String[] {"/books/a.txt"}, null);
		assertEquals(1, c.getCount());
		Cursor apps = new HistoryDbHelper(app).getReadableDatabase().rawQuery("SELECT count(*) FROM AppDownloadHistory", null);
		assertEquals(1, apps.getCount());
	}
}
