/*
 * Keyboard-light variant driven by the content view's system UI visibility flags instead of a
 * local flag. The constructor turns the mode bits into a set of flags for showing, a set for
 * hiding and a mask for recognising the hidden state. turnOn() and turnOff() only request
 * visibility and set button brightness; the state and the callback change when the system reports
 * visibility to the listener that apply() installs, so apply() must run first. Before Jelly Bean
 * the listener also hides or shows the action bar and the window fullscreen flag.
 */
package com.dravirio.log;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 系统图标隐藏
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiKeyboardLight extends SimpleKeyboardLight {

    private boolean uiVisible = true;

    private View.OnSystemUiVisibilityChangeListener uiListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Any masked bit counts as hidden: low profile, plus hide navigation when FLAG_ALL is
            // set.
            if ((hideMask & visibility) != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    if (activity.getActionBar() != null) {
                        activity.getActionBar().hide();
                    }
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                callback.onStateChanged(false);
                uiVisible = false;
            } else {
                // Requests showFlags again when the system reports the bars shown, so the layout
                // flags chosen for the mode stay in force.
                view.setSystemUiVisibility(showFlags);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    if (activity.getActionBar() != null) {
                        activity.getActionBar().show();
                    }
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                callback.onStateChanged(true);
                uiVisible = true;
            }
        }
    };

    /**
     * Field initializers run after super() returns and before the constructor body, so the body's
     * OR operations start from these values.
     */
    private int showFlags = View.SYSTEM_UI_FLAG_VISIBLE;
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    // 比较变化的底层标志
    private int hideMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    protected SystemUiKeyboardLight(Activity activity, View contentView, int mode) {

        super(activity, contentView, mode);

        // Mode 0x06 passes this test and the next; then showFlags is VISIBLE with
        // LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION, hideFlags adds FULLSCREEN and
        // HIDE_NAVIGATION to low profile, and hideMask is low profile with HIDE_NAVIGATION.
        if ((this.mode & FLAG_SYSTEM_UI) == FLAG_SYSTEM_UI) {
            this.showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            this.hideFlags |= (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // Mode 0x04 fails this test because bit 0x02 is missing, so all flags keep their defaults.
        if ((this.mode & FLAG_ALL) == FLAG_ALL) {
            this.showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            this.hideFlags |= (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            this.hideMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void apply() {

        // Overrides the parent's apply(), so the window layout flags set there are not applied for
        // this class.
        view.setOnSystemUiVisibilityChangeListener(uiListener);
    }

    @Override
    public boolean isLightOn() {

        return uiVisible;
    }

    @Override
    public void turnOff() {

        AppLog.logVerbose("关闭键盘灯");
        // uiVisible and the callback change later, through the listener.
        view.setSystemUiVisibility(hideFlags);
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        window.setAttributes(lp);
    }

    @Override
    public void turnOn() {

        AppLog.logVerbose("打开键盘灯");
        view.setSystemUiVisibility(showFlags);
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        window.setAttributes(lp);
    }
}
