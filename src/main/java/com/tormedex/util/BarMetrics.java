package com.tormedex.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

/**
 * 状态栏与导航栏的尺寸
 */
public class BarMetrics {
    private final int statusBarHeight;
    private final int navigationBarHeight;
    private final int navigationBarWidth;
    private final boolean hasNavigationBar;
    private final boolean navigationAtBottom;

    public BarMetrics(Activity activity, boolean statusTranslucent, boolean navTranslucent) {
        Resources res = activity.getResources();
        statusBarHeight = getDimen(res, "status_bar_height");
        navigationBarHeight = getDimen(res, "navigation_bar_height");
        navigationBarWidth = getDimen(res, "navigation_bar_width");
        // qemu.hw.mainkeys: "1" 有实体键没有导航栏，"0" 有导航栏
        if ("1".equals(StatusBarHelper.qemuMainKeys)) {
            hasNavigationBar = false;
        } else if ("0".equals(StatusBarHelper.qemuMainKeys)) {
            hasNavigationBar = true;
        } else {
            hasNavigationBar = !ViewConfiguration.get(activity).hasPermanentMenuKey();
        }
        // 横屏的手机导航栏在右侧
        DisplayMetrics dm = res.getDisplayMetrics();
        navigationAtBottom = dm.widthPixels < dm.heightPixels || Math.min(dm.widthPixels, dm.heightPixels) / dm.density >= 600;
    }

    private static int getDimen(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public boolean hasNavigationBar() {
        return hasNavigationBar;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public boolean isNavigationAtBottom() {
        return navigationAtBottom;
    }

    public int getNavigationBarWidth() {
        return navigationBarWidth;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }
}
