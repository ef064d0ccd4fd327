/*
 * Defines the preference key strings for reader and app settings, most of them followed by a
 * matching _DEFAULT constant that gives the value to use when nothing is stored. The class holds
 * only static final fields and no logic. Nothing in the code ties a key to its default except the
 * naming pattern. Adding a setting therefore means adding both constants, with the default's type
 * (int, boolean, float or String) matching how the value is read and written.
 */
package com.fenrora.data;

/**
 * Constants only; no method or instance state, so nothing here depends on the order in which
 * callers touch it.
 */
public class SettingKeys {
    /**
     * A lookup by key uses only the string value. Changing it makes anything stored under the old
     * string unreachable, while renaming the Java constant is harmless.
     */
    public static final String LINE_SPACE_KEY = "line_space";
    public static final int LINE_SPACE_DEFAULT = 62;
    public static final String KEEP_LAST_LINE_KEY = "keep_last_line";
    public static final boolean KEEP_LAST_LINE_DEFAULT = false;
    public static final String VISIBLE_AK_BOOKSTORE_KEY = "visible_ak_bookstore";
    public static final boolean VISIBLE_AK_BOOKSTORE_DEFAULT = true;
    public static final String VISIBLE_GAME_CENTER_KEY = "visible_game_center";
    public static final boolean VISIBLE_GAME_CENTER_DEFAULT = true;
    public static final String VISIBLE_SIMILAR_WEB_KEY = "visible_similar_web";
    public static final boolean VISIBLE_SIMILAR_WEB_DEFAULT = true;
    public static final String SHOW_UNDERLINE_KEY = "show_underline";
    public static final boolean SHOW_UNDERLINE_DEFAULT = false;
    public static final String FULL_SCREEN_KEY = "full_screen";
    public static final boolean FULL_SCREEN_DEFAULT = true;
    public static final String FIT_SCREEN_KEY = "fit_screen";
    public static final boolean FIT_SCREEN_DEFAULT = false;
    public static final String USE_VOLUME_KEY_KEY = "use_volume_key";
    public static final boolean USE_VOLUME_KEY_DEFAULT = true;
    public static final String FONT_SIZE_KEY = "font_size";
    public static final int FONT_SIZE_DEFAULT = 17;
    public static final String MSG_FONT_SIZE_KEY = "msg_font_size";
    public static final int MSG_FONT_SIZE_DEFAULT = 10;

    /**
     * Int defaults such as this one must be read back as ints; reading a key with another type's
     * default would not match the stored value.
     */
    public static final String SCREEN_ORIENTATION_KEY = "screen_orientation";
    public static final int SCREEN_ORIENTATION_DEFAULT = 1;
    public static final String TTF_PATH_KEY = "ttf_path";
    public static final String TTF_PATH_DEFAULT = "";
    public static final String THEME_NAME_KEY = "theme_name";
    public static final String COVER_PACKAGE_PATH_KEY = "cover_package_path";
    public static final String COVER_PACKAGE_PATH_DEFAULT = "";
    /**
     * THEME_NAME_KEY and USE_THEME_NAME_KEY have no _DEFAULT partner of their own.
     * DEFAULT_THEME_NAME is the only theme-name default here, and its name reverses the usual
     * KEY/_DEFAULT pattern.
     */
    public static final String USE_THEME_NAME_KEY = "use_theme_name";
    public static final String DEFAULT_THEME_NAME = "nomal";
    public static final String COMPOSING_ENABLE_KEY = "composing_enable";
    public static final boolean COMPOSING_ENABLE_DEFAULT = true;
    public static final String TWO_BLANK_BEGIN_PARAGRAPH_KEY = "two_blank_begin_paragraph";
    public static final boolean TWO_BLANK_BEGIN_PARAGRAPH_DEFAULT = true;
    public static final String DELETE_BLANK_LINE_KEY = "delete_blank_line";
    public static final boolean DELETE_BLANK_LINE_DEFAULT = true;
    public static final String BLANK_LINE_BETWEEN_PARAGRAPH_KEY = "blank_line_between_paragraph";
    public static final boolean BLANK_LINE_BETWEEN_PARAGRAPH_DEFAULT = false;
    public static final String SMART_PARAGRAPH_ANALYSIS_KEY = "smart_paragraph_analysis";
    public static final boolean SMART_PARAGRAPH_ANALYSIS_DEFAULT = false;
    public static final String DELETE_BLANK_IN_LINE_KEY = "delete_blank_in_line";
    public static final boolean DELETE_BLANK_IN_LINE_DEFAULT = false;
    /**
     * These two separators are neither keys nor defaults, and have no companion constant.
     */
    public static final String KV_SEPARATOR = "=";
    public static final String PAIR_SEPARATOR = ";";
    public static final String AUTO_READ_SPEED_KEY = "auto_read_speed";
    /**
     * The only float default in the class, so this setting is stored and read as a float.
     */
    public static final float AUTO_READ_SPEED_DEFAULT = 1.5F;
    /**
     * Has no default constant, unlike its neighbours.
     */
    public static final String AUTO_READ_FIRST_USED_KEY = "auto_read_first_used";
    public static final String AUTO_OPEN_LAST_BOOK_KEY = "auto_open_last_book";
    public static final boolean AUTO_OPEN_LAST_BOOK_DEFAULT = false;
    public static final String OPEN_NIGHT_MODE_KEY = "open_night_mode";
    public static final boolean OPEN_NIGHT_MODE_DEFAULT = false;
    public static final String AUTO_DOWNLOAD_COVER_KEY = "auto_download_cover";
    public static final boolean AUTO_DOWNLOAD_COVER_DEFAULT = false;

    public static final String PASSWORD_KEY = "password";
    public static final String PASSWORD_DEFAULT = "";
    public static final String BRIGHTNESS_KEY = "brightness";
    /**
     * An int default like the others; its value is kept exactly as declared.
     */
    public static final int BRIGHTNESS_DEFAULT = -1;
    public static final String ANIMATE_MODE_KEY = "animate_mode";
    public static final int ANIMATE_MODE_DEFAULT = 2;

    /**
     * Each side has its own key, so the four paddings are stored and defaulted independently. Top
     * defaults to 10, while the other three default to 30.
     */
    public static final String LEFT_PADDING_KEY = "left_padding";
    public static final int LEFT_PADDING_DEFAULT = 30;
    public static final String TOP_PADDING_KEY = "top_padding";
    public static final int TOP_PADDING_DEFAULT = 10;
    public static final String RIGHT_PADDING_KEY = "right_padding";
    public static final int RIGHT_PADDING_DEFAULT = 30;
    public static final String BOTTOM_PADDING_KEY = "bottom_padding";
    public static final int BOTTOM_PADDING_DEFAULT = 30;
}
