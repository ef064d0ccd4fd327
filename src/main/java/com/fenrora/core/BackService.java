/*
 * A bindable service whose IBackEvents binder accepts onBack and onBackTo calls but does nothing
 * with them.
 */
package com.fenrora.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenrora.api.core.IBackEvents;

public class BackService extends Service {

	/**
	 * Both callbacks are empty, so binding and calling cause no side effects.
	 */
	private final IBinder binder = new IBackEvents.Stub(){
		@Override
		public void onBack() {
		}
		
		@Override
		public void onBackTo(String pkg) {
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

}
