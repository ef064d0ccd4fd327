/*
 * Holds reading statistics (minutes, pages and a list of newly read books) and converts them to
 * and from JSON. parse reads "new_read_minutes", "new_read_pages" and a "new_books" string decoded
 * by Gson, while toJsonObject writes the counts only when positive and the books only when the
 * list is non-empty. addBook appends a ReaderBook keyed by the history bean's tempId unless one
 * with that id is already listed. reset sets both counts to zero and the list to an empty one.
 */
package com.fenrora.mine;

import com.fenrora.api.FormatType;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserExperience {
	public ArrayList<ReaderBook> newBooks;
	public int newReadMinutes;
	public int newReadPages;

	public static UserExperience parse(String data) {
		UserExperience userStats = new UserExperience();
		// A failure anywhere is printed and the partly filled object is still returned; fields set
		// before the failure keep their values, and optInt gives 0 for a missing key.
		try {
			JSONObject obj = new JSONObject(data);
			userStats.newReadMinutes = obj.optInt("new_read_minutes");
			userStats.newReadPages = obj.optInt("new_read_pages");
			String booksString = obj.optString("new_books");
			Type t = new TypeToken<ArrayList<ReaderBook>>() {
			}.getType();
			userStats.newBooks = new Gson().fromJson(booksString, t);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userStats;
	}

	public static String toJsonString(UserExperience data) {
		return toJsonObject(data).toString();
	}

	public static JSONObject toJsonObject(UserExperience data) {
		JSONObject postData = null;
		try {
			postData = new JSONObject();
			// Counts of zero or below are left out rather than written as 0, and parse reads a
			// missing count back as 0.
			if (data.newReadMinutes > 0) {
				postData.put("new_read_minutes", data.newReadMinutes);
			}
			if (data.newReadPages > 0) {
				postData.put("new_read_pages", data.newReadPages);
			}
			if (data.newBooks != null && data.newBooks.size() > 0) {
				JSONArray bookList = new JSONArray();
				for (int i = 0; i < data.newBooks.size(); i++) {
					bookList.put(data.newBooks.get(i).toJsonObj());
				}
				postData.put("new_books", bookList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postData;
	}

	public void reset() {
		newReadMinutes = 0;
		newReadPages = 0;
		newBooks = null;
		newBooks = new ArrayList<ReaderBook>();
	}

	public boolean addBook(ReaderHistoryBean historyBean) {
		boolean exist = false;
		if (newBooks != null) {
			for (int i = 0; i < newBooks.size(); i++) {
				// Books are matched by id against tempId, which must be non-null because equals is
				// called on it.
				if (historyBean.tempId.equals(newBooks.get(i).id)) {
					exist = true;
					break;
				}
			}
		}
		if (!exist) {
			ReaderBook book = new ReaderBook();
			book.id = historyBean.tempId;
			book.title = historyBean.getBookName();
			FormatType format = FormatDetector.getFormat(historyBean
					.getFullpath());
			// A KUAIKAN-format path is recorded with type "txt"; every other format is recorded
			// under its enum constant's name.
			if (format != FormatType.KUAIKAN) {
				book.type = format.name();
			} else {
				book.type = "txt";
			}
			// newBooks can still be null here, for example after a failed parse, so the list is
			// created on first add.
			if (newBooks == null) {
				newBooks = new ArrayList<ReaderBook>();
			}
			newBooks.add(book);
		}
		// True means the book was already listed and nothing was added; false means it was just
		// appended.
		return exist;
	}
}
