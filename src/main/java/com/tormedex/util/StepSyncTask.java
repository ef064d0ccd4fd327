/*
 * Runs on its own thread to send one step report through DataRequestManager.getCommonRecord,
 * passing the step name and the urlMethod value held in code. On status "0" it stores the same
 * AppPrefs flag key that StepSync checks and reports 0; a null result, any other status or any
 * exception reports -1.
 */
package com.tormedex.util;

import android.content.Context;

import com.tormedex.net.DataRequestManager;
import com.tormedex.pub.PublicResInfo;

final class StepSyncTask implements Runnable {
            final Context context;
            final String stepName;
            final String code;
            final String channel;
            final StepCallback callback;

            StepSyncTask(Context context, String stepName, String code, String channel, StepCallback callback) {
                        this.context = context;
                        this.stepName = stepName;
                        this.code = code;
                        this.channel = channel;
                        this.callback = callback;
            }

            @Override
            public void run() {
                        // The callback is invoked on this worker thread.
                        try {
                                    PublicResInfo result;
                                    DataRequestManager requester;
                                    requester = DataRequestManager.getInstance(context);
                                    result = requester.getCommonRecord(stepName, code);
                                    // Exceptions, including any raised by this status check, are
                                    // dropped and end in the -1 report below.
                                    if (result != null && "0".equals(result.getPublicRes().getStatus())) {
                                                String key = "sys.upstep" + channel + "." + stepName;
                                                AppPrefs prefs = AppPrefs.getInstance(context);
                                                prefs.putBoolean(key, true);
                                                StepSync.notifyCallback(callback, 0);
                                                // Returning here keeps the failure report below from
                                                // also firing.
                                                return;
                                    }
                        } catch (Exception e) {
                        }
                        StepSync.notifyCallback(callback, -1);
            }
}
