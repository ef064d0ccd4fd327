/*
 * Abstract activity base declaring loading, error, position, data-ready and refresh callbacks;
 * handleMessage ignores every message.
 */
package com.fenrora.core;

import android.os.Message;

import com.fenrora.AnyviewApp;
import com.fenrora.api.core.HandlerActivity;

public abstract class Anyview extends HandlerActivity {
	@Override
	protected void handleMessage(Message msg) {

	}

	abstract void setLoading(boolean b);

	abstract void showError();

	public abstract void setPosition(int current, int max);

	abstract void onDataReady();

	abstract void onRefresh();

	/**
	 * Finishes this activity, then quits the whole application.
	 */
	void exitApp() {
		finish();
		AnyviewApp app = (AnyviewApp) getApplication();
		app.quit();
	}

}
