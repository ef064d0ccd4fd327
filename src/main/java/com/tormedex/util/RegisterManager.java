/*
 * Registers the device for a user id while other code waits for the outcome through PayCallback
 * listeners. requestRegister queues a callback, then either answers at once from the stored user
 * id or starts a background RegisterTask. That task calls the synchronized register method on a
 * worker thread and passes its result map to notifyResults, which calls every queued callback and
 * empties the queue. A result map counts as success only when its "result" entry equals "success".
 */
package com.tormedex.util;

import android.content.Context;
import android.text.TextUtils;

import com.tormedex.bean.RegisterBean;
import com.tormedex.bean.RegisterParameter;
import com.tormedex.net.DataRequestManager;
import com.tormedex.pay.PayCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class RegisterManager {
            /**
             * Single shared instance created when the class loads; getInstance always returns it.
             */
            private static RegisterManager instance = new RegisterManager();

            // for asynchronous background register
            RegisterTask registerTask = null;
            /**
             * PayCallback listeners waiting for the current registration result; notifyResults
             * empties the list after each delivery.
             */
            ArrayList callbacks;
            Executor executor;

            public RegisterManager() {
                        this.callbacks = new ArrayList();
                        this.executor = Executors.newSingleThreadExecutor();
            }

            public static RegisterManager getInstance() {
                        return instance;
            }

            /**
             * A null map, or one without "result", fails every callback, and onFail receives that
             * map; on success onSuccess gets code 0. Clearing the list at the end means each
             * queued callback hears only one result.
             */
            final synchronized void notifyResults(Map result) {
                        if (this.callbacks.isEmpty()) return;
                        String resultValue = "";
                        if (result != null) resultValue = (String) result.get("result");
                        ArrayList callbacks;

                        callbacks = this.callbacks;
                        for (PayCallback callback : (ArrayList<PayCallback>) callbacks) {
                                    if ("success".equals(resultValue))
                                                callback.onSuccess(0, result);
                                    else
                                                callback.onFail(result);
                        }
                        callbacks.clear();
            }

            /**
             * Without force, an existing user id short-circuits with a success result. Otherwise a
             * register request is sent with parameters built from the context; an accepted one
             * stores the new user id and gives a success result. Synchronized, so only one call
             * runs at a time.
             */
            public synchronized Map register(Map result, Context context, boolean force) throws JSONException {
                        AppPrefs prefs;
                        String uid;
                        prefs = AppPrefs.getInstance(context);
                        uid = prefs.getUserId();
                        if (!force && !TextUtils.isEmpty(uid)) {
                                    result.put("msg", "已注册");
                                    result.put("result", "success");
                        } else {
                                    // Called from RegisterTask.doInBackground, so the network
                                    // request here runs on a worker thread.
                                    RegisterParameter param = new RegisterParameter(context);
                                    DataRequestManager manager = DataRequestManager.getInstance(context);
                                    RegisterBean bean = manager.register(param);
                                    // Status "0" in the public bean marks acceptance; any other
                                    // status, or a null bean, leaves "result" unset, and
                                    // RegisterTask turns that into a failure.
                                    if (bean != null && "0".equals(bean.getPublicBean().getStatus())) {
                                                // Saves the new user id with the bean's basicUrl, so
                                                // later requestRegister calls find it and answer
                                                // success at once.
                                                prefs.saveUserId(bean.getUserId(), bean.basicUrl);
                                                result.put("result", "success");
                                    }
                        }
                        return result;
            }

            /**
             * The callback is queued before any check, so both the immediate path and a running
             * task's later notifyResults reach it.
             */
            public void requestRegister(Context context, PayCallback callback) {
                        if (callback != null) {
                                    this.callbacks.add(callback);
                        }
                        AppPrefs prefs;
                        String uid;
                        prefs = AppPrefs.getInstance(context);
                        uid = prefs.getUserId();
                        // A stored id means success is delivered right away to every queued
                        // callback, including earlier ones still waiting.
                        if (!TextUtils.isEmpty(uid)) {
                                    Map result = new HashMap();
                                    result.put("msg", "已注册");
                                    result.put("result", "success");
                                    this.notifyResults(result);
                        } else {
                                    // A running task will notify all queued callbacks, this new
                                    // one included, so no second task is started.
                                    if (this.registerTask != null) {
                                                if (this.registerTask.running) {
                                                            // register task is running
                                                            return;
                                                } else {
                                                            // cancel the task that is no longer running
                                                            this.registerTask.cancel(true);
                                                }
                                    }

                                    // force is false, so register still answers success without a
                                    // request if an id was stored in the meantime.
                                    this.registerTask = new RegisterTask(this, context, false);
                                    this.registerTask.start();
                        }
            }
}
