// Stand-in for the bookstore SDK's bean base: a row of the SDK database and a JSON object, by the bean's public fields.
package com.iss.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

public abstract class BaseBean implements Serializable {

	/** Fills the bean's public fields from the cursor's columns of the same names. */
	public Object cursorToBean(Cursor cursor) {
		for (Field f : getClass().getFields()) {
			int col = cursor.getColumnIndex(f.getName());
			if (col < 0 || Modifier.isStatic(f.getModifiers()) || cursor.isNull(col)) {
				continue;
			}
			try {
				if (f.getType() == int.class) {
					f.setInt(this, cursor.getInt(col));
				} else if (f.getType() == long.class) {
					f.setLong(this, cursor.getLong(col));
				} else if (f.getType() == String.class) {
					f.set(this, cursor.getString(col));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return this;
	}

	/** The bean's set public fields (strings not null, numbers not 0) as column values. */
	public ContentValues beanToValues() {
		ContentValues values = new ContentValues();
		for (Field f : getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			try {
				Object v = f.get(this);
				if (v instanceof String) {
					values.put(f.getName(), (String) v);
				} else if (v instanceof Integer && (Integer) v != 0) {
					values.put(f.getName(), (Integer) v);
				} else if (v instanceof Long && (Long) v != 0) {
					values.put(f.getName(), (Long) v);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return values;
	}

	/** Fills the bean's public fields from the JSON keys of the same names. */
	public Object parseJSON(JSONObject json) {
		if (json == null) {
			return this;
		}
		for (Field f : getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()) || !json.has(f.getName())) {
				continue;
			}
			try {
				if (f.getType() == int.class) {
					f.setInt(this, json.optInt(f.getName()));
				} else if (f.getType() == long.class) {
					f.setLong(this, json.optLong(f.getName()));
				} else if (f.getType() == String.class) {
					f.set(this, json.optString(f.getName()));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return this;
	}

	/** The bean's public fields as JSON. */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		for (Field f : getClass().getFields()) {
			try {
				if (!Modifier.isStatic(f.getModifiers()) && f.get(this) != null) {
					json.put(f.getName(), f.get(this));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return json;
	}
}
