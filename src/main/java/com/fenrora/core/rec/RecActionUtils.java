/*
 * Turns recommendation card actions into screen launches and downloads recommendation cards from
 * the server. loadRec sends the stored data version so the server may answer 304, which get()
 * reports as the string "nodata". Otherwise it parses the JSON cards into the adapter's
 * HomeBanner, writes the raw response to a file and the new version to preferences, then calls
 * onUpdate so the adapter redraws. loadRec does blocking network I/O and is called from a
 * background thread in TodayRecAdapter.loadBanner.
 */
package com.fenrora.core.rec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookStore;
import cn.tormedex.sdk.AkListenerBookStore;

import com.fenrora.bookclub.core.BookClubPostsDetailActivity;
import com.fenrora.core.TodayRecAdapter;
import com.fenrora.core.WebActivity;
import com.fenrora.core.util.PathHolder;
import com.fenrora.data.SharedPreferenceHelper;
import com.fenrora.gamecenter.GameDetailActivity;
import com.fenrora.reader.booknote.BookNoteSquareActivity;
import com.fenrora.synchro.ADiskPort;
import com.dravirio.util.PLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecActionUtils {

	public static void dealAction(Activity context, String action) {
		String[] spits = new String[2];
		spits[0] = action.substring(0, action.indexOf(":"));
		spits[1] = action.substring(action.indexOf(":") + 1);
		if (spits[0].equals("visit")) {
			Intent intent = new Intent(context, WebActivity.class);
			intent.putExtra("web_url", spits[1]);
			intent.putExtra("web_title", "网页");
			context.startActivity(intent);
		} else if (spits[0].equals("notes-square")) {
			Intent intent = new Intent(context, BookNoteSquareActivity.class);
			intent.putExtra("noteId", Integer.parseInt(spits[1]));
			context.startActivity(intent);
		} else if (spits[0].equals("forum")) {
			Intent intent = new Intent(context, BookClubPostsDetailActivity.class);
			intent.putExtra("noteId", Integer.parseInt(spits[1]));
			context.startActivity(intent);
		} else if (spits[0].equals("kuaikan")) {
			// The store listener reports status 0 for every book and ignores book updates.
			AkBookStore.intentBookStore(context, spits[1], new AkListenerBookStore() {

				@Override
				public int getBookStatus(String bookid) {
					return 0;
				}

				@Override
				public void onSetBook(int action, AkBookInfo bookInfo) {

				}
			});
		} else if (spits[0].equals("game")) {
			Intent intent = new Intent(context, GameDetailActivity.class);
			intent.putExtra("gameId", Integer.parseInt(spits[1]));
			context.startActivity(intent);
		}
	}

	/**
	 * The stored version is sent as data_version so the server can reply 304 when nothing changed,
	 * in which case nothing is parsed or saved.
	 */
	public static void loadRec(Context context, TodayRecAdapter banner) {
		String data = SharedPreferenceHelper.getRecUpdateTime(context);
		String url = ADiskPort.RECOMMEND;
		if (!TextUtils.isEmpty(data)) {
			url = url + "?" + "data_version=" + data;
		}
		String res = get(url);
		PLog.i("返回的推荐数据 是：" + res);
		if (!TextUtils.isEmpty(res) && !"nodata".equals(res)) {
			try {
				JSONObject toJson = new JSONObject(res);
				String data_version = toJson.optString("data_version");
				JSONArray cards = toJson.optJSONArray("cards");
				for (int i = 0; i < cards.length(); i++) {
					JSONObject obb = cards.getJSONObject(i);
					RecommendCard recommend = new RecommendCard();
					recommend.action = obb.optString("action");
					recommend.detail = obb.optString("detail");
					recommend.image = obb.optString("image");
					recommend.text = obb.optString("text");
					banner.mBanner.recslist.add(recommend);
				}
				// The tab count is at least 1 even when the response has no cards, so getCount()
				// never reports zero after a successful load.
				banner.mBanner.tabcount = cards.length();
				if (banner.mBanner.tabcount < 1) {
					banner.mBanner.tabcount = 1;
				}
				File file = new File(PathHolder.SYS + ".recsv3");
				OutputStream os = new FileOutputStream(file);
				try {
					os.write(res.getBytes());
				} finally {
					os.close();
				}
				// The version is saved only after the file write succeeds; a JSON or I/O error
				// skips both the save and onUpdate.
				SharedPreferenceHelper.saveRecUpdateTime(context, data_version);
				banner.onUpdate();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns "nodata" for HTTP 304, the UTF-8 body for 200, and an empty string for any other
	 * status or when an IOException occurs before reading. The request carries the account token
	 * in the Authorization header.
	 */
	public static final String get(String addr) {
		String ret = "";
		try {
			URL url = new URL(addr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", "token " + ADiskPort.getToken());
			conn.setRequestProperty("Charset", "UTF-8");
			InputStream is = null;
			int errorCode = conn.getResponseCode();
			PLog.i("conn", "=================================>errorCode:" + errorCode);
			if (errorCode == 304) {
				ret = "nodata";
			} else {
				if (errorCode == 200) {
					is = conn.getInputStream();
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (is != null) {
					int letter;
					// Reads one byte at a time until end of stream, buffering the whole body in
					// memory before decoding.
					while ((letter = is.read()) != -1) {
						baos.write(letter);
					}
				}
				if (is != null) {
					is.close();
				}
				baos.close();
				ret = new String(baos.toByteArray(), "UTF-8");
				PLog.i("conn", "get=====================================>" + ret);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

}
