package com.qihoo.appstore.updatelib;

/** The app store's answer about an update of this app. */
public class AppInfo {
	public boolean newVersion;
	public long versionCode;
	public boolean saveUpdate;
	public long size;
	public long saveSize;
	public String updateTxt;
	public String versioName;
	public String downloadUrl;
}
