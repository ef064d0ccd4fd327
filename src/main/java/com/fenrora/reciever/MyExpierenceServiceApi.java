/*
 * A broadcast receiver whose init and onReceive are both empty, so any broadcast it receives has
 * no effect.
 */
package com.fenrora.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyExpierenceServiceApi extends BroadcastReceiver {

	public void init()
	{
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
