package com.fenrora.library;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of the discover tab's book sources (assets/store.json or the server's list): a web
 * page, an activity class or a file, with its name, icon and sort weight.
 */
public class BookSource implements Serializable {
	public String type;
	public String id;
	public String name;
	public String describe;
	public String icon;
	public String url;
	public boolean isNoCardShowing;
	/** Operators the entry is limited to; null for none. */
	public ArrayList<String> carrier_restriction;
	public int weight;
	public String params;

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getUrl() {
		return url;
	}

	public String getParams() {
		return params;
	}

	public boolean isNoCardShowing() {
		return isNoCardShowing;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setCarrier_restriction(ArrayList<String> carrier_restriction) {
		this.carrier_restriction = carrier_restriction;
	}

	public void setNoCardShowing(boolean noCardShowing) {
		this.isNoCardShowing = noCardShowing;
	}
}
