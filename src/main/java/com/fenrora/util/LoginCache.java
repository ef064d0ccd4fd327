package com.fenrora.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

import com.fenrora.core.util.FileStorage;

/**
 * Singleton Obj
 */
public final class LoginCache {
	private static LoginCache instance = null;
	/**
	 * Static and shared by every instance; load() adds to this table rather than replacing it.
	 */
	private static Hashtable<String, LoginEntry> entries = new Hashtable<String, LoginEntry>();
	private static final String FILE_NAME = "login.db";

	public static class LoginEntry {
		public String value = "";
		public String extra = "";
		public String key = "";
		public boolean remembered = false;
		
		public LoginEntry(String key, String value, String extra) {
			this.key = key;
			this.value = value;
			this.extra = extra;
		}
	}

	private LoginCache() {
		this.load();
	}

	public final static LoginCache getInstance() {
		if (instance == null) {
			instance = new LoginCache();
		}

		return instance;
	}

	/**
	 * Get the first login entry whose key contains the given key;
	 * if remembered is set, only a remembered entry is returned
	 * 
	 * @param key
	 * @return
	 */
	public LoginEntry findEntry(String key, boolean remembered)
	{
		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements())
		{
			String k = keys.nextElement();
			// This is a substring match, not an equality test: an empty key matches every entry.
			// Hashtable enumeration order is unspecified, so with several matches, which one is
			// found is arbitrary.
			if (k.indexOf(key) > -1)
			{
				LoginEntry entry = entries.get(k);
				// A match that is not remembered is skipped when remembered is set, and the
				// search goes on with the other matches.
				if (entry != null && (!remembered || entry.remembered)) {
					return entry;
				}
			}
		}

		return null;
	}

	public void load() {
		byte[] bytes = FileStorage.readBytes(FILE_NAME);
		if (bytes != null) {
			try {
				String content = new String(bytes, "UTF-8");
				JSONTokener jsonParser = new JSONTokener(content);
				JSONObject jsonObj = new JSONObject(jsonParser);

				// File layout: {"login": [[key, value, extra], ...]}. remembered is not stored;
				// stored entries come from addEntry, so loaded entries are marked remembered. A missing
				// "login" array or a malformed item throws inside the try, keeping only the
				// entries read before it.
				JSONArray entryArray = jsonObj.optJSONArray("login");
				int count = entryArray.length();
				for (int i = 0; i < count; i++) {
					JSONArray entry = entryArray.getJSONArray(i);
					String key = entry.getString(0);
					String value = entry.getString(1);
					String extra = entry.getString(2);

					LoginEntry logEntry = new LoginEntry(key, value, extra);
					logEntry.remembered = true;
					entries.put(key, logEntry);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean removeEntry(String key) {
		if (key == null) {
			return false;
		}

		entries.remove(key);

		return save();
	}

	public boolean addEntry(String key, String value, String extra) {
		if (key == null || value == null || extra == null) {
			return false;
		}

		LoginEntry entry = new LoginEntry(key, value, extra);
		entry.remembered = true;
		entries.put(key, entry);
		
		return save();
	}

	public LoginEntry getEntry(String key) {
		return findEntry(key, true);
	}

	/**
	 * Rewrites the whole table on every call; the remembered flag is not written.
	 */
	public boolean save() {
		try {
			JSONStringer json = new JSONStringer();
			json.object();

			JSONArray entryArray = new JSONArray();
			Enumeration<String> keys = entries.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				LoginEntry entry = entries.get(key);
				if (key != null && entry != null) {
					JSONArray item = new JSONArray();
					item.put(entry.key);
					item.put(entry.value);
					item.put(entry.extra);
					entryArray.put(item);
				}
			}

			json.key("login").value(entryArray);
			json.endObject();

			FileStorage.writeBytes(FILE_NAME, json.toString().getBytes("UTF-8"));

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
