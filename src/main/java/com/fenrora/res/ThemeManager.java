/*
 * Keeps the app's look in static fields. initColors fills the background, line, text and card
 * colors from a day or night palette chosen by nightMode, then loadThemeColors sets primaryColor
 * and secondaryColor from the saved theme or from resource colors. The set, apply and skin helpers
 * copy these fields onto views, so they show stale colors until initColors runs again after
 * nightMode changes. initTheme calls initColors once per process through the initialized flag and
 * records the saved theme as currentTheme. It also builds state-list drawables and serves skin
 * drawables from a cache that ResManager fills on demand.
 */
package com.fenrora.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.bean.NewTheme;
import com.dravirio.log.AppLog;
import com.fenrora.util.TextFiles;
import com.fenrora.data.AppPreferences;
import com.tormedex.util.AssetUtils;

import java.io.IOException;
import java.io.InputStream;

public class ThemeManager {
    public static int accentBlueColor;
    public static int accentColor;
    public static int appBgColor;
	private static CoverConfig skinConfig;
    public static int cardBgColor;
    public static int cardColor;
    public static NewTheme currentTheme;
    /**
     * Filled elsewhere in the package; getDrawable asks ResManager to load the skin when a key is
     * missing.
     */
    static final SparseArray<DrawableProvider> drawableCache = new SparseArray<DrawableProvider>();
    public static int darkTextColor;
    /**
     * Set by initTheme after its first initColors call, so a later nightMode change needs a direct
     * initColors call.
     */
    public static boolean initialized = false;
    public static int lightGrayColor;
    public static int lineColor;
    public static int listPressColor;
    public static boolean nightMode = false;
    public static int paperColor;
    public static int primaryBgColor;
    public static int primaryColor;
    public static int secondaryColor;
    public static int titleTextColorRes;
    public static int grayTextColor;
    public static int bgColor;
    public static int textColorPrimary;
	
    /**
     * StateListDrawable uses the first state set that matches, so pressed comes before focused and
     * the empty set, which matches every state, goes last.
     */
    public static Drawable createStateDrawable(int normalColor, int pressColor, int normalFrameColor) {
        int[] EMPTY_STATE_SET = new int[0];
        int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};
        int[] FOCUSED_STATE_SET = new int[]{android.R.attr.state_focused};
        StateListDrawable bg = new StateListDrawable();
        ShapeDrawable shapeDrawable;
        // Colors are signed ints, so a color with alpha 0x80 or more, such as 0xFF454545, is
        // negative and takes the unframed branch like -1; only lower-alpha frame colors get the 2
        // px stroke.
        if (normalFrameColor > -1) {
            GradientDrawable normal = new GradientDrawable();
            normal.setColor(pressColor);
            normal.setStroke(2, normalFrameColor);
            bg.addState(PRESSED_STATE_SET, normal);
            normal = new GradientDrawable();
            normal.setColor(normalColor);
            normal.setStroke(2, normalFrameColor);
            bg.addState(FOCUSED_STATE_SET, normal);
            normal = new GradientDrawable();
            normal.setColor(normalColor);
            normal.setStroke(2, normalFrameColor);
            bg.addState(EMPTY_STATE_SET, normal);
        } else {
            // Each state gets its own rectangle drawable painted in a single color.
            shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(pressColor);
            bg.addState(PRESSED_STATE_SET, shapeDrawable);
            shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(normalColor);
            bg.addState(FOCUSED_STATE_SET, shapeDrawable);
            shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(normalColor);
            bg.addState(EMPTY_STATE_SET, shapeDrawable);
        }
        return bg;
    }

    static Drawable getDrawable(Context context, int key) {
        DrawableProvider result = drawableCache.get(key);
        if (result == null) {
            // On a miss ensureSkin must fill this key, because the second lookup's result is
            // dereferenced without a check.
            ResManager.ensureSkin(context);
            result = drawableCache.get(key);
        }
        return result.createDrawable(context);
    }

    public static NewTheme getTheme() {
        // Falls back lazily to a blue default theme when initTheme found no saved theme.
        if (currentTheme == null) {
            currentTheme = createDefaultTheme();
        }
        return currentTheme;
    }

    public static void initTheme(Context context) {
        if (!initialized) {
            initColors(context);
            initialized = true;
        }
        // Only a saved theme is adopted here; with none saved currentTheme stays null and getTheme
        // later supplies the default.
        if (currentTheme == null) {
            NewTheme theme = AppPreferences.getAppTheme(context);
            if (theme != null) {
                primaryColor = Color.parseColor(theme.colorA);
                secondaryColor = Color.parseColor(theme.colorB);
                currentTheme = theme;
            }
        }
    }

    public static void applyItemBackground(Context context, View v) {
        // Night uses night_selector here, while the one-argument overload and applyListSelector
        // use selector_night.
        v.setBackgroundResource(nightMode ? R.drawable.night_selector : R.drawable.selector_white_press);
    }

    public static void applyRadioButtonColor(Context context, RadioButton v) {
        // titleTextColorRes is a color-state-list resource id set by initColors, which must have
        // run first.
        v.setTextColor(context.getResources().getColorStateList(titleTextColorRes));
    }

	public static void applyDrawableFilter(Drawable drawable) {
        if(nightMode) {
            // Multiplying by Color.GRAY (136 of 255 per channel) darkens each channel to about
            // 53%; clearing restores the drawable's own colors.
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            drawable.clearColorFilter();
        }
	}

    public static void applyItemBackground(View view) {
        if(nightMode) {
            view.setBackgroundResource(R.drawable.selector_night);
        } else {
            view.setBackgroundResource(R.drawable.selector_white_press);
        }
    }

    public static void applyListSelector(AbsListView listView) {
        if(nightMode) {
            listView.setSelector(R.drawable.selector_night);
        } else {
            listView.setSelector(R.drawable.selector_white_press);
        }
    }

    public static void applyImageFilter(ImageView imageView) {
        if(nightMode) {
            imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            // Multiplying by white (255 per channel) leaves each pixel unchanged and replaces an
            // earlier night filter.
            imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
    }

    public static void applyDivider(ListView listView, Context context) {
        if(nightMode) {
            listView.setDivider(context.getResources().getDrawable(R.drawable.divide_line_night));
        } else {
            listView.setDivider(context.getResources().getDrawable(R.drawable.divide_line));
        }
    }

    public static void setPrimaryText(TextView textView) {
        textView.setTextColor(textColorPrimary);
    }

	static void setSkinConfig(CoverConfig skinConfig) {
        ThemeManager.skinConfig = skinConfig;
    }

    public static NewTheme createDefaultTheme() {
        NewTheme defaultTheme = new NewTheme();
        defaultTheme.colorA = "#1976D2";
        defaultTheme.colorB = "#78b1e9";
        return defaultTheme;
    }

    public static void initColors(Context context) {
        Resources resources = context.getResources();
        AppLog.logVerbose("=======================初始化了皮肤");
        // Night colors are fixed values apart from the press color, while day colors come mostly
        // from resources.
        if (nightMode) {
            primaryBgColor = Color.parseColor("#232323");
            appBgColor = Color.parseColor("#222222");
            listPressColor = resources.getColor(R.color.night_app_bg_press);
            lineColor = Color.parseColor("#454545");
            // At night cards and paper share the line gray.
            cardColor = lineColor;
            paperColor = lineColor;
            grayTextColor = Color.parseColor("#909090");
            textColorPrimary = Color.parseColor("#909090");
            darkTextColor = Color.parseColor("#5C5C5C");
            cardBgColor = Color.parseColor("#222222");
            lightGrayColor = Color.parseColor("#3C3C3C");
            bgColor = Color.parseColor("#232323");
            accentBlueColor = Color.parseColor("#3d6893");
            titleTextColorRes = R.color.bookstore_title_text_color_night;
        } else {
            lineColor = resources.getColor(R.color.line_color);
            primaryBgColor = resources.getColor(R.color.white);
            paperColor = Color.argb(255, 238, 233, 224);
            cardColor = Color.argb(255, 255, 255, 255);
            listPressColor = resources.getColor(R.color.default_list_item_press);
            appBgColor = resources.getColor(R.color.app_bg_color);
            textColorPrimary = resources.getColor(R.color.white);
            // In day mode bgColor, and below accentBlueColor, take the white of textColorPrimary.
            bgColor = textColorPrimary;
            grayTextColor = resources.getColor(R.color.gray);
            darkTextColor = resources.getColor(R.color.dark_gray_color);
            lightGrayColor = resources.getColor(R.color.light_gray);
            cardBgColor = resources.getColor(R.color.card_bg);
            accentBlueColor = bgColor;
            titleTextColorRes = R.color.bookstore_title_text_color_normal;
        }
        // Runs last, so the theme colors are refreshed on every palette change.
        loadThemeColors(context);
    }

    public static void setAlphaByPref(Context context,View view) {
        // Reads the stored preference rather than nightMode, so the two can disagree if nightMode
        // was not set from it.
        if (AppPreferences.isOpenNightMode(context)) {
            view.setAlpha(0.5f);
        }else
        {
            view.setAlpha(1f);
        }
    }

    public static void setBackgroundBgColor(View view) {
        view.setBackgroundColor(bgColor);
    }

    public static void setDarkText(TextView textView) {
        textView.setTextColor(darkTextColor);
    }

	static CoverConfig getSkinConfig() {
        return skinConfig;
    }

    public static void loadThemeColors(Context context) {
        Resources resources = context.getResources();
        NewTheme defaultTheme = AppPreferences.getAppTheme(context);
        // With no saved theme, the asset's first theme is saved for later calls, but this call
        // still takes primary and secondary from resource colors.
        if (defaultTheme == null) {
            InputStream in = null;
            try {
                in = context.getAssets().open("app_theme.txt");
                if (in != null) {
                    String json = TextFiles.readStream(in);
                    if (!TextUtils.isEmpty(json)) {
                        // get(0) relies on the asset holding at least one theme.
                        defaultTheme = (NewTheme) NewTheme.parseList(json).get(0);
                        AppPreferences.saveAppTheme(defaultTheme, context);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the stream whether or not reading succeeded.
                AssetUtils.closeQuietly(in);
            }
            primaryColor = resources.getColor(R.color.actionbar_bg_color);
            secondaryColor = resources.getColor(R.color.color_b);
        } else {
            // Color.parseColor accepts forms like "#1976D2" and throws IllegalArgumentException on
            // a malformed value.
            primaryColor = Color.parseColor(defaultTheme.colorA);
            secondaryColor = Color.parseColor(defaultTheme.colorB);
        }
    }

    public static void setGrayText(TextView textView) {
        textView.setTextColor(grayTextColor);
    }

    public static void setAppBackground(View view) {
        view.setBackgroundColor(appBgColor);
    }

    public static Drawable createPressDrawable() {
        // -1 selects the unframed branch: pressed shows listPressColor and every other state shows
        // primaryBgColor.
        return createStateDrawable(primaryBgColor, listPressColor, -1);
    }

    /**
     * The config is parsed only when a skin config is set and it reports a file. Any exception from
     * opening or parsing is dropped.
     */
    static void parseSkinConfig(Context context) {
        CoverConfig cfg = skinConfig;
        if (cfg != null && cfg.hasFile()) {
            try {
                ResManager.parseConfigStream(context, ResManager.openResEntry(cfg), ResManager.TYPE_SKIN);
            } catch (Exception e) {
            }
        }
    }

    public static void setAccentText(TextView textView) {
        if(ThemeManager.nightMode){
            // Night mode uses a fixed dark blue in place of the theme color.
            textView.setTextColor(Color.parseColor("#3d6893"));
        }else {
            textView.setTextColor(primaryColor);
        }
    }

    public static void setPublishBackground(View view) {
        view.setBackgroundResource(nightMode ? R.drawable.bookclub_detail_pulish_bg_night : R.drawable.bookclub_detail_pulish_bg);
    }

    public static int getPrimaryColor() {
        if (ThemeManager.nightMode) {
            // The night value is fixed and ignores the saved theme.
            return Color.parseColor("#25415e");
        }
        return primaryColor;
    }

    public static Drawable createBgDrawable(Context context) {
        // The context is not read; the color is taken at call time and does not follow later
        // palette changes.
        return new ColorDrawable(appBgColor);
    }

    public static void setLineBackground(View view) {
        view.setBackgroundColor(lineColor);
    }

    public static int getTextColor() {
        return textColorPrimary;
    }

    public static void setBackgroundAppBg(View view) {
        view.setBackgroundColor(appBgColor);
    }

    public static void setCardBackground(View view) {
        view.setBackgroundColor(cardBgColor);
    }

    public static void setTransparent(View view) {
        // Alpha 0 hides the view's drawing, but it keeps its layout space and still receives
        // touches.
        view.setAlpha(0f);
    }

    public static void setBackgroundBg(View view) {
        view.setBackgroundColor(bgColor);
    }

    public static void setBackgroundPrimary(View view) {
        if (nightMode) {
            view.setBackgroundColor(Color.parseColor("#25415e"));
        } else {
            view.setBackgroundColor(primaryColor);
        }
    }

    public static void applyTextColor(TextView textView) {
        textView.setTextColor(darkTextColor);
    }

    public static void applyPrimaryTextColor(TextView textView) {
        textView.setTextColor(darkTextColor);
    }

    public static void applySecondaryTextColor(TextView textView) {
        textView.setTextColor(grayTextColor);
    }

    public static void applyTitleStyle(TextView textView) {
        textView.setTextColor(darkTextColor);
    }

    public static void setHighlightText(TextView textView) {
        // Goes through getPrimaryColor, so night text gets the fixed dark blue.
        textView.setTextColor(getPrimaryColor());
    }

    public static void setTextTheme(Context context, TextView textView) {
        textView.setTextColor(darkTextColor);
        applyItemBackground(context, textView);
    }

    public static void applyBackground(View view) {
        view.setBackgroundColor(appBgColor);
    }

    public static void applyGroupBackground(View view) {
        view.setBackgroundColor(cardBgColor);
    }

    public static void applyDividerColor(View view) {
        view.setBackgroundColor(lineColor);
    }

    public static void applySelector(Context context, View view) {
        applyItemBackground(context, view);
    }

    public static void applyImageStyle(ImageView imageView) {
        applyImageFilter(imageView);
    }

    /**
     * Text gets the secondary text color, images the night filter, other views the card color.
     */
    public static void applyStyle(View view) {
        // Buttons and other TextView subclasses match this first branch, so only their text color
        // changes.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(grayTextColor);
        } else if (view instanceof ImageView) {
            applyImageFilter((ImageView) view);
        } else {
            view.setBackgroundColor(cardBgColor);
        }
    }

    public static int getListSelector() {
        return nightMode ? R.drawable.selector_night : R.drawable.selector_white_press;
    }

    public static int getNavigationBarColor() {
        // Night returns primaryBgColor, which is #232323 after initColors, and day returns opaque
        // black.
        return nightMode ? primaryBgColor : Color.BLACK;
    }

    public static void skinBarBackground(View view) {
        setBackgroundPrimary(view);
    }

    public static void skinTextView(TextView textView) {
        // Day mode uses fixed white text, not textColorPrimary.
        textView.setTextColor(nightMode ? grayTextColor : Color.WHITE);
    }

    public static void skinImageView(ImageView imageView) {
        applyImageFilter(imageView);
    }

    public static void skinContentView(View view) {
        view.setBackgroundColor(appBgColor);
    }

    /**
     * The layer over the title bar and content dims them at night and lets them show in the day.
     */
    public static void skinCoverLayer(View view) {
        view.setBackgroundColor(Color.BLACK);
        // At alpha 0 the black layer draws nothing, and at 0.3 it darkens what lies below by 30%.
        view.setAlpha(nightMode ? 0.3f : 0f);
    }
}
