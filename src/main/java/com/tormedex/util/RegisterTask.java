/*
 * Runs one registration attempt for RegisterManager as an AsyncTask. doInBackground calls
 * registerInBackground on a worker thread; onPostExecute runs finishRegister on the main thread,
 * which notifies the manager's callbacks and clears its registerTask slot. The running flag, read
 * by RegisterManager.requestRegister, is true only while register is executing.
 */
package com.tormedex.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

class RegisterTask extends AsyncTask {
            final RegisterManager owner;
            volatile boolean running = false;
            /**
             * Passed to register as force, so true registers again even when a user id is stored.
             */
            boolean retry = false;// 重新注册标记
            Context context;

            public RegisterTask(RegisterManager owner, Context context, boolean retry) {
                        super();
                        this.owner = owner;
                        this.context = context;
                        this.retry = retry;
            }

            /**
             * Always returns a map whose "result" is "success" or "failed", with a "msg" on
             * failure; no network, or any exception, gives "failed".
             */
            protected synchronized Map registerInBackground(Void... params) {

                        Map result = new HashMap();
                        try {
                                    if (!NetworkUtils.isNetworkAvailable(context)) {
                                                result.put("result", "failed");
                                                result.put("msg", "无网络连接");
                                    } else {
                                                // Set only after the network check and cleared in
                                                // finally on every path.
                                                running = true;
                                                result = owner.register(result, context, retry);
                                                Object ret = result.get("result");
                                                // register leaves "result" unset when the server
                                                // rejects the request, so anything other than
                                                // "success" is rewritten here as a failure.
                                                if ("success".equals(ret)) {
                                                            // ok
                                                } else {
                                                            result.put("result", "failed");
                                                            result.put("msg", "注册失败");
                                                }
                                    }
                        } catch (Exception e) {
                                    LogUtil.logException(e);
                                    result.put("result", "failed");
                                    result.put("msg", "注册失败");
                        } finally {
                                    running = false;
                        }
                        return result;
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void start() {
                        // From Honeycomb on, execute() runs tasks one at a time, so the thread
                        // pool executor is used to run this task in parallel with other
                        // AsyncTasks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                                    super.execute();
                        }
            }

            /**
             * Notifies first, then clears owner.registerTask; once it is cleared, the next
             * requestRegister creates a new task.
             */
            protected void finishRegister(Map result) {
                        owner.notifyResults(result);
                        super.onPostExecute(result);
                        this.cancel(true);
                        owner.registerTask = null;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                        return registerInBackground();
            }

            @Override
            protected void onPostExecute(Object  result) {
                        finishRegister((Map) result);
            }
}
