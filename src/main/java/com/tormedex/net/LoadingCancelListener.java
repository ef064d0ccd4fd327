/*
 * Dialog cancel listener for LoadingTask: on cancel it stops the task with interruption when
 * cancelable is set, then forwards the event to an optional caller-supplied listener.
 */
package com.tormedex.net;

import android.content.DialogInterface;

/**
 * 加载取消监听
 */
class LoadingCancelListener implements DialogInterface.OnCancelListener {

    final LoadingTask task;
    final boolean cancelable;
    final DialogInterface.OnCancelListener listener;

    LoadingCancelListener(LoadingTask task, boolean cancelable, DialogInterface.OnCancelListener listener) {
        this.task = task;
        this.cancelable = cancelable;
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (cancelable) {
            task.cancel(true);
        }
        if (listener != null) {
            listener.onCancel(dialogInterface);
        }

    }
}
