/*
 * Builds a JSON report of device details, logged-in user fields and rows read from Md5DBHelper,
 * gzips a string into bytes, and copies files. getInstance keeps the stored instance only while
 * its isRunning flag is true and otherwise builds a new one, whose constructor wraps it in a
 * Thread. Failures in these paths are caught and printed or logged, not thrown.
 */
package com.fenrora.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fenrora.synchro.ADiskPort;
import com.tormedex.util.AssetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundMd5 implements Runnable {

	private static BackgroundMd5 instance;
	private boolean isRunning;
	private Thread thread;

	/**
	 * The thread is only created here; nothing in this class calls start on it.
	 */
	private BackgroundMd5() {
		isRunning = false;
		thread = null;
		thread = new Thread(this);
	}

	/**
	 * The flag starts false, so a freshly built instance also counts as not running and is
	 * replaced on the next call.
	 */
	public final static BackgroundMd5 getInstance() {
		if (instance == null || !instance.isRunning()) {
			instance = new BackgroundMd5();
		}
		return instance;
	}

	private boolean isRunning() {
		return isRunning;
	}

	/**
	 * Returns null instead of throwing if encoding or writing fails; finish runs before the bytes
	 * are read so the gzip trailer is included, and a closed ByteArrayOutputStream can still be
	 * read.
	 */
	private byte[] compress(String str) {
		byte[] compressedBytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(str.getBytes("UTF-8"));
			gos.finish();
			gos.flush();
			gos.close();
			baos.close();
			compressedBytes = baos.toByteArray();
		} catch (Exception ex) {
		} 
		return compressedBytes;
	}

	/**
	 * User fields are added only when an account is logged in. If something throws, the JSON
	 * built up to that point is still returned.
	 */
	private String buildmd5data(Context context) {
		JSONObject obj = new JSONObject();
		try {
			Md5DBHelper md5Db = new Md5DBHelper(context);
			if (ADiskPort.isLogin()) {
				obj.put("userid", ADiskPort.getUserId());
				obj.put("username", ADiskPort.getUserName());
			}
			appendOsInfo(obj, context);
			JSONArray books = new JSONArray();
			int id = 0;
			// Cursor loop: each row's id is passed back to fetch the next row, and a row without
			// an id gives -1 and ends the loop, so ids 3 and 8 followed by a row with no id add
			// two rows.
			do {
				JSONObject row = md5Db.getNextFile(id);
				id = row.optInt("id", -1);
				if (id > 0) {
					books.put(row);
				}
			} while (id > 0);
			obj.put("books", books);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	private void appendOsInfo(JSONObject obj, Context context) {
		String macid;
		String model;
		String osver;
		String platform = "0";
		try {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// Separators ':' and '-' are removed and the result upper-cased, so aa:bb:cc:dd:ee:ff
			// becomes AABBCCDDEEFF; an empty value is left as it is.
			macid = info.getMacAddress();
			if (!TextUtils.isEmpty(macid)) {
				macid = macid.replaceAll(":", "");
				macid = macid.replaceAll("-", "");
				macid = macid.toUpperCase();
			}
			model = Build.MODEL;
			osver = Build.VERSION.RELEASE;
			// If any earlier step throws, such as a null WifiManager, none of these four keys is
			// added.
			obj.put("macid", macid);
			obj.put("platform", platform);
			obj.put("model", model);
			obj.put("osver", osver);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void run() {
	}

	/**
	 * Returns quietly when the source is missing, not a regular file or unreadable, or when the
	 * target exists and rewrite is false; with rewrite true an existing target is deleted before
	 * copying.
	 */
	public static void copyfile(File fromFile, File toFile, Boolean rewrite) {

		if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
			return;
		}

		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		if (toFile.exists() && !rewrite) {
			return;
		}
		if (toFile.exists() && rewrite) {
			toFile.delete();
		}

		FileInputStream fosfrom = null;
		FileOutputStream fosto = null;
		try {
			fosfrom = new FileInputStream(fromFile);
			fosto = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
		} catch (Exception ex) {

			Log.e("readfile", ex.getMessage());
		} finally {
			// Closing here releases the streams when an exception skips the closes inside the try.
			AssetUtils.closeQuietly(fosfrom);
			AssetUtils.closeQuietly(fosto);
		}
	}
}
