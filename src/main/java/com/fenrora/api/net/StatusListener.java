/*
 * Callback that receives a NetworkTask's status changes and supplies a Context.
 */
package com.fenrora.api.net;

import android.content.Context;

import com.fenrora.networks.NetworkTask;

public interface StatusListener {

	public void onStatusChanged(NetworkTask caller, TaskStatus status);
	
	public Context getContext();
	
}
