/*
 * Reads attributes of a "baclground" node in a skin config. On any exception while reading them,
 * it applies the built-in theme via Res.applyinnerTheme and returns false; every other case
 * returns true.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Color;

import org.xmlpull.v1.XmlPullParser;

public class ThemeParser extends Parser {

	public ThemeParser(Context context) {
		super(context);
	}

	@Override
	boolean parseConfig(XmlPullParser parser, String nodeName) {
		if ("baclground".equals(nodeName)) {
			try {
				boolean isDefaultBg = true;
				int count = parser.getAttributeCount();
				String name, value;
				
				for (int i = 0; i < count; i++) {
					name = parser.getAttributeName(i);
					value = parser.getAttributeValue(i);
					if ("color".equals(name)) {
						// Color.parseColor throws on a malformed value, which leads to the
						// fallback below.
						new ColorRes(Color.parseColor(value));
						isDefaultBg = false;
					} else if ("src".equals(name)) {
						
					} else if ("tiled".equals(name)) {
						Boolean.parseBoolean(value);
					} else if ("text_color".equals(name)) {
					}
				}
			} catch (Exception e) {
				Res.applyinnerTheme(context);
				return false;
			}

		}
		return true;
	}

}
