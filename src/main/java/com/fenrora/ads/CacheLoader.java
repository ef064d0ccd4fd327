/*
 * Fetches a URL again only after an expiry window measured in minutes. refresh reads the minute of
 * the last fetch from the private CacheLoader preferences, keyed by CL_ plus the URL's hashCode,
 * and if that minute is stale it runs a NetworkTask on a new thread with this object as listener.
 * onStatusChanged then stores the current minute under the same key and hands the body to the
 * callback.
 */
package com.fenrora.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;

import java.io.Serializable;

public class CacheLoader implements StatusListener, Serializable {

    private static final long serialVersionUID = -7971235594743935577L;
    
    private static final String TAG = "CacheLoader";
    private static final String PREF_KEY_PREFIX = "CL_";
    private final Activity activity;
    
    private String url = "";
    private final LoadCallback callback;
    private final int expireMinutes;
    public CacheLoader(Activity activity, String url, int expireMinutes, LoadCallback callback) {
        super();
        this.activity = activity;
        this.url = url;
        this.expireMinutes = expireMinutes;
        this.callback = callback;
    }
    
    public void refresh() {
        if(null != url) {
            long now, time;
            now = System.currentTimeMillis() / 60000L;
            SharedPreferences pref = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            time = pref.getLong(PREF_KEY_PREFIX + url.hashCode(), 0L);
            // Times are whole minutes since the epoch, and a missing stamp reads as 0, so the
            // first call fetches. With expireMinutes 30 and a stamp of 1000, minute 1031 fetches
            // and minute 1030 does not.
            if(time + expireMinutes < now) {
                NetworkTask task = TaskFactory.obtain(url, this);
                new Thread(task).start();
            }
        }
    }
    
    @Override
    public Context getContext() {
        return activity;
    }
    
    @Override
    public void onStatusChanged(NetworkTask task, TaskStatus status) {
        if(status == TaskStatus.WAITING_HANDLE) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
            editor.putLong(PREF_KEY_PREFIX + url.hashCode(), System.currentTimeMillis() / 60000L);
            editor.commit();
            if(null != callback) {
                // getResponseBody returns byte[], so this call resolves to the Object overload of
                // onResult, with status 1.
                callback.onResult(1, task.getResponseBody());
            }
        }
    }
    
    public interface LoadCallback {
        
        void onResult(int status, String data);
        
        void onResult(int status, Object body);
    }
}
