// Stand-in for the bookstore SDK's database factory: one SQLite file holding a table per bean class.
package com.iss.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IssDBFactory {
	private static IssDBFactory instance;
	private final SQLiteOpenHelper helper;

	private IssDBFactory(Context context) {
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "iss_bookstore.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** Called by the provider when it starts: the database of that application. */
	static synchronized void init(Context context) {
		if (instance != null) {
			instance.helper.close();
		}
		instance = new IssDBFactory(context);
	}

	public static synchronized IssDBFactory getInstance() {
		return instance;
	}

	public SQLiteDatabase open() {
		return helper.getWritableDatabase();
	}
}
