/*
 * Holds reading-experience counters and the list of newly opened books, and converts them to and
 * from JSON with org.json and Gson. parse and toJsonObj mirror each other on the keys
 * new_read_minutes, new_read_pages and new_books. checkOrAddNewBooks grows the list, keyed by the
 * book's tempId.
 */
package com.fenrora.mine;

import com.fenrora.api.FormatType;
import com.fenrora.api.util.FormatFactory;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserExperienceBean {

	public int new_read_minutes;
	public int new_read_pages;
	public ArrayList<ReaderBook> newBooks;

	public static UserExperienceBean parse(String str) {
		UserExperienceBean bean = new UserExperienceBean();
		try {
			JSONObject json = new JSONObject(str);
			bean.new_read_minutes = json.optInt("new_read_minutes");
			// optInt yields 0 for a missing key, which matches toJsonObj leaving out counters that
			// are not positive.
			bean.new_read_pages = json.optInt("new_read_pages");

			// The array is read back as text and handed to Gson, so an absent key can leave the
			// list null. Any exception leaves a partly filled bean, which is still returned.
			String array_new_book = json.optString("new_books");
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<ReaderBook>>() {
			}.getType();
			bean.newBooks = gson.fromJson(array_new_book, type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bean;
	}

	public static String toJson(UserExperienceBean bean) {
		return toJsonObj(bean).toString();
	}

	public static JSONObject toJsonObj(UserExperienceBean bean) {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			// Example: minutes 0, pages 5 and an empty list give {"new_read_pages":5}, which parse
			// turns back into 0, 5 and no list.
			if (bean.new_read_minutes > 0)
				jo.put("new_read_minutes", bean.new_read_minutes);

			if (bean.new_read_pages > 0)
				jo.put("new_read_pages", bean.new_read_pages);

			if (bean.newBooks != null && bean.newBooks.size() > 0) {
				JSONArray ja = new JSONArray();
				for (int i = 0; i < bean.newBooks.size(); i++) {
					ja.put(bean.newBooks.get(i).toJsonObj());
				}
				jo.put("new_books", ja);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo;
	}

	public boolean checkOrAddNewBooks(ReaderHistoryBean rhb) {

		boolean oldbook = false;
		// Books match by rhb.tempId against each stored id, so tempId must be non-null whenever
		// the list is non-empty. The method returns true for a known book; otherwise it appends
		// the book and returns false.
		if (newBooks != null) {
			for (int i = 0; i < newBooks.size(); i++) {
				if (rhb.tempId.equals(newBooks.get(i).id)) {
					oldbook = true;
					break;
				}
			}
		}

		if (!oldbook) {
			ReaderBook book = new ReaderBook();
			book.id = rhb.tempId;
			book.title = rhb.getBookName();
			FormatType type = FormatFactory.type(rhb.getFullpath());
			// A KUAIKAN path is recorded as txt, and every other format is stored by its enum
			// name.
			if (type != FormatType.KUAIKAN)
				book.type = type.name();
			else
				book.type = "txt";
			if (newBooks == null)
				newBooks = new ArrayList<>();
			newBooks.add(book);
		}
		return oldbook;
	}

	public void reset() {
		new_read_minutes = 0;
		new_read_pages = 0;
		newBooks = null;
		// After reset the list is empty rather than null, so later checks start from an empty
		// record.
		newBooks = new ArrayList<>();
	}
}
