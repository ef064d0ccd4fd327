package com.fenrora.adisk.dialog;

import android.content.Context;
import android.os.Bundle;

import com.fenrora.R;

/**
 * 立即关闭的消息窗口
 */
public class MessageDialog extends LoadingDialog {

    public MessageDialog(Context context) {
        super(context, 0);
    }

    public MessageDialog(Context context, int theme) {
        super(context, R.style.MessageDialog);
    }

    public MessageDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Skips the 1.5-second minimum display of LoadingDialog, so this dialog closes as soon as it
     * is asked to.
     */
    public void dismiss() {
        super.dismissNow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
    }
}
