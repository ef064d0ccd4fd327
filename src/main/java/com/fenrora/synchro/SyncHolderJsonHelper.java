/*
 * Converts a server JSON array of file entries into SyncHolder objects and marks each one that
 * matches, by id, a holder in the local list given to the constructor. parse(JSONArray) creates
 * one holder per element with the constructor's which value. The per-object parse fills its
 * fields, and contrast copies the local file path onto matches.
 */
package com.fenrora.synchro;

import android.text.TextUtils;

import com.fenrora.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncHolderJsonHelper {
	private static SyncHolderJsonHelper helper;

	int which;
	ArrayList<SyncHolder> holders;

	public SyncHolderJsonHelper(int which, ArrayList<SyncHolder> holders) {
		this.which = which;
		this.holders = holders;
	}

	ArrayList<SyncHolder> parse(JSONArray jsa) {
		// This local list shadows the field: it collects the new holders, while contrast reads the
		// local holders held in the field.
		ArrayList<SyncHolder> holders = new ArrayList<SyncHolder>();
		StringBuffer sb = new StringBuffer();
		for (int i = 0, l = jsa.length(); i < l; i++) {
			JSONObject object = jsa.optJSONObject(i);
			SyncHolder holder = new SyncHolder(which);
			parse(object, holder, sb);
			holders.add(holder);
		}
		return holders;
	}

	void parse(JSONObject object, SyncHolder holder, StringBuffer sb) {
		holder.setFilename(object.optString("name", ""));
		// is_public defaults to false, so an entry without it is hidden.
		holder.setHidden(!object.optBoolean("is_public", false));
		holder.setIntro(object.optString("description", ""));
		long size = object.optLong("size", 0);
		if (size > 0) {
			Utility.sizeString(sb, size);
			holder.setSize(sb.toString());
			sb.delete(0, sb.length());
		}
		holder.setFromType(object.optString("type", "channel"));
		// The id must be set before contrast runs below, because matching uses it.
		holder.setId(object.optInt("id", 0));
		holder.setDate(object.optLong("create_time", 0));
		holder.setHref(object.optString("file_url", ""));
		String origin_url = object.optString("origin_url", "");
		holder.setMd5(object.optString("md5", ""));
		if (TextUtils.isEmpty(origin_url)) {
			origin_url = object.optString("url", "");
		}
		holder.setOriginUrl(origin_url);
		holder.setThumb(object.optString("icon", ""));
		holder.setSourceType(object.optInt("source_type", 2));

		contrast(holder);
	}

	// marks the holder synchronized if a local holder has the same id
	void contrast(SyncHolder holder) {
		long id = holder.getId();
		// The first match wins; an entry without an id gets 0 and so matches any local holder
		// whose id is 0.
		for (SyncHolder h : holders) {
			if (id == h.getId()) {
				holder.setSynchronized(true);
				holder.setFilepath(h.getFilepath());
				break;
			}
		}
	}

}
