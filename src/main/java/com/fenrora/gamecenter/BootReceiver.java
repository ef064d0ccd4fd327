/*
 * Keeps the download history in step with package installs and removals: for an added or removed
 * package it looks up AppDownloadHistory by package name and, when a row exists, sets status to
 * installed or back to downloaded. Each branch opens its own writable database and closes cursor,
 * database and helper before it ends.
 */
package com.fenrora.gamecenter;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrora.data.HistoryDbHelper;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// 安装游戏广播
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			String pkgName = intent.getDataString().split(":")[1];
			// package:com.example.app --> com.example.app
			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor c = db.rawQuery(
					"SELECT * FROM AppDownloadHistory WHERE package_name =? ",
					new String[] { pkgName });
			// 如果在历史表里有记录则更新
			if (c.moveToNext()) {
				// Only the first matching row's id is reported, but the update below rewrites the
				// status of every row with this package name.
				GameDownloadService.reportDownloadAction(
						c.getInt(c.getColumnIndex("id")),
						"install");
				ContentValues values = new ContentValues();
				values.put("status",
						GameDownloadService.STATUS_INSTALLED);
				db.update("AppDownloadHistory", values, "package_name=?",
						new String[] { pkgName });
			}
			c.close();
			db.close();
			dbHelper.close();
		}

		// 卸载游戏广播
		if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
			String pkgName = intent.getDataString().split(":")[1];
			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor c = db.rawQuery(
					"SELECT * FROM AppDownloadHistory WHERE package_name =? ",
					new String[] { pkgName });
			// Removal sets the status back to downloaded and sends no report.
			if (c.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("status",
						GameDownloadService.STATUS_DOWNLOADED);
				db.update("AppDownloadHistory", values, "package_name=?",
						new String[] { pkgName });
			}
			c.close();
			db.close();
			dbHelper.close();
		}

	}

}
