/*
 * Reads the elements of the env config written by ResManager and pushes them back into shared
 * state. The res_id attributes become the static resource IDs. The front_cover, skin, font and
 * theme elements each build a CoverConfig from their zip_path and config attributes and hand it to
 * CoverBuilder, ThemeManager or ResManager.
 */
package com.fenrora.res;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

public class ResConfigParser extends ResXmlHandler {

	public ResConfigParser(Context ctx) {
		super(ctx);
	}

	@Override
	boolean parseElement(XmlPullParser pullPaser, String tag) {
		try {
			// Per-element defaults; a missing attribute leaves the empty string in the resulting
			// CoverConfig.
			String zipPath = "";
			String config = "";

			int count = pullPaser.getAttributeCount();
			if (tag.equals("res_id")) {
				for (int i = 0; i < count; i++) {
					String attri_name = pullPaser.getAttributeName(i);
					String attri_value = pullPaser.getAttributeValue(i);
					// Every res_id attribute, known or not, is parsed as an integer, e.g.
					// cover_id="12" sets coverId to 12. A non-numeric value throws, so the element
					// returns false after earlier attributes were already stored.
					int res_id = Integer.parseInt(attri_value);
					if (attri_name.equals("cover_id")) {
						ResManager.coverId = res_id;
					} else if (attri_name.equals("skin_id")) {
						ResManager.skinId = res_id;
					} else if (attri_name.equals("font_id")) {
						ResManager.fontId = res_id;
					} else if (attri_name.equals("theme_id")) {
						ResManager.themeId = res_id;
					}
				}
			} else if (tag.equals("front_cover")) {
				for (int i = 0; i < count; i++) {
					String attri_name = pullPaser.getAttributeName(i);
					String attri_value = pullPaser.getAttributeValue(i);
					if (attri_name.equals("zip_path")) {
						zipPath = attri_value;
					} else if (attri_name.equals("config")) {
						config = attri_value;
					}
				}
				CoverBuilder
						.setConfig(new CoverConfig(zipPath, config));
			} else if (tag.equals("skin")) {
				for (int i = 0; i < count; i++) {
					String attri_name = pullPaser.getAttributeName(i);
					String attri_value = pullPaser.getAttributeValue(i);
					if (attri_name.equals("zip_path")) {
						zipPath = attri_value;
					} else if (attri_name.equals("config")) {
						config = attri_value;
					}
				}
				ThemeManager.setSkinConfig(new CoverConfig(zipPath, config));
			} else if (tag.equals("font")) {
				for (int i = 0; i < count; i++) {
					String attri_name = pullPaser.getAttributeName(i);
					String attri_value = pullPaser.getAttributeValue(i);
					if (attri_name.equals("zip_path")) {
						zipPath = attri_value;
					} else if (attri_name.equals("config")) {
						config = attri_value;
					}
				}
				ResManager.fontConfig = new CoverConfig(zipPath, config);
			} else if (tag.equals("theme")) {
				for (int i = 0; i < count; i++) {
					String attri_name = pullPaser.getAttributeName(i);
					String attri_value = pullPaser.getAttributeValue(i);
					if (attri_name.equals("zip_path")) {
						zipPath = attri_value;
					} else if (attri_name.equals("config")) {
						config = attri_value;
					}
				}
				ResManager.themeConfig = new CoverConfig(zipPath, config);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
