/*
 * Keeps a loading dialog on screen for at least MIN_SHOW_TIME after show(), however early
 * dismiss() is called. show() records an uptime timestamp. dismiss() compares the elapsed time
 * against the minimum, and either closes at once or queues MSG_DISMISS on dismissHandler for the
 * remaining time. That message sets dismissing, so the next dismiss() call passes the check. Text
 * updates are posted to the same handler. Back-press or outside-touch cancels run the optional
 * CancelCallback and then go through the same delayed dismiss.
 */
package com.fenrora.adisk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenrora.R;
import com.dravirio.log.AppLog;

/**
 * 加载窗口
 */
public class LoadingDialog extends Dialog {

    /**
     * Uptime in milliseconds taken at the end of show(). Before any show() it is 0, so the elapsed
     * time equals the full uptime and dismiss() closes at once.
     */
    public long showStartTime;
    /**
     * 最短显示时间（毫秒）
     */
    public static final long MIN_SHOW_TIME = 1500L;
    /**
     * 延迟关闭窗口
     */
    public static final int MSG_DISMISS = 100;
    View contentView;
    private CancelCallback cancelCallback = null;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the dialog. Only MSG_DISMISS is handled: it raises dismissing and re-enters
     * dismiss() so the time check is bypassed.
     */
    private Handler dismissHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS:
                    dismissing = true;
                    dismiss();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Set only by dismissHandler and cleared in dismiss() just before the real close.
     */
    boolean dismissing = false;

    public LoadingDialog(Context context) {
        super(context, R.style.NewProgressDialog);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public LoadingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The text is a string resource id. The posted runnable looks up tv_number only when it runs,
     * so contentView must already be inflated by onCreate by then. Returns this for chaining.
     */
    public LoadingDialog setMessage(final int text) {
        dismissHandler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) contentView.findViewById(R.id.tv_number)).setText(text);
            }
        });
        return this;
    }

    public LoadingDialog setMessage(final String text) {
        dismissHandler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) contentView.findViewById(R.id.tv_number)).setText(text);
            }
        });
        return this;
    }

    /**
     * Closes through Dialog.dismiss() directly and skips the minimum-time check.
     */
    public void dismissNow() {
        super.dismiss();
    }

    public void setCancelCallback(CancelCallback l) {
        cancelCallback = l;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void dismiss() {

        // Example: shown at 10000 and dismissed at 10400 gives 400, which is not above 1500. A
        // message is therefore queued for 1100 ms, and at 11500 the handler closes the dialog.
        long shownTime = (SystemClock.uptimeMillis() - showStartTime);
        AppLog.logVerbose("difference--------------" + shownTime);

        // The comparison is strict. At exactly 1500 ms a message with zero delay is queued instead
        // of closing directly.
        if (shownTime > MIN_SHOW_TIME || dismissing) {
            dismissing = false;
            super.dismiss();
        } else {
            dismissHandler.sendEmptyMessageDelayed(MSG_DISMISS, (int) (MIN_SHOW_TIME - shownTime));

        }
    }

    // 创建布局
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Cancels from back or outside-touch call the callback first. The close then still waits
        // out the minimum time.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelCallback != null) {
                    cancelCallback.onCancelled();
                }
                dismiss();
            }
        });
        contentView = getLayoutInflater().inflate(R.layout.dlg_message, null);
        setContentView(contentView);

        // 窗口垂直位置
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Vertical window offset read from a dimension resource and written into the window's
        // attributes object.
        p.y = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_aligment_middle);
    }

    @Override
    public void show() {
        super.show();
        // Stamped after super.show() returns.
        showStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Invoked from the cancel listener before dismiss(), only if one was set.
     */
    interface CancelCallback {
        void onCancelled();
    }
}
