/*
 * Holds the app's skin state in static fields and applies it to views. initialize fills a day or
 * night palette according to isNightMode, then init sets the theme colors color_A and color_B from
 * the stored theme or from resources. checkColor runs initialize once and then lets a stored theme
 * override those colors. The view setters only read these fields, so they must run after
 * initialization; before that, every color field is 0. getRes serves skin drawables from
 * RES_BG_CACHE and asks ResManager to load the skin on a miss.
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
import com.fenrora.data.SharedPreferenceHelper;
import com.fenrora.util.TextFiles;
import com.dravirio.util.PLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SkinBuilder {

    /**
     * Set by setValuePair and read by parseConfig, which uses it to find the zipped skin config.
     */
    private static ConfigValuePair mValuePair;
    /**
     * Keyed by resource type. getRes looks here first, calls ResManager.ensureSkin on a miss, then
     * looks again.
     */
    static final SparseArray<DrawableProvider> RES_BG_CACHE = new SparseArray<>();
    /**
     * These stay 0 until initialize runs, so a setter called earlier paints with transparent 0.
     */
    public static int mColorListItem, mLineColor, mColorDividerBright, mColorDividerDark;
    public static int mColorListItemPressed, mTitleColor;
    public static int mWhiteTitleColor, mDeepGrayColor, mAppBg, mGrayBackground, mDescribeColor,
            mTabBg, mWhiteBg, mRadioTextColor, mTransparentColor;
    /**
     * checkColor sets this and nothing here clears it, so a later change of isNightMode only takes
     * effect through a direct call to initialize.
     */
    public static boolean isSetColor = false;
    public static boolean isNightMode = false;

    public static int color_A, color_B;

    public static NewTheme currentTheme;

    /**
     * Falls back to defaultTheme but leaves color_A and color_B untouched, so they can disagree
     * with the returned theme.
     */
    public static NewTheme getTheme() {
        if (currentTheme == null) {
            currentTheme = defaultTheme();
        }
        return currentTheme;
    }

    public static NewTheme defaultTheme() {
        NewTheme theme = new NewTheme();
        theme.colorA = "#1976D2";
        theme.colorB = "#78b1e9";
        return theme;
    }

    /**
     * The first call builds the palette. After that, while no theme is held, it reads the stored
     * theme on each call; when one is found, its colors replace color_A and color_B and later
     * calls skip the lookup.
     */
    public static void checkColor(Context c) {
        if (!isSetColor) {
            initialize(c);
            isSetColor = true;
        }
        if (currentTheme == null) {
            NewTheme theme = SharedPreferenceHelper.getCurrentTheme(c);
            if (theme != null) {
                color_A = Color.parseColor(theme.colorA);
                color_B = Color.parseColor(theme.colorB);
                currentTheme = theme;
            }
        }
    }

    /**
     * isNightMode must be set before this call, because it decides which palette is loaded.
     */
    public static void initialize(Context c) {
        Resources resources = c.getResources();
        PLog.i("=======================初始化了皮肤");
        if (isNightMode) {
            mColorListItem = Color.parseColor("#232323"); // 夜间模式下下拉导航栏背景颜色
            mAppBg = Color.parseColor("#222222");      // app背景
            mColorListItemPressed = resources.getColor(R.color.night_app_bg_press); // 按下状态颜色
            mLineColor = Color.parseColor("#454545"); // 间距线颜色
            mColorDividerDark = mLineColor;           // day night 接口的间距线颜色
            mColorDividerBright = mLineColor;         // day night 接口的间距线颜色

            mTitleColor = Color.parseColor("#909090");       // 灰色文字颜色(偏深) 用在白色背景上
            mWhiteTitleColor = Color.parseColor("#909090");  // 白色文字颜色  用在彩色背景 或 黑色背景上面
            mDeepGrayColor = Color.parseColor("#5C5C5C");    // 灰色较深文字颜色
            mGrayBackground = Color.parseColor("#222222");   // 灰色背景
            mDescribeColor = Color.parseColor("#3C3C3C");    // 灰色文字颜色(偏浅)
            mWhiteBg = Color.parseColor("#232323");          // 白色背景
            mTabBg = Color.parseColor("#3d6893");       // 夜间模式下tab标题背景色
            // This is a resource id, not a color; setRadioTextColor resolves it with
            // getColorStateList.
            mRadioTextColor = R.color.bookstore_title_text_color_night; //tab text color
        } else {
            mLineColor = resources.getColor(R.color.line_color);
            mColorListItem = resources.getColor(R.color.white);
            mColorDividerBright = Color.argb(255, 238, 233, 224);
            mColorDividerDark = Color.argb(255, 255, 255, 255);
            mColorListItemPressed = resources.getColor(R.color.default_list_item_press);
            mAppBg = resources.getColor(R.color.app_bg_color);
            mWhiteTitleColor = resources.getColor(R.color.white);
            mWhiteBg = mWhiteTitleColor;
            mTitleColor = resources.getColor(R.color.gray);
            mDeepGrayColor = resources.getColor(R.color.dark_gray_color);
            mDescribeColor = resources.getColor(R.color.light_gray);
            mGrayBackground = resources.getColor(R.color.card_bg);
            mTabBg = mWhiteBg;
            mRadioTextColor = R.color.bookstore_title_text_color_normal;
        }
        init(c);
    }

    /**
     * When no theme is stored, the first entry of the asset app_theme.txt is saved to preferences,
     * but this call still uses the resource colors; the saved theme applies from the next call on.
     * Only IOException is caught, so an empty parsed list, where get(0) throws, ends the call.
     */
    public static void init(Context c) {
        Resources resources = c.getResources();
        NewTheme theme = SharedPreferenceHelper.getCurrentTheme(c);
        if (theme == null) {
            try {
                InputStream stream = c.getAssets().open("app_theme.txt");
                if (stream != null) {
                    String json = TextFiles.readStream(stream);
                    if (!TextUtils.isEmpty(json)) {
                        List list = NewTheme.parseList(json);
                        NewTheme nt = (NewTheme) list.get(0);
                        SharedPreferenceHelper.saveNewTheme(nt, c);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            color_A = resources.getColor(R.color.actionbar_bg_color);
            color_B = resources.getColor(R.color.color_b);
        } else {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as one without a leading '#'.
            color_A = Color.parseColor(theme.colorA);
            color_B = Color.parseColor(theme.colorB);
        }
    }

    static void setValuePair(ConfigValuePair value) {
        mValuePair = value;
    }

    static ConfigValuePair getValuePair() {
        return mValuePair;
    }

    /**
     * Does nothing unless a value pair is set and its zip exists. If reading or parsing fails, the
     * exception is swallowed and the current skin stays.
     */
    static void parseConfig(Context context) {
        ConfigValuePair config = mValuePair;
        if (config != null && config.isZipExists()) {
            try {
                InputStream in = ResManager.openZipEntry(config.zipPath, config.getConfigName());
                ResManager.parseConfigStream(context, in, ResManager.TYPE_SKIN);
            } catch (Exception e) {
            }
        }
    }

    public static Drawable getListItemSelector() {
        // A strokeColor of -1 fails the test in getSelector, so this gets the plain rectangle
        // selector.
        return getSelector(mColorListItem, mColorListItemPressed, -1);
    }

    public static void setListViewSelector(AbsListView listview) {
        if (isNightMode) {
            listview.setSelector(R.drawable.selector_night);
        } else {
            listview.setSelector(R.drawable.selector_white_press);
        }
    }

    public static void setViewSelector(View view) {
        if (isNightMode) {
            view.setBackgroundResource(R.drawable.selector_night);
        } else {
            view.setBackgroundResource(R.drawable.selector_white_press);
        }
    }

    public static void setTextViewBackgroundColor(View tv) {
        tv.setBackgroundColor(mWhiteBg);
    }

    public static void setRadioTextColor(Context mContext, RadioButton rb) {
        rb.setTextColor(mContext.getResources().getColorStateList(mRadioTextColor));
    }

    public static void setTextViewColor(TextView tv) {
        tv.setTextColor(mWhiteTitleColor);
    }

    public static void setBookClubTextBg(View tv) {
        tv.setBackgroundColor(mAppBg);
    }

    public static void setTextViewButtonColor(Context c, View tv) {
        int resid;
        if (isNightMode) {
            resid = R.drawable.night_selector;
        } else {
            resid = R.drawable.selector_white_press;
        }
        tv.setBackgroundResource(resid);
    }

    public static void setPublishBg(View tv) {
        int resid;
        if (!isNightMode) {
            resid = R.drawable.bookclub_detail_pulish_bg;
        } else {
            resid = R.drawable.bookclub_detail_pulish_bg_night;
        }
        tv.setBackgroundResource(resid);
    }

    public static void setLineColor(View tv) {
        tv.setBackgroundColor(mLineColor);
    }

    public static void setActivityBg(View tv) {
        tv.setBackgroundColor(mAppBg);
    }

    public static void setReferenceBg(View tv) {
        tv.setBackgroundColor(mGrayBackground);
    }

    public static void setTextViewLightColor(TextView v) {
        v.setTextColor(mDeepGrayColor);
    }

    /**
     * Sets alpha 0 in both modes, so the cover view is fully transparent.
     */
    public static void setCoverLayerAlpha(View coverlayout) {
        coverlayout.setAlpha(0.0f);
    }

    public static void setTabBg(View v) {
        v.setBackgroundColor(mTabBg);
    }

    public static void setTextViewTitleColor(TextView v) {
        v.setTextColor(mTitleColor);
    }

    /**
     * Night mode uses a fixed color in place of the theme color.
     */
    public static void setThemeTitleColor(TextView v) {
        if (isNightMode) {
            v.setTextColor(Color.parseColor("#3d6893"));
        } else {
            v.setTextColor(color_A);
        }
    }

    public static void setThemeTitleBgColor(View v) {
        if (isNightMode) {
            v.setBackgroundColor(Color.parseColor("#25415e"));
        } else {
            v.setBackgroundColor(color_A);
        }
    }

    /**
     * Gives the same color that setThemeTitleBgColor paints.
     */
    public static int getThemeColor() {
        if (isNightMode) {
            return Color.parseColor("#25415e");
        } else {
            return color_A;
        }
    }

    public static void setListViewDivideLine(ListView list, Context c) {
        if (isNightMode) {
            list.setDivider(c.getResources().getDrawable(R.drawable.divide_line_night));
        } else {
            list.setDivider(c.getResources().getDrawable(R.drawable.divide_line));
        }
    }

    /**
     * 获得Selector
     */
    public static Drawable getSelector(int defaultColor, int pressedColor, int strokeColor) {
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so it has to be added last.
        int[] emptyState = new int[]{};
        int[] pressed = new int[]{android.R.attr.state_pressed};
        int[] focused = new int[]{android.R.attr.state_focused};

        StateListDrawable selector = new StateListDrawable();
        // Colors are ARGB ints, so any color with alpha of 0x80 or more is negative. For example,
        // opaque 0xFF333333 fails this test and takes the unstroked branch, while 0x40333333
        // passes.
        if (strokeColor > -1) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(pressedColor);
            // The stroke is 2 pixels wide, and all three states use it.
            drawable.setStroke(2, strokeColor);
            selector.addState(pressed, drawable);

            GradientDrawable drawable2 = new GradientDrawable();
            drawable2.setColor(defaultColor);
            drawable2.setStroke(2, strokeColor);
            selector.addState(focused, drawable2);

            GradientDrawable drawable3 = new GradientDrawable();
            drawable3.setColor(defaultColor);
            drawable3.setStroke(2, strokeColor);
            selector.addState(emptyState, drawable3);

        } else {
            // A rectangle fill with no border. Pressed uses pressedColor; focused and the default
            // use defaultColor.
            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            shape.getPaint().setColor(pressedColor);
            selector.addState(pressed, shape);

            ShapeDrawable shape2 = new ShapeDrawable(new RectShape());
            shape2.getPaint().setColor(defaultColor);
            selector.addState(focused, shape2);

            ShapeDrawable shape3 = new ShapeDrawable(new RectShape());
            shape3.getPaint().setColor(defaultColor);
            selector.addState(emptyState, shape3);
        }

        return selector;
    }

    public static Drawable getAppBackground(Context context) {
        // Returns a new drawable on each call, from the palette loaded by the last initialize.
        return new ColorDrawable(mAppBg);
    }

    /**
     * MULTIPLY by white keeps the image's colors but leaves a filter set; gray darkens each
     * channel by about half.
     */
    public static void changeImageMode(ImageView iv) {
        if (isNightMode) {
            iv.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            iv.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
    }

    public static int getWhiteTitleColor() {
        return mWhiteTitleColor;
    }

    public static void changeDrawableMode(Drawable d) {
        if (isNightMode) {
            d.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            // Day mode removes the filter here, whereas changeImageMode sets a white filter.
            d.clearColorFilter();
        }
    }

    /**
     * If the cache still has no entry after ensureSkin, mBg is null and createDrawable throws a
     * NullPointerException. Each call builds a fresh drawable from the provider.
     */
    static Drawable getRes(Context context, int type) {
        DrawableProvider mBg = RES_BG_CACHE.get(type);
        if (mBg == null) {
            // reload
            ResManager.ensureSkin(context);
            mBg = RES_BG_CACHE.get(type);
        }

        return mBg.createDrawable(context);
    }

    public static void changeReaderView(Context c, View v) {
        // Reads the night-mode preference directly rather than isNightMode, so the two can
        // disagree.
        if (SharedPreferenceHelper.getOpenNightMode(c)) {
            v.setAlpha(0.5f);
        } else {
            v.setAlpha(1.0f);
        }
    }

}
