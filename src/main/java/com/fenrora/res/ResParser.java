/*
 * Reads one XML element's attributes into the shared resource configuration. The res_id element
 * sets the selected cover, skin, font and theme IDs on Res, and the front_cover, skin, font and
 * theme elements each turn a zip_path and config pair into a ConfigValuePair. Cover and skin pairs
 * go to their builders, while font and theme pairs are stored on Res. Element names that match
 * none of these are ignored and still count as success.
 */
package com.fenrora.res;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

public class ResParser extends Parser{

	public ResParser(Context context) {
		super(context);
	}

	@Override
	boolean parseConfig(XmlPullParser parser, String name) {
				boolean isReturn = true;
		        try{
		            String path = "";
		            String config = "";
		        	String attr_name;
		        	String attr_value;
		            int count = parser.getAttributeCount();
		            int id = -1;
		            if(name.equals("res_id")){//获取封面和皮肤的ID值。
		                for(int i = 0; i < count; i++){
		                    attr_name = parser.getAttributeName(i);
		                    attr_value = parser.getAttributeValue(i);
		                    // Every attribute of res_id is parsed as an int before its name is
		                    // checked. A non-numeric value, even on an unknown attribute, throws
		                    // NumberFormatException, which ends the loop and makes the method
		                    // return false. Earlier IDs stay set and later ones are skipped.
		                    id = Integer.parseInt(attr_value);
		                    if(attr_name.equals("cover_id")){
		                        Res.CoverId = id;
		                    }else if(attr_name.equals("skin_id")){
		                    	Res.SkinId = id;
		                    }else if(attr_name.equals("font_id")){
		                    	Res.FontId = id;
		                    }else if(attr_name.equals("theme_id")){
		                    	Res.ThemeId = id;
		                    }
		                }
		            }else if(name.equals("front_cover")){//获取该dom结点封面的信息。
		                // A missing zip_path or config leaves that half of the pair as the empty
		                // string, and a repeated attribute keeps its last value.
		                for(int i = 0; i < count; i++){
		                    attr_name = parser.getAttributeName(i);
		                    attr_value = parser.getAttributeValue(i);
		                    if(attr_name.equals("zip_path")){
		                    	path = attr_value;
		                    }else if(attr_name.equals("config")){
		                    	config = attr_value;
		                    }
		                }
		                CoverBuilder.setValuePair(new ConfigValuePair(path, config));
		            }else if(name.equals("skin")){//获取该DOM节点如前，但对应的内容是皮肤的信息。
		                for(int i = 0; i < count; i++){
		                    attr_name = parser.getAttributeName(i);
		                    attr_value = parser.getAttributeValue(i);
		                    if(attr_name.equals("zip_path")){
		                    	path = attr_value;
		                    }else if(attr_name.equals("config")){
		                    	config = attr_value;
		                    }
		                }
		                SkinBuilder.setValuePair(new ConfigValuePair(path, config));
		            }else if(name.equals("font")){//获取该DOM节点如前，但对应的内容是字体的信息。
		                for(int i = 0; i < count; i++){
		                    attr_name = parser.getAttributeName(i);
		                    attr_value = parser.getAttributeValue(i);
		                    if(attr_name.equals("zip_path")){
		                    	path = attr_value;
		                    }else if(attr_name.equals("config")){
		                    	config = attr_value;
		                    }
		                }
		                Res.mFontValuePair = new ConfigValuePair(path, config);
		            }else if(name.equals("theme")){//获取该DOM节点如前，但对应的内容是主题的信息。
		                for(int i = 0; i < count; i++){
		                    attr_name = parser.getAttributeName(i);
		                    attr_value = parser.getAttributeValue(i);
		                    if(attr_name.equals("zip_path")){
		                    	path = attr_value;
		                    }else if(attr_name.equals("config")){
		                    	config = attr_value;
		                    }
		                }
		                Res.mThemeValuePair = new ConfigValuePair(path, config);
		            }
		        }catch(Exception e){
		        	isReturn = false;
		        	e.printStackTrace();
		        }
		        return isReturn;
	}

}
