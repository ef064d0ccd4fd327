/*
 * Turns JSON into forum boards: parse builds one bean from an object holding a name and a nodes
 * array of ForumNode entries, and both parseArray overloads call parse once per element of a JSON
 * array.
 */
package com.fenrora.bookclub.core.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个论坛bean类
 * 
 *
 */
public class BookClubBean {
	public String name; 
	public ArrayList<ForumNode> items;

	
	public static BookClubBean parse(JSONObject obj){
		BookClubBean bean = new BookClubBean();
		try {
			// A missing key here or in any node throws JSONException, so the whole bean comes back
			// as null rather than partly filled.
			bean.name = obj.getString("name");
			JSONArray array = obj.getJSONArray("nodes");
			if (array != null) {
				int size = array.length();
				ArrayList<ForumNode> items = new ArrayList<ForumNode>(size);
				for(int i=0; i < size; i++){
					ForumNode node = new ForumNode();
					JSONObject item = array.getJSONObject(i);
					node.id = item.getInt("id");
					node.name = item.getString("name");
					// The JSON key description fills the describe field.
					node.describe = item.getString("description");
					node.icon = item.getString("icon");
					items.add(node);
				}
				bean.items = items;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return bean;
	}
	
	/**
	 * Malformed JSON text gives null, and a board that parse cannot read is still added to the
	 * list as a null entry.
	 */
	public static ArrayList<BookClubBean> parseArray(String json){
		try {
			JSONArray array = new JSONArray(json);
			if (array != null) {
				int size = array.length();
				ArrayList<BookClubBean> items = new ArrayList<BookClubBean>();
				for(int i=0; i < size; i++){
					BookClubBean item = parse(array.getJSONObject(i));
					items.add(item);
				}
				return items;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	/**
	 * Unlike the string overload, boards that fail to parse are left out, a null array gives null
	 * instead of an empty list, and errors from getJSONObject are thrown to the caller.
	 */
	public static ArrayList<BookClubBean> parseArray(JSONArray array) throws JSONException{
		ArrayList<BookClubBean> items = null;
		if (array != null) {
			int size = array.length();
			items = new ArrayList<BookClubBean>();
			for(int i=0; i < size; i++){
				BookClubBean item = parse(array.getJSONObject(i));
				if (item != null) {
					items.add(item);
				}
			}
		}
		return items;
	}

	@Override
	public String toString() {
		return "BookClubBean [name=" + name + ", items=" + items + "]";
	}
}
