package com.tormedex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
    }

    public void showLoading() {
        if (!isShowing()) {
            show();
        }
    }

    /**
     * 超时后关闭
     */
    public void dismissOnTimeout() {
        if (isShowing()) {
            dismiss();
        }
    }
}
