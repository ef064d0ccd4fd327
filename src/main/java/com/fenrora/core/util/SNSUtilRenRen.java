/*
 * Wraps the Renren SDK for login, logout and status posting, and reports results to the caller's
 * Handler as message codes: 0 for login success, 2 for login failure, 4 for cancellation, 1 for
 * post success and 3 for post failure.
 */
package com.fenrora.core.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.status.StatusSetRequestParam;
import com.renren.api.connect.android.status.StatusSetResponseBean;
import com.renren.api.connect.android.view.RenrenAuthListener;

public class SNSUtilRenRen
{
	private final String RENREN_API_KEY       = "YOUR_RENREN_API_KEY";
	private final String RENREN_SECRET_KEY    = "YOUR_RENREN_SECRET_KEY";
	private final String RENREN_APP_ID        = "YOUR_RENREN_APP_ID";

	public Renren renren;
	
	private Activity activity;
	
	private Handler mHandler;
	
	public SNSUtilRenRen(Activity activity,Handler handler){
		// One session object per instance is shared by login, logout and posting.
		renren = new Renren(RENREN_API_KEY,RENREN_SECRET_KEY, RENREN_APP_ID, activity);
		this.activity = activity;
		this.mHandler = handler;
	}
	
	public void loginRenren(){
		renren.authorize(activity, new MyRenrenAuthListener());
	}
	
	public void logoutRenren(){
		renren.logout(activity);//注销人人帐号
	}
	
	/**
	 * 人人授权回调
	 */
	class MyRenrenAuthListener implements RenrenAuthListener {
		
		/**
		 * A completed dialog still reports code 2 unless the session key is valid.
		 */
		public void onComplete(Bundle values) {
			if(renren.isSessionKeyValid())
				mHandler.sendEmptyMessage(0);
			else
				mHandler.sendEmptyMessage(2);
		}

		public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
			mHandler.sendEmptyMessage(2);
		}

		/**
		 * Both cancel paths send 4.
		 */
		public void onCancelLogin() {
			mHandler.sendEmptyMessage(4);
		}

		public void onCancelAuth(Bundle values) {
			mHandler.sendEmptyMessage(4);
		}
	}
	
	public void shareText(String mContent){
		String content = mContent;
		// Posts longer than 140 characters keep the first 136 plus "...", so a 200-character text
		// is sent as 139 characters.
		if (content.length() > 140) {
			content = content.substring(0, 136) + "...";
		}
		
		StatusSetRequestParam param = new StatusSetRequestParam(content);
		AsyncRenren aRenren = new AsyncRenren(renren);
		// Publishing is asynchronous, and StatusSetListener reports the outcome.
		aRenren.publishStatus(param, new StatusSetListener(), true);
		
	}
	
	private class StatusSetListener extends AbstractRequestListener<StatusSetResponseBean>{

		/**
		 * Server errors and transport faults both map to code 3.
		 */
		public void onRenrenError(RenrenError renrenError) {
			renrenError.printStackTrace();
			mHandler.sendEmptyMessage(3);
		}

		public void onFault(Throwable fault) {
			fault.printStackTrace();
			mHandler.sendEmptyMessage(3);
		}

		public void onComplete(StatusSetResponseBean bean) {
			mHandler.sendEmptyMessage(1);
		}
	
	}
}
