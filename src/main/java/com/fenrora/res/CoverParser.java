/*
 * Reads cover settings from a skin XML config, one tag per parseConfig call. A "style" tag becomes
 * a CoverInfo filled from its attributes and is kept in coverInfos. A "real_cover" tag writes the
 * real cover image path and paddings into static fields of CoverBuilder. After each tag that does
 * not fail, the accumulated list is handed to CoverBuilder, so coverInfos carries state across
 * calls on one instance.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 封面配置解析器，解析style和real_cover标签
 */
public class CoverParser extends Parser {
	
	/**
	 * Grows by one entry for each style tag that parses, and is not cleared here, so repeated
	 * passes on one instance keep earlier entries.
	 */
	ArrayList<CoverInfo> coverInfos = new ArrayList<CoverInfo>();
	
	public CoverParser(Context c) {
		super(c);
	}

	@Override
	boolean parseConfig(XmlPullParser parser, String tag) {
		boolean is = true;
		if ("style".equals(tag)) {
			
			CoverInfo ci = new CoverInfo();
			is = parseInfo(parser,ci);
			// A style whose attributes fail to parse is dropped, and parseConfig returns false.
			if(is){
				coverInfos.add(ci);
			}
		}else if("real_cover".equals(tag)) {
			// Attributes are applied in order. If one value fails to parse, earlier ones stay set,
			// later ones are skipped, and the tag still counts as success.
			try {
				int count = parser.getAttributeCount();
				for(int i = 0; i < count ; i++){
					String name = parser.getAttributeName(i);
					String value= parser.getAttributeValue(i);
					if ("src".equals(name)) {
						CoverBuilder.RealCoverPath = value;
					} else if ("padding_left".equals(name)) {
						CoverBuilder.PaddingLeft = Integer.parseInt(value);
					} else if ("padding_top".equals(name)) {
						CoverBuilder.PaddingTop = Integer.parseInt(value);
					} else if ("padding_right".equals(name)) {
						CoverBuilder.PaddingRight = Integer.parseInt(value);
					} else if ("padding_bottom".equals(name)) {
						CoverBuilder.PaddingBottom = Integer.parseInt(value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		// Runs for every tag that did not fail, including real_cover and unrelated tags, and each
		// time passes the whole list gathered so far.
		if(is){
			CoverBuilder.addCoverInfo(coverInfos);
		}
		return is;
	}
	
	/**
	 * Returns true only if every attribute parsed; unknown names are ignored. On failure, fields
	 * already written stay in ci, but the caller discards it.
	 */
	private static boolean parseInfo(XmlPullParser parser, CoverInfo ci ){
		int count = 0;
		boolean is = false;
		
		try {
			count = parser.getAttributeCount();
			for(int i = 0; i < count ; i++){
				String name = parser.getAttributeName(i);
				String value= parser.getAttributeValue(i);
				if ("id".equals(name)) {
					ci.id = Integer.parseInt(value);
	            } else if ("aligment_author".equals(name)) {
	                ci.aligmentAuthor = value;
	            } else if ("alignment_name".equals(name)) {
	                ci.aligmentName = value;
	            } else if ("color_author".equals(name)) {
	                // Color.parseColor throws IllegalArgumentException for an unrecognised colour
	                // string, and the catch below handles it.
	                ci.colorAuthor = Color.parseColor(value);
	            } else if ("color_name".equals(name)) {
	                ci.colorName = Color.parseColor(value);
	            } else if ("font_author_size".equals(name)) {
	                ci.sizeFontAuthor = getSize(value);
	            } else if ("font_name_size".equals(name)) {
	                ci.sizeFontName = getSize(value);
	            } else if ("max_columns".equals(name)) {
	                ci.maxColumns = Integer.parseInt(value);
	            } else if ("max_rows".equals(name)) {
	                ci.maxRows = Integer.parseInt(value);
	            } else if ("orientation".equals(name)) {
	                ci.orientation = value;
	            } else if ("padding_bottom".equals(name)) {
	                ci.paddingBottom = getSize(value);
	            } else if ("padding_left".equals(name)) {
	                ci.paddingLeft = getSize(value);
	            } else if ("padding_right".equals(name)) {
	                ci.paddingRight = getSize(value);
	            } else if ("padding_top".equals(name)) {
	                ci.paddingTop = getSize(value);
	            } else if ("shadow_angle_author".equals(name)) {
	                ci.angleShadowAuthor = Integer.parseInt(value);
	            } else if ("shadow_angle_name".equals(name)) {
	                ci.angleShadowName = Integer.parseInt(value);
	            } else if ("shadow_color_author".equals(name)) {
	                ci.colorShadowAuthor = Color.parseColor(value);
	            } else if ("shadow_color_name".equals(name)) {
	                ci.colorShadowName = Color.parseColor(value);
	            }else if ("shadow_width_author".equals(name)) {
	                ci.widthShadowAuthor = getSize(value);
	            }else if ("shadow_width_name".equals(name)) {
	                ci.widthShadowName =getSize(value);
	            }else if("src".equals(name)){
	            	ci.src=value;
	            }
			}
			is = true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return is;
	}

	/**
	 * Only values ending in "%" are read: "12%" gives 12, "12" gives 0, and a bare "%" makes
	 * parseInt throw, which fails the whole style.
	 */
	private static int getSize(String value) {
		int formatvalue = 0;
		if(value.endsWith("%")){
			formatvalue = Integer.parseInt(value.replace("%", ""));
		}
		return formatvalue;
	}
}
