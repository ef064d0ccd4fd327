/*
 * Shows a cancelable dialog with one text line and keeps it on screen for at least MIN_SHOW_TIME
 * ms. show() stamps the uptime in time and drops any pending hide message. dismiss() compares the
 * elapsed time and either closes at once or posts DELAY_HIDE for the remainder, after which the
 * handler calls dismiss() again with dismissing set. Text changes are posted to the same handler,
 * so they run after onCreate has inflated contentView.
 */
package com.fenrora.adisk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenrora.R;
import com.dravirio.util.PLog;

public class ProcessDlg extends Dialog {
	/** The dialog stays visible for at least MIN_SHOW_TIME ms before it is dismissed. **/
	public static final int DELAY_HIDE =100;
	public static final long MIN_SHOW_TIME=1500;
	View contentView;
	/**
	 * Uptime in ms when show() last ran; dismiss() measures the elapsed display time from it.
	 */
	public long time;
	private Listener listener = null;
	private Handler mHander=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELAY_HIDE:
				// Setting dismissing first makes the delayed dismiss() close at once instead of
				// scheduling another delay.
				dismissing=true;
				dismiss();
				break;

			default:
				break;
			}
		};
	};
	interface Listener {
		void onBack();
		
	}
	public ProcessDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public ProcessDlg(Context context, int theme) {
		super(context, theme);
	}
	public ProcessDlg(Context context) {
		super(context,R.style.NewProgressDialog);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// A back press or an outside touch tells the listener first, then goes through the delayed
		// dismiss().
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onBack();
				}
				dismiss();
			}
		});
		contentView = getLayoutInflater().inflate(R.layout.dlg_message, null);
		setContentView(contentView);
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.y = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_aligment_middle);
	}
	public ProcessDlg setText(final String text) {
		mHander.post(new Runnable() {
			@Override
			public void run() {
				((TextView)contentView.findViewById(R.id.tv_number)).setText(text);
			}
		});
		return this;
	}
	public ProcessDlg setText(final int id) {
		mHander.post(new Runnable() {
			@Override
			public void run() {
				((TextView)contentView.findViewById(R.id.tv_number)).setText(id);
			}
		});
		return this;
	}
	public void setLisntener(Listener listener) {
		this.listener = listener;
	}
	boolean dismissing=false;
	public void dismiss() {
		long now=SystemClock.uptimeMillis();
		long difference=now-time;
		PLog.i("difference--------------"+difference);
		// Example: shown at 1000 and dismissed at 1600 gives 600, so DELAY_HIDE fires 900 ms later
		// and closes the dialog at 2500.
		if(difference>MIN_SHOW_TIME||dismissing){
			dismissing=false;
			super.dismiss();
		}else {
			mHander.sendEmptyMessageDelayed(DELAY_HIDE, (int) (MIN_SHOW_TIME-difference));
		}
	}
	/**
	 * Closes without the minimum-time check.
	 */
	public void dismissNotDelay() {
		super.dismiss();
	}
	public void show() {
		// Removing a pending hide keeps a stale DELAY_HIDE from closing the dialog right after it
		// is shown again.
		mHander.removeMessages(DELAY_HIDE);
		super.show();
		time=SystemClock.uptimeMillis();
	}
	public void cancel() {
		super.cancel();
	}
	
}
