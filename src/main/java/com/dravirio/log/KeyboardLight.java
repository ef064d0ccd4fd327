/*
 * Base type for switching the hardware button lights, and optionally the status and navigation
 * bars, of one Activity on and off. Subclasses supply apply(), turnOn(), turnOff() and
 * isLightOn(), and toggle() picks one of the two switches from the current state. The callback
 * field always holds a listener, so subclasses can notify it without null checks. The mode bitmask
 * passed at construction decides which extra window or system UI changes the subclasses make.
 */
package com.dravirio.log;

import android.app.Activity;
import android.view.View;

/**
 * 系统图标隐藏
 */
public abstract class KeyboardLight {

    /**
     * 未设置时，apply()为窗口加上布局标志。
     */
    public final static int FLAG_WINDOW = 0x01;
    /**
     * 隐藏时同时进入全屏。
     */
    public final static int FLAG_SYSTEM_UI = 0x02;
    /**
     * 隐藏时同时隐藏导航栏。
     */
    public final static int FLAG_ALL = 0x06;

    /**
     * Default listener that ignores every state change.
     */
    private final static Callback NO_OP_CALLBACK = new Callback(){
        @Override
        public void onStateChanged(boolean lightOn) {
        }
    };


    protected Activity activity;
    protected View view;
    /**
     * Bitmask of the FLAG_ constants; FLAG_ALL (0x06) contains the FLAG_SYSTEM_UI bit (0x02), so
     * mode 0x06 passes tests for both.
     */
    protected int mode;      //显示模式标志

    protected Callback callback = NO_OP_CALLBACK;

    protected KeyboardLight(Activity activity, View contentView, int mode) {
        this.activity = activity;
        this.view = contentView;
        this.mode = mode;
    }

    /**
     * 创建一个KeyboardLight对象。
     */
    public static KeyboardLight create(Activity activity, View contentView, int mode) {

        // Always builds a SimpleKeyboardLight, whatever the mode.
        return new SimpleKeyboardLight(activity, contentView, mode);
    }

    public abstract void apply();

    public void setCallback(Callback callback) {

        // Passing null restores the no-op listener, so callback is never null.
        this.callback = (callback == null) ? NO_OP_CALLBACK : callback;
    }

    public abstract void turnOff();

    public abstract void turnOn();

    /**
     * <p>Title: isLightOn</p>
     * <p>Description: 返回是否为图标显示状态</p>
     */
    public abstract boolean isLightOn();

    public interface Callback {

        void onStateChanged(boolean lightOn);
    }

    /**
     * Correct only while isLightOn() reports the state the last switch left behind.
     */
    public void toggle() {

        if (isLightOn()) {
            turnOff();
        } else {
            turnOn();
        }
    }
}
