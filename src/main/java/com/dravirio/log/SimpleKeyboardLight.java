/*
 * Keyboard-light implementation that keeps its state in its own boolean, starting as on. turnOff()
 * and turnOn() each optionally set or clear the window's fullscreen flag, notify the callback,
 * record the new state and then set the window's button brightness to off or full. apply() only
 * adjusts window layout flags and is independent of the two switches.
 */
package com.dravirio.log;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SimpleKeyboardLight extends KeyboardLight {

    private boolean lightOn = true;

    protected SimpleKeyboardLight(Activity activity, View contentView, int mode) {

        super(activity, contentView, mode);
    }

    @Override
    public void apply() {

        // The bit works in reverse: layout flags are added only when FLAG_WINDOW is clear, e.g.
        // mode 0x06 has bit 0x01 clear, so they are added.
        if ((this.mode & FLAG_WINDOW) == 0) {
            // Passing the same value as flags and mask sets both bits and leaves every other
            // window flag unchanged.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }
    }

    @Override
    public boolean isLightOn() {

        return lightOn;
    }

    @Override
    public void turnOff() {


        AppLog.logVerbose("关闭键盘灯");
        if ((this.mode & FLAG_SYSTEM_UI) != 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The callback runs before lightOn changes, so isLightOn() called from inside it still
        // returns the previous state.
        callback.onStateChanged(false);
        lightOn = false;

        // The changed attributes take effect only once they are handed back through setAttributes.
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        window.setAttributes(lp);
    }

    @Override
    public void turnOn() {

        AppLog.logVerbose("打开键盘灯");
        if ((this.mode & FLAG_SYSTEM_UI) != 0) {
            // A zero value under the FLAG_FULLSCREEN mask clears just that bit.
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        callback.onStateChanged(true);
        lightOn = true;

        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        window.setAttributes(lp);
    }
}
