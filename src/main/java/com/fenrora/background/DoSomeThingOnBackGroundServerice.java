/*
 * Runs each queued intent on the IntentService worker thread, logging a verbose start message and
 * then calling AppPreferences.runBackgroundTasks with the application.
 */
package com.fenrora.background;

import android.app.IntentService;
import android.content.Intent;

import com.fenrora.data.AppPreferences;
import com.dravirio.log.AppLog;

public class DoSomeThingOnBackGroundServerice extends IntentService{
	
	public DoSomeThingOnBackGroundServerice()
	{
		super("DoSomeThingOnBackGroundServerice");
		
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		AppLog.logVerbose("-----------------------启动了DoSomeThingOnBackGroundServerice");
		
		AppPreferences.runBackgroundTasks(getApplication());
		
	}

}
