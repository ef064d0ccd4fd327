// Stand-in for the bookstore SDK's content provider: a table per bean class (columns = its public fields) in IssDBFactory's database.
package com.iss.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IssContentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.fenrora.iss";
	private static final Map<String, Class<?>> TABLES = new ConcurrentHashMap<>();
	private final Set<String> created = new HashSet<>();

	/** The address of the table that holds beans of the given class. */
	public static Uri buildUri(Class<?> type) {
		String table = type.getName().replace('.', '_').replace('$', '_');
		TABLES.put(table, type);
		return Uri.parse("content://" + AUTHORITY + "/" + table);
	}

	@Override
	public boolean onCreate() {
		IssDBFactory.init(getContext());
		return true;
	}

	private synchronized SQLiteDatabase db(Uri uri) {
		String table = uri.getLastPathSegment();
		SQLiteDatabase db = IssDBFactory.getInstance().open();
		if (created.add(table)) {
			Class<?> type = TABLES.get(table);
			if (type == null) {
				throw new IllegalArgumentException("unknown table " + uri);
			}
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : type.getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
				}
			}
			db.execSQL(sql.append(")").toString());
		}
		return db;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db(uri).query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db(uri).insert(uri.getLastPathSegment(), null, values);
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db(uri).delete(uri.getLastPathSegment(), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db(uri).update(uri.getLastPathSegment(), values, selection, args);
	}
}
