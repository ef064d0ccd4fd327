/*
 * Handles uncaught exceptions by walking the cause chain. If an UnsatisfiedLinkError or
 * OutOfMemoryError appears anywhere in it, SelfFixActivity opens with a matching tip string. Any
 * other throwable opens BugReportActivity carrying its full stack trace. In each case
 * handleEmergency() runs and the callback reference is then cleared, so a later uncaught exception
 * is only logged.
 */
package com.fenrora.core.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrora.R;
import com.fenrora.api.Emergencyable;
import com.fenrora.core.BugReportActivity;
import com.fenrora.core.SelfFixActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 当程序发生Uncaught异常的时候,有该类来接管程序,并记录发送错误报告
 */
public final class EmergencyHandler implements Thread.UncaughtExceptionHandler {
    static final String TAG = "EmergencyHandler";

    /**
     * Set to null after the first handled emergency; from then on nothing but logging happens.
     */
    private Emergencyable mEmergency;

    public EmergencyHandler(Emergencyable emergency) {
        mEmergency = emergency;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String breakPointOrBug = null;
        Throwable exception = ex;
        // Checks the top throwable and then each nested cause, so a RuntimeException wrapping an
        // OutOfMemoryError still takes the self-fix path, and the first matching type wins.
        while (exception != null) {
            Log.e(TAG, "Exception Cause: " + exception.getClass().getName() + exception.getMessage());
            if (exception instanceof UnsatisfiedLinkError) {
                if (mEmergency != null) {
                    Context context = mEmergency.getContext();
                    if (context != null) {
                        Intent intent = new Intent(context, SelfFixActivity.class);
                        intent.putExtra("fix-tip-text",
                                context.getString(R.string.self_fix_tip_text_for_loss_lib));
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                        // that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    mEmergency.handleEmergency();
                    mEmergency = null;

                }
                // Returns without writing the stack-trace log below.
                return;
            } else if (exception instanceof OutOfMemoryError) {
                if (mEmergency != null) {
                    Context context = mEmergency.getContext();
                    if (context != null) {
                        Intent intent = new Intent(context, SelfFixActivity.class);
                        intent.putExtra("fix-tip-text",
                                context.getString(R.string.self_fix_tip_text_for_out_memory));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    mEmergency.handleEmergency();
                    mEmergency = null;
                }
                return;
            }
            exception = exception.getCause();
        }

        // Reached only when no cause matched; the trace printed is that of the top-level
        // throwable, including its causes.
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        breakPointOrBug = writer.toString();
        Log.e(TAG, "uncaughted exception: " + breakPointOrBug);
        
        if (mEmergency != null) {
            Context context = mEmergency.getContext();
            if (context != null) {
                Intent intent = new Intent(context, BugReportActivity.class);
                intent.putExtra("anyview-bug-error", breakPointOrBug);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // Runs even when there is no context to open the report screen.
            mEmergency.handleEmergency();
            mEmergency = null;
        }
    }
}
