/*
 * Adds tinted overlay views for the status and navigation bars of an Activity whose window is
 * translucent. The constructor decides translucency from theme attributes and window flags, both
 * found by name through ChannelUtils.getFieldValue. It then builds a BarMetrics and adds one view
 * to the decor for each translucent bar, hidden at first. setStatusBarColor and
 * setStatusBarVisible act on the status view afterwards. A static block reads the qemu.hw.mainkeys
 * system property through reflection.
 */
package com.tormedex.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/**
 * An extension representing the translucent status bar of Android 4.4.
 */
public class StatusBarHelper
{
    /** The bar metrics. */
    private final BarMetrics barMetrics;

    /** The status translucent flag. */
    private boolean statusTranslucent;

    /** The navigation translucent flag. */
    private boolean navTranslucent;

    /** The status bar view. */
    private View statusBarView;

    /** The navigation bar view. */
    private View navBarView;

    /** The bar visible flag. */
    private boolean barVisible;

    /**
     * Constructor.
     */
    public StatusBarHelper(Activity activity)
    {
        // get decor group
        Window window = activity.getWindow();
        ViewGroup decor = (ViewGroup) window.getDecorView();

        // Below KITKAT both flags stay false, so no views are added and the setters have no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // obtain attr value
            Integer transStatusAttr = (Integer) ChannelUtils.getFieldValue(activity, "android.R$attr",
                    "windowTranslucentStatus");
            Integer transNavBarAttr = (Integer) ChannelUtils.getFieldValue(activity, "android.R$attr",
                    "windowTranslucentNavigation");
            TypedArray attrs = activity
                    .obtainStyledAttributes(new int[]
                    {
                            transStatusAttr, transNavBarAttr
                    });

            try
            {
                // The indexes follow the order of the attribute array: 0 is the status bar, 1 the
                // navigation bar.
                statusTranslucent = attrs.getBoolean(0, false);
                navTranslucent = attrs.getBoolean(1, false);
            }
            finally
            {
                attrs.recycle();
            }

            // obtain window flags
            Integer flagTranslucentStatus = (Integer) ChannelUtils
                    .getFieldValue(activity, "android.view.WindowManager$LayoutParams",
                            "FLAG_TRANSLUCENT_STATUS");
            Integer flagTranslucentNav = (Integer) ChannelUtils
                    .getFieldValue(activity, "android.view.WindowManager$LayoutParams",
                            "FLAG_TRANSLUCENT_NAVIGATION");
            WindowManager.LayoutParams winParams = window.getAttributes();

            // A flag set on the window marks its bar translucent even when the theme attribute is
            // false.
            if ((winParams.flags & flagTranslucentStatus) != 0)
            {
                statusTranslucent = true;
            }

            if ((winParams.flags & flagTranslucentNav) != 0)
            {
                navTranslucent = true;
            }
        }

        // create bar metrics
        barMetrics = new BarMetrics(activity, statusTranslucent, navTranslucent);

        // check navigation condition
        if (!barMetrics.hasNavigationBar())
        {
            // With no navigation bar, no navigation view is made and the status view gets no side
            // margin. This must be settled before addStatusBarView, which reads navTranslucent.
            navTranslucent = false;
        }

        // create status bar view
        if (statusTranslucent)
        {
            // Must come after BarMetrics is created and the navigation check is done, because
            // addStatusBarView reads the bar height and navTranslucent.
            addStatusBarView(activity, decor);
        }

        // create navigation bar view
        if (navTranslucent)
        {
            addNavBarView(activity, decor);
        }
    }

    /**
     * Adds the status bar view.
     */
    private void addStatusBarView(Context context, ViewGroup parent)
    {
        statusBarView = new View(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                barMetrics.getStatusBarHeight());
        lp.gravity = Gravity.TOP;
        // When a translucent navigation bar sits on the side, the right margin keeps the status
        // view from running under it.
        if (navTranslucent && !barMetrics.isNavigationAtBottom())
        {
            lp.rightMargin = barMetrics.getNavigationBarWidth();
        }
        statusBarView.setLayoutParams(lp);
        // The default tint is semi-transparent black (ARGB, alpha 0x99), and the view stays GONE
        // until setStatusBarVisible(true) is called.
        statusBarView.setBackgroundColor(0x99000000);
        statusBarView.setVisibility(View.GONE);

        parent.addView(statusBarView);
    }

    /**
     * Adds the navigation bar view.
     */
    private void addNavBarView(Context context, ViewGroup parent)
    {
        navBarView = new View(context);
        FrameLayout.LayoutParams lp;
        // A bottom navigation bar gets a full-width strip of its height; any other placement gets
        // a full-height strip of its width on the right.
        if (barMetrics.isNavigationAtBottom())
        {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    barMetrics.getNavigationBarHeight());
            lp.gravity = Gravity.BOTTOM;
        }
        else
        {
            lp = new FrameLayout.LayoutParams(barMetrics.getNavigationBarWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.RIGHT;
        }
        navBarView.setLayoutParams(lp);
        navBarView.setBackgroundColor(0x99000000);
        navBarView.setVisibility(View.GONE);

        parent.addView(navBarView);
    }

    /**
     * Sets the status bar color.
     * 
     * @param c
     *            the color
     */
    public void setStatusBarColor(int c)
    {
        // statusBarView exists only when statusTranslucent is true, so this check keeps the null
        // view from being touched.
        if (statusTranslucent)
        {
            statusBarView.setBackgroundColor(c);
        }
    }

    /**
     * Sets the status bar visibility.
     * 
     * @param b
     *            the visibility status
     */
    public void setStatusBarVisible(boolean b)
    {
        // barVisible is recorded even when there is no status view to show.
        barVisible = b;
        if (statusTranslucent)
        {
            statusBarView.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    static String qemuMainKeys;

    static
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                // SystemProperties is not in the public SDK, so it is reached by reflection. Any
                // failure, such as a missing class or method, leaves qemuMainKeys null, as does
                // running below KITKAT.
                Class<?> spClz = Class.forName("android.os.SystemProperties");
                Method method = spClz.getDeclaredMethod("get", String.class);
                method.setAccessible(true);

                qemuMainKeys = (String) method.invoke(null, "qemu.hw.mainkeys");
            }
            catch (Throwable e)
            {
                qemuMainKeys = null;
            }
        }
    }
}
