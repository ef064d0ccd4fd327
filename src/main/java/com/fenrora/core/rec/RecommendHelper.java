/*
 * Fetches recommendation JSON over HTTP, sending the sync access token. It turns each entry into a
 * RecommendCard in the gallery adapter, writes the raw JSON to a cache file, and stores the
 * returned data version. The next request sends that version back, and the server's 304 answer
 * becomes "nodata", which leaves the adapter, cache and version untouched. openAction dispatches a
 * card's action string to the matching screen or to the bookstore.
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
import com.fenrora.core.WebActivity;
import com.fenrora.core.RecommendGalleryAdapter;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.gamecenter.GameDetailActivity;
import com.fenrora.reader.booknote.BookNoteSquareActivity;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendHelper {

	/**
	 * Returns the decoded body on HTTP 200 and "nodata" on 304. It returns an empty string for any
	 * other status, because no stream is read then, and also on any IOException.
	 */
	public static final String fetchRecommendJson(String url) {

		String responseText = "";

		try {
			URL serverURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) serverURL
					.openConnection();
			// 设置请求方式
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization",
					"token " + SynchroApi.getAccessToken());
			conn.setRequestProperty("Charset", "UTF-8");

			InputStream inStrm = null;
			// getResponseCode is what actually sends the request and waits for the status line.
			int responseCode = conn.getResponseCode();
			AppLog.logVerbose("conn", "=================================>errorCode:"
					+ responseCode);
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return "nodata";
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inStrm = conn.getInputStream();
			}

			ByteArrayOutputStream outStrm = new ByteArrayOutputStream();
			try {
				if (inStrm != null) {
					int i = 0;
					// Bytes are collected first and decoded only once the body is complete, so a
					// multi-byte UTF-8 character is never split across reads.
					while ((i = inStrm.read()) != -1) {
						outStrm.write(i);
					}
				}
			} finally {
				if (inStrm != null)
					inStrm.close();
				conn.disconnect();
			}
			outStrm.close();

			responseText = new String(outStrm.toByteArray(), "UTF-8");
			AppLog.logVerbose("conn", "get=====================================>" + responseText);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseText;
	}

	/**
	 * action must contain ':'. Without one, indexOf gives -1 and substring throws. Only the first
	 * colon splits, so a URL after "visit:" keeps its own colons. For example, "game:12" opens
	 * GameDetailActivity with gameId 12. Unknown prefixes do nothing.
	 */
	public static void openAction(Activity activity, String action) {
		String[] actions = new String[2];
		actions[0] = action.substring(0, action.indexOf(":"));
		actions[1] = action.substring(action.indexOf(":") + 1);

		if (actions[0].equals("visit")) {
			Intent intent = new Intent(activity,
					WebActivity.class);
			intent.putExtra("web_url", actions[1]);
			intent.putExtra("web_title", "网页");
			activity.startActivity(intent);
		} else if (actions[0].equals("notes-square")) {
			Intent intent = new Intent(activity, BookNoteSquareActivity.class);
			// The value must be a decimal integer; otherwise parseInt throws
			// NumberFormatException, which this method does not catch.
			intent.putExtra("noteId", Integer.parseInt(actions[1]));
			activity.startActivity(intent);
		} else if (actions[0].equals("forum")) {
			Intent intent = new Intent(activity, BookClubPostsDetailActivity.class);
			intent.putExtra("noteId", Integer.parseInt(actions[1]));
			activity.startActivity(intent);
		} else if (actions[0].equals("kuaikan")) {
			// Hands the value to the bookstore SDK with a listener that ignores book updates and
			// reports status 0 for every book id.
			AkBookStore.intentBookStore(activity, actions[1], new AkListenerBookStore() {
				
				@Override
				public void onSetBook(int op, AkBookInfo book) {
					
				}
				
				@Override
				public int getBookStatus(String bookid) {
					return 0;
				}
			});
		} else if (actions[0].equals("game")) {
			Intent intent = new Intent(activity, GameDetailActivity.class);
			intent.putExtra("gameId", Integer.parseInt(actions[1]));
			activity.startActivity(intent);
		}

	}
	
	/**
	 * Cards from the response are appended to adapter.banner.recslist, not swapped in, and the
	 * adapter is told to refresh only when new data arrived.
	 */
	public static void loadRecommendations(Context context, RecommendGalleryAdapter adapter) {
		try {
			String version = AppPreferences.getDataVersion(context);
			String recommendUrl = SynchroApi.recommendUrl;
			// The version parameter is added only when one has been stored before, so a first run
			// always asks for the full data.
			if (!TextUtils.isEmpty(version))
				recommendUrl += "?data_version=" + version;
			String recStr = fetchRecommendJson(recommendUrl);
			AppLog.logVerbose("返回的推荐数据 是：" + recStr);
			// An empty string means the fetch failed or the status was not 200; "nodata" means the
			// server has nothing newer.
			if (!TextUtils.isEmpty(recStr) && !"nodata".equals(recStr)) {
				JSONObject recObject = new JSONObject(recStr);

				String new_version = recObject.optString("data_version");
				JSONArray newRecArray = recObject.optJSONArray("cards");

				RecommendCard newCard = null;
				for (int i = 0; i < newRecArray.length(); i++) {
					JSONObject entryObj = newRecArray.getJSONObject(i);
					newCard = new RecommendCard();
					newCard.action = entryObj.optString("action");
					newCard.detail = entryObj.optString("detail");
					newCard.image = entryObj.optString("image");
					newCard.text = entryObj.optString("text");
					adapter.banner.recslist.add(newCard);
				}
				// tabcount reflects only this response's card count, with a floor of 1. For
				// example, a response with 0 cards gives tabcount 1, and one with 4 cards gives 4.
				adapter.banner.tabcount = newRecArray.length();
				if (adapter.banner.tabcount < 1)
					adapter.banner.tabcount = 1;

				File file = new File(AppPaths.SYS_DIR + ".recsv3");
				FileOutputStream outputStream = new FileOutputStream(file);
				try {
					// getBytes uses the platform default charset, not the UTF-8 used when decoding
					// the response.
					outputStream.write(recStr.getBytes());
				} finally {
					outputStream.close();
				}

				// This line runs only after the cache write succeeds. If the write throws, the
				// stored version stays old and the next call fetches everything again.
				AppPreferences.setDataVersion(context, new_version);
				adapter.onUpdate();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
