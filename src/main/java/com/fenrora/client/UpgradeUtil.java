/*
 * Helpers around the update check. One reports whether the download service is running. Two others
 * query the update endpoint with the app version, the platform name and the OS release.
 * fetchUpgrade does this synchronously and parses the reply. checkUpgrade does it asynchronously
 * and stores the result in AppPreferences.
 */
package com.fenrora.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.core.util.AppInfo;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeUtil {
	/**
	 * 检查是否正在下载
	 */
	public static boolean isUpgradeRunning(Context ctx) {
		boolean isRunning = false;
		ActivityManager mActivityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans at most 30 running services and matches the fully qualified class name, so this
		// string must follow any rename or move of UpgradService.
		List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager
				.getRunningServices(30);
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().toString()
					.equals("com.fenrora.client.UpgradService")) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public static UpgradeBean fetchUpgrade(Context ctx) {
		String upContent = HttpUtils2.getText(SynchroApi.checkUpdateUrl + "?version="
				+ AppInfo.getVersionName(ctx) + "&platform=android"+"&platform_version="+ Build.VERSION.RELEASE);

		if (upContent == null || "".equals(upContent)) {
			return null;
		}

		return UpgradeBean.parse(upContent);

	}
	public  void checkUpgrade(final Activity ctx){
		HttpHelper.getJsonWithContext(ctx, SynchroApi.checkUpdateUrl + "?version="+ AppInfo.getVersionName(ctx) + "&platform=android" +
						"&platform_version=" + Build.VERSION.RELEASE,
				new HttpHelper.SuccessCallback() {
					@Override
					public void onSuccess(String text) {
						if(!TextUtils.isEmpty(text)){
							AppLog.logVerbose(text);
							// Line breaks are stripped before parsing. If "latest" is missing or
							// any JSON step throws, nothing is stored and the last-check time is
							// left unchanged.
							text=text.replace("\r","").replace("\n","");
							UpgradeBean upgrade=new UpgradeBean();
							try {
								JSONObject json=new JSONObject(text);
								upgrade.isLatest=json.getBoolean("latest");
								if(!upgrade.isLatest){
									JSONObject up=json.getJSONObject("latest_version");
									upgrade.versionName=up.optString("version");
									upgrade.fileSize=up.optString("size");
									upgrade.notes=up.optString("notes");
									upgrade.action=up.optString("action");
									upgrade.isForce=up.optBoolean("forced");
									// The whole reply JSON is saved, not the filled UpgradeBean.
									// When the app is already current, the stored record is
									// cleared instead.
									AppPreferences.setUpgradeBean(ctx, json.toString());
								}else{
									AppPreferences.setUpgradeBean(ctx,"");//清除老版本的记录
								}
								AppPreferences.updateLastCheckUpgradeTime(ctx);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				},new HttpHelper.FailureCallback(){

					@Override
					public void onFailure(int httpCode) {
					}
				});
	}
}
