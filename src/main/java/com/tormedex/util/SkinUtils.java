/*
 * Applies the active skin from ReplaceConfig.skinBean to colors, views and canvases, and falls
 * back to app resources when no skin applies. A skin applies only when its skins map is non-null
 * and its id is non-empty. Each lookup then takes the SkinItemBean under the given key, where a
 * background color wins over a background picture. Pictures are read from the skin's folder, which
 * AssetUtils locates under AppContext.skinPath followed by the skin id.
 */
package com.tormedex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.tormedex.AppContext;
import com.tormedex.bean.SkinItemBean;

import java.io.File;
import java.util.Map;

public class SkinUtils {

    public static final String[] storeTabNames = {"store_featured", "store_top", "store_com_category", "store_search"};

    /**
     * Returns the skin's bgColor for the key, parsed by Color.parseColor (e.g. "#FF3366"), or the
     * color resource resId when there is no skin or no color; pictures are ignored here.
     */
    public static int getSkinColor(Context context, String key, int resId){
        Map<String, SkinItemBean> skins = ReplaceConfig.skinBean.getSkins();
        String skinid = ReplaceConfig.skinBean.getId();
        if (skins == null || TextUtils.isEmpty(skinid)) {
            return context.getResources().getColor(resId);
        }

        SkinItemBean skinItem = skins.get(key);
        if (skinItem == null || TextUtils.isEmpty(skinItem.getBgColor())) {
            return context.getResources().getColor(resId);
        }
        int color = Color.parseColor(skinItem.getBgColor());
        return color;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the empty set goes last as the
     * catch-all; focused, selected and pressed views all show the pressed drawable.
     */
    private static StateListDrawable createStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, pressed);
        bg.addState(new int[]{android.R.attr.state_selected}, pressed);
        bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        bg.addState(new int[]{}, normal);
        return bg;
    }

    /**
     *
     * @param context
     * @param view
     * @param key
     * @param defaultResId 默认背景图或背景颜色资源id
     */
    public static void applySkinBackground(Context context, View view, String key, int defaultResId) {
        // Any skin color or picture wins; defaultResId, an image or a color resource, is used only
        // when applySkinDrawable returns false.
        if (applySkinDrawable(view, key)) {
            //通过换肤设置了背景或颜色
        } else {
            view.setBackgroundResource(defaultResId);
        }
    }

    // Draws the skin color or picture for the key onto the canvas; returns whether the skin defined one
    public static boolean drawSkinBackground(Context context, Canvas canvas, String key) {
        if (context == null || canvas == null || TextUtils.isEmpty(key)) {
            return false;
        }

        boolean set = false;
        try {
            Map<String, SkinItemBean> skins = ReplaceConfig.skinBean.getSkins();
            String skinid = ReplaceConfig.skinBean.getId();
            if (skins == null || TextUtils.isEmpty(skinid)) {
                return false;
            }

            SkinItemBean skinItem = skins.get(key);
            if (skinItem == null) {
            } else if (!TextUtils.isEmpty(skinItem.getBgColor())) {
                canvas.drawColor(Color.parseColor(skinItem.getBgColor()));
                set = true;
            } else if (!TextUtils.isEmpty(skinItem.getBgPic())) {
                String bgPic = skinItem.getBgPic();
                AssetUtils assetUtils = new AssetUtils();
                // The picture path is the skin folder plus bgPic; a "normal;pressed" pair is not
                // split here.
                File zipSkinFile = assetUtils.getFile(AppContext.skinPath + File.separator + skinid + File.separator);
                File picFile = new File(zipSkinFile.getAbsolutePath() + File.separator + bgPic);
                if (picFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
                // set becomes true even when the picture file is missing, because the item names a
                // picture.
                set = true;
            }
        } catch (Exception e) {
            // A bad color string or a decode failure is logged, and set keeps the value it had
            // before the failure.
            LogUtil.logException(e);
        }

        return set;
    }

    // Sets the skin background for the key on the view; a "normal;pressed" picture pair becomes a state drawable
    public static boolean applySkinDrawable(View view, String key) {
        if (view == null || TextUtils.isEmpty(key)) {
            return false;
        }
        Map<String, SkinItemBean> skins = ReplaceConfig.skinBean.getSkins();
        String skinid = ReplaceConfig.skinBean.getId();
        if (skins == null || TextUtils.isEmpty(skinid)) {
            return false;
        }
        SkinItemBean skinItem = skins.get(key);
        if (skinItem == null) {
        } else if (!TextUtils.isEmpty(skinItem.getBgColor())) {
            view.setBackgroundColor(Color.parseColor(skinItem.getBgColor()));
            return true;
        } else if (!TextUtils.isEmpty(skinItem.getBgPic())) {
            String bgPic = skinItem.getBgPic();
            AssetUtils assetUtils = new AssetUtils();
            File zipSkinFile = assetUtils.getFile(AppContext.skinPath + File.separator + skinid);
            File picFile = new File(zipSkinFile.getAbsolutePath() + File.separator + skinItem.getBgPic());
            // A value such as "bg_n.png;bg_p.png" splits at the first ';' into normal "bg_n.png"
            // and pressed "bg_p.png"; both files must exist for the state drawable to be used.
            if (bgPic.contains(";")) {
                String nomalPic = bgPic.substring(0, bgPic.indexOf(";"));
                String pressPic = bgPic.substring(bgPic.indexOf(";") + 1);
                File nomalFile = new File(zipSkinFile.getAbsolutePath() + File.separator + nomalPic);
                File pressFile = new File(zipSkinFile.getAbsolutePath() + File.separator + pressPic);
                if (nomalFile.exists() && pressFile.exists()) {
                    view.setBackgroundDrawable(createStateDrawable(Drawable.createFromPath(nomalFile.getAbsolutePath()),
                            Drawable.createFromPath(pressFile.getAbsolutePath())));
                    return true;
                }
            }

            // If either half of a pair is missing, the whole bgPic string, ';' included, is tried
            // as a single file name.
            if (picFile.exists()) {
                view.setBackgroundDrawable(Drawable.createFromPath(picFile.getAbsolutePath()));
                return true;
            }
        }
        // false tells applySkinBackground to use its default resource.
        return false;
    }
}
