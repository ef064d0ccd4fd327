/*
 * Status listener that supplies a Context and is told each time a network task's status changes.
 */
package com.fenrora.api.net;

import android.content.Context;

import com.fenrora.networks.NetworkTask;

/**
 * 任务状态监听器
 */
public interface OnRequestStatusListener extends StatusListener {
    public Context getContext();

    public void onStatusChanged(NetworkTask task, TaskStatus status);
}
