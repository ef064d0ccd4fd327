/*
 * Describes a reader color theme: text, background, selection and underline colors, an optional
 * background image and a text shadow. Two JSON formats use the same keys. serialize and
 * deserialize store colors as JSON integers, while getAllThemes reads the bundled theme.txt asset,
 * where colors are hexadecimal strings. getAllThemes then merges the asset list with the custom
 * theme kept in AppPreferences. equals and hashCode cover every field except none, and
 * setThemeBean copies them all into an existing instance.
 */
package com.fenrora.reader.bean;

import android.content.Context;

import com.fenrora.data.AppPreferences;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class ThemeBean {

    public static final String DEFAULT_THEME_NAME = "nomal";
    public static final String CUSTOM_THEME_NAME = "custom";
    public static final String NIGHT_THEME_NAME = "night";

    /**
     * JSON keys shared by serialize, deserialize and the theme.txt asset entries.
     */
    public static final String NAME = "name";
    public static final String TEXT_COLOR = "textColor";
    public static final String BG_COLOR = "bgColor";
    public static final String SELECT_TEXT_COLOR = "selectTextColor";
    public static final String SELECT_BG_COLOR = "selectBgColor";
    public static final String UNDERLINE_COLOR = "underlineColor";//下划线颜色
    public static final String BG_USED_IMEGE = "bgUseImage";
    public static final String BG_IMEGE = "bgImage";
    public static final String BG_IMAGE_TILED = "bgImageTiled";
    public static final String SHADOW_RADIUS = "shadowRadius";
    public static final String SHADOW_DX = "shadowDx";
    public static final String SHADOW_DY = "shadowDy";
    public static final String SHADOW_COLOR = "shadowColor";

    public String name = "new profile";
    public int textColor = 0xFF666666; // 文字颜色 
    public int bgColor = 0xFFCCCCCC; // 背景颜色
    public int selectTextColor; // 选择后的文字颜色
    public int selectBgColor; // 选择后的背景色
    public int underlineColor = 0x99666666;  //下划线颜色
    
    public boolean bgUsedImage = true; // 是否使用背景图片，当不使用时，背景为单一色
    public String bgImageName = ""; // 背景图片名称
    public boolean bgImageTiled = true; // 是否平铺背景图片，否则拉伸为屏幕大小
    public float shadowRadius = 0; // 阴影半径
    public float shadowDx = 0; //x偏移
    public float shadowDy = 0; //y偏移
    /**
     * Field initializers run in declaration order, so this starts as 0xFF666666, the textColor
     * default.
     */
    public int shadowColor = textColor; // 阴影颜色

    

    /**
     * Reads the integer-color format that serialize writes. Absent keys take the opt defaults
     * rather than the field initializers: 0, false, "", and NaN for the shadow offsets. Any
     * exception, such as from malformed text, discards the partly filled theme and returns a fresh
     * default one, so the result is never null.
     */
    public static ThemeBean deserialize(String str) {
        ThemeBean theme = null;
        try {
            theme = new ThemeBean();
            JSONTokener jsonParser = new JSONTokener(str);
            JSONObject json = new JSONObject(jsonParser);

            theme.name = json.optString(NAME);

            theme.textColor = json.optInt(TEXT_COLOR, 0xFFCCCCCC);
            theme.bgColor = json.optInt(BG_COLOR, 0xFF666666);
            theme.selectTextColor = json.optInt(SELECT_TEXT_COLOR);
            theme.selectBgColor = json.optInt(SELECT_BG_COLOR);
            theme.underlineColor = json.optInt(UNDERLINE_COLOR);
            theme.bgUsedImage = json.optBoolean(BG_USED_IMEGE);
            theme.bgImageName = json.optString(BG_IMEGE);
            theme.bgImageTiled = json.optBoolean(BG_IMAGE_TILED);
            theme.shadowRadius = json.optInt(SHADOW_RADIUS);
            theme.shadowDx = (float) json.optDouble(SHADOW_DX);
            theme.shadowDy = (float) json.optDouble(SHADOW_DY);
            theme.shadowColor = json.optInt(SHADOW_COLOR);

        } catch (Exception e) {
            theme = new ThemeBean();
        }

        return theme;
    }

    /**
     * Colors are parsed as long and then cast, so an 8-digit ARGB string like FF666666, which is
     * above the int range, becomes the negative int 0xFF666666. Every exception is printed. One
     * thrown before the list exists yields null, and one thrown inside the loop yields the themes
     * parsed so far.
     */
    public static ArrayList<ThemeBean> getAllThemes(Context context, boolean includeCustomTheme) {
        ArrayList<ThemeBean> themes = null;
        try {
            InputStream in = context.getAssets().open("theme.txt");
            byte[] buff = new byte[in.available()];
            in.read(buff);
            in.close();
            String str = new String(buff);
            JSONArray listJsons = new JSONArray(str);
            themes = new ArrayList<ThemeBean>(listJsons.length());
            
            int count=listJsons.length();
            // When includeCustomTheme is false, the asset's last entry, the custom-theme slot, is
            // skipped.
            if(!includeCustomTheme){
            	count--;
            }
            for (int i = 0; i < count; i++) {
                JSONObject json = (JSONObject) listJsons.get(i);
                ThemeBean theme = new ThemeBean();
                theme.name = json.getString(NAME);
                theme.textColor = (int) Long.parseLong(json.getString(TEXT_COLOR),16);
                theme.bgColor = (int) Long.parseLong(json.getString(BG_COLOR),16);
                theme.selectTextColor = (int) Long.parseLong(json.getString(SELECT_TEXT_COLOR),16);
                theme.selectBgColor = (int) Long.parseLong(json.getString(SELECT_BG_COLOR),16);
                theme.underlineColor = (int) Long.parseLong(json.getString(UNDERLINE_COLOR),16);
                theme.bgUsedImage = json.getBoolean(BG_USED_IMEGE);
                theme.bgImageName = json.getString(BG_IMEGE);
                theme.bgImageTiled = json.getBoolean(BG_IMAGE_TILED);
                theme.shadowRadius = json.getInt(SHADOW_RADIUS);
                theme.shadowDx = json.getInt(SHADOW_DX);
                theme.shadowDy = json.getInt(SHADOW_DY);
                theme.shadowColor = (int) Long.parseLong(json.getString(SHADOW_COLOR),16);
               
                themes.add(theme);
            }

            // A stored custom theme is added whenever one exists; when the asset's custom-theme
            // slot is included, the stored theme takes its place.
            ThemeBean customTheme = AppPreferences.getCustomTheme(context);
            if (customTheme != null) {
                // The isEmpty check keeps remove from being called with index -1.
                if (includeCustomTheme && !themes.isEmpty()) {
                    themes.remove(themes.size() - 1);
                }
                themes.add(customTheme);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return themes;
    }

    /**
     * Compares all thirteen fields. Floats go through floatToIntBits, so NaN equals NaN while 0.0
     * and -0.0 differ, which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ThemeBean other = (ThemeBean) obj;
        if (bgColor != other.bgColor)
            return false;
        if (bgImageName == null) {
            if (other.bgImageName != null)
                return false;
        } else if (!bgImageName.equals(other.bgImageName))
            return false;
        if (bgImageTiled != other.bgImageTiled)
            return false;
        if (bgUsedImage != other.bgUsedImage)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (selectBgColor != other.selectBgColor)
            return false;
        if (selectTextColor != other.selectTextColor)
            return false;
        if (shadowColor != other.shadowColor)
            return false;
        if (Float.floatToIntBits(shadowDx) != Float.floatToIntBits(other.shadowDx))
            return false;
        if (Float.floatToIntBits(shadowDy) != Float.floatToIntBits(other.shadowDy))
            return false;
        if (Float.floatToIntBits(shadowRadius) != Float.floatToIntBits(other.shadowRadius))
            return false;
        if (textColor != other.textColor)
            return false;
        if (underlineColor != other.underlineColor)
            return false;
        return true;
    }

    /**
     * Hashes exactly the fields equals compares, so equal themes get equal hashes. 1231 and 1237
     * are the values Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + bgColor;
        result = prime * result + ((bgImageName == null) ? 0 : bgImageName.hashCode());
        result = prime * result + (bgImageTiled ? 1231 : 1237);
        result = prime * result + (bgUsedImage ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + selectBgColor;
        result = prime * result + selectTextColor;
        result = prime * result + shadowColor;
        result = prime * result + Float.floatToIntBits(shadowDx);
        result = prime * result + Float.floatToIntBits(shadowDy);
        result = prime * result + Float.floatToIntBits(shadowRadius);
        result = prime * result + textColor;
        result = prime * result + underlineColor;
        return result;
    }

    /**
     * Writes colors as JSON integers, the format deserialize reads, not the hex strings of
     * theme.txt. Returns null if writing fails. JSONStringer fails on a NaN or infinite shadow
     * value, such as one deserialize set for a missing offset.
     */
    public String serialize() {
        String result = null;
        try {
            JSONStringer json = new JSONStringer();
            json.object();
            json.key(NAME).value(this.name);
            json.key(TEXT_COLOR).value(this.textColor);
            json.key(BG_COLOR).value(this.bgColor);
            json.key(SELECT_TEXT_COLOR).value(this.selectTextColor);
            json.key(SELECT_BG_COLOR).value(this.selectBgColor);
            json.key(UNDERLINE_COLOR).value(this.underlineColor);
            json.key(BG_USED_IMEGE).value(this.bgUsedImage);
            json.key(BG_IMEGE).value(this.bgImageName);
            json.key(BG_IMAGE_TILED).value(this.bgImageTiled);
            json.key(SHADOW_RADIUS).value(this.shadowRadius);
            json.key(SHADOW_DX).value(this.shadowDx);
            json.key(SHADOW_DY).value(this.shadowDy);
            json.key(SHADOW_COLOR).value(this.shadowColor);
            json.endObject();

            result = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies all thirteen fields into this instance, so every holder of this object sees the new
     * theme. theme must not be null.
     */
    public void setThemeBean(ThemeBean theme) {
    	this.name = theme.name;
        this.textColor = theme.textColor;
        this.bgColor = theme.bgColor;
        this.selectTextColor = theme.selectTextColor;
        this.selectBgColor = theme.selectBgColor;
        this.underlineColor = theme.underlineColor;
        this.bgUsedImage = theme.bgUsedImage;
        this.bgImageName = theme.bgImageName;
        this.bgImageTiled = theme.bgImageTiled;
        this.shadowRadius = theme.shadowRadius;
        this.shadowDx = theme.shadowDx;
        this.shadowDy = theme.shadowDy;
        this.shadowColor = theme.shadowColor;
    }

}
