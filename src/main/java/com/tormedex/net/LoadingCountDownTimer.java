/*
 * One-shot timer for LoadingTask: onTick does nothing, and onFinish dismisses the task's loading
 * dialog through dismissOnTimeout unless the task has already finished.
 */
package com.tormedex.net;

import android.os.CountDownTimer;

/**
 * 加载计时器
 */
class LoadingCountDownTimer extends CountDownTimer {

    final LoadingTask task;

    LoadingCountDownTimer(LoadingTask task, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.task = task;
    }

    /**
     * @param millisUntilFinished millisUntilFinished
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    /**
     * onFinish
     */
    @Override
    public void onFinish() {
        // isExecuteFinsh is set by LoadingTask.onPostExecute; errors from dismissal are printed,
        // not rethrown.
        if (!task.isExecuteFinsh) {
            try {
                task.dialogLoading.dismissOnTimeout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
