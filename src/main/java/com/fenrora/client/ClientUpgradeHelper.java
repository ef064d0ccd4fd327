/*
 * Asks the server whether a newer app version exists, sending the current version name and the
 * Android release as query parameters. startTaskCheckUpgrade makes the call through HttpUtils
 * callbacks and stores the outcome in shared preferences. getAppInfo gets the reply directly from
 * Conn.get and parses it into an UpgradeBean. isWorked checks whether a service with a fixed class
 * name is among the running services.
 */
package com.fenrora.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fenrora.adisk.util.Conn;
import com.fenrora.adisk.util.HttpUtils;
import com.fenrora.core.util.VersionInfo;
import com.fenrora.data.SharedPreferenceHelper;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.synchro.ADiskPort;
import com.dravirio.util.PLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpgradeHelper {
	public void startTaskCheckUpgrade(final Activity mContext) {
		String url = ADiskPort.CHECK_UPATE
				+ "?version="+VersionInfo.getVerName(mContext)+"&platform=android&platform_version=" + Build.VERSION.RELEASE;
		HttpUtils.OnSucess os = new HttpUtils.OnSucess() {

			@Override
			public void onSucess(String content) {
				if (!TextUtils.isEmpty(content)) {
					PLog.i(content);
					content = content.replace("\r", "");
					content = content.replace("\n", "");
					UpgradeBean updaUpgradeBean = new UpgradeBean();
					try {
						JSONObject jsonObj = new JSONObject(content);
						// getBoolean throws JSONException when "latest" is missing or not a
						// boolean, which skips both preference writes below, including the upgrade
						// time.
						boolean isLatest = jsonObj.getBoolean("latest");
						updaUpgradeBean.isLatest = isLatest;
						if (!isLatest) {
							JSONObject versionObj = jsonObj
									.getJSONObject("latest_version");
							updaUpgradeBean.versionName = versionObj.optString("version");
							updaUpgradeBean.fileSize = versionObj.optString("size");
							updaUpgradeBean.notes = versionObj.optString("notes");
							updaUpgradeBean.action = versionObj.optString("action");
							updaUpgradeBean.isForce = versionObj.optBoolean("forced");
							// 存储upgradeBean
							SharedPreferenceHelper.savePreferenceUpgradeBean(
									mContext, jsonObj.toString());
						}else{
							// When the app is already on the latest version, the stored upgrade
							// JSON is replaced, so no earlier offer stays saved.
							SharedPreferenceHelper.savePreferenceUpgradeBean(
									mContext, "");
						}
						// The check time is saved after either branch, but only when parsing got
						// this far.
						SharedPreferenceHelper.saveUpgradeTime(mContext);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		};
		// HTTP failures are ignored: nothing is stored and the upgrade time is not updated.
		HttpUtils.OnFailed onFailed = new HttpUtils.OnFailed() {

			@Override
			public void onFailed(int status) {

			}
		};
		HttpUtils.get((Context) mContext, url, os, onFailed);
	}

	public static boolean isWorked(Context context) {
		ActivityManager myManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
				.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().toString()
					.equals("com.fenrora.client.UpgradService")) {
				return true;
			}
		}
		return false;
	}

	public static UpgradeBean getAppInfo(Context context) {
		String url = ADiskPort.CHECK_UPATE
				+ "?version="+VersionInfo.getVerName(context)+"&platform=android&platform_version="
				+ Build.VERSION.RELEASE;
		// Conn.get returns the body directly, so this call waits for the response; a null or empty
		// body gives null.
		String result = Conn.get(url);
		if (null != result && !"".equals(result)) {

			UpgradeBean bean = UpgradeBean.parse(result);

			return bean;
		}
		return null;
	}
}
