/*
 * Handles uncaught exceptions by walking the exception's cause chain. If any cause is an
 * UnsatisfiedLinkError or an OutOfMemoryError, it opens SelfFixActivity with a tip string for that
 * case. Otherwise it logs the full stack trace and opens BugReportActivity with that trace. Each
 * path releases the holder and sets it to null, so only the first crash handled by this instance
 * can launch a screen.
 */
package com.fenrora.core.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrora.R;
import com.fenrora.api.ContextHolder;
import com.fenrora.core.BugReportActivity;
import com.fenrora.core.SelfFixActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Stays null after the first handled crash, so later calls still log but start no activity.
	 */
	private ContextHolder host;
	
	public CrashHandler(ContextHolder holder) {
		
		host = holder;
		
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		
		// Checks e and then each getCause in turn, so a RuntimeException that wraps an
		// UnsatisfiedLinkError matches on the second step.
		Throwable t = e;
		while (t != null) {
			Log.e("EmergencyHandler", "Exception Cause: " + t.getClass().getName() + t.getMessage());
			if (t instanceof UnsatisfiedLinkError) {
				
				if (host != null) {
					
					Context context = host.getContext();
					if (context != null) {
			
						Intent intent = new Intent(context, SelfFixActivity.class);
				    	intent.putExtra("fix-tip-text", context.getString(R.string.self_fix_tip_text_for_loss_lib));
				    	
			        	// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context
			        	// that is not an Activity.
			        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	context.startActivity(intent);
			        	
					}
					
					host.release();
					host = null;
					
				}
					
				// Returns before the full stack trace is built, so these two cases never reach the
				// bug report path.
				return;
				
			}
			else if (t instanceof OutOfMemoryError) {
				
				if (host != null) {
					
					Context context = host.getContext();
					if (context != null) {
			
						Intent intent = new Intent(context, SelfFixActivity.class);
				    	intent.putExtra("fix-tip-text", context.getString(R.string.self_fix_tip_text_for_out_memory));
			        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	context.startActivity(intent);
			        	
					}
					
					host.release();
					host = null;
				
				}
				
				return;
				
			}
			
			t = t.getCause();
			
		}
		
		final StringWriter buffer = new StringWriter();
		final PrintWriter writer = new PrintWriter(buffer);
		// The printed trace includes the whole chain of causes.
		e.printStackTrace(writer);
		String stacktrace = buffer.toString();
		
		Log.e("EmergencyHandler", "uncaughted exception: " + stacktrace);
        
		if (host != null) {
			
			Context context = host.getContext();
			if (context != null) {
	
				Intent intent = new Intent(context, BugReportActivity.class);
		    	intent.putExtra("anyview-bug-error", stacktrace);
		    	
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	context.startActivity(intent);
	        	
			}
			
			host.release();
			host = null;
		
		}
		
	}
    
}
