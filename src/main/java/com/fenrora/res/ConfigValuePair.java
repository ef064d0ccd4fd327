/*
 * Pairs a skin zip path with the name of its XML config entry, and looks the name up through
 * ResManager when none is given.
 */
package com.fenrora.res;

import android.text.TextUtils;

import java.io.File;

/**
 * 配置值对
 */
public class ConfigValuePair {
	public String zipPath;
	private String configName;

	ConfigValuePair(String zipPath, String config) {
		this.zipPath = zipPath;
		this.configName = config;
	}

	ConfigValuePair(String zipPath) {
		this.zipPath = zipPath;
		this.configName = ResManager.findXmlEntryName(zipPath);
	}

	String getConfigName() {
		// A null or empty name triggers the lookup again, so an empty result is retried on each
		// call.
		if (TextUtils.isEmpty(configName))
			this.configName = ResManager.findXmlEntryName(zipPath);
		return configName;
	}

	/** 判断zip文件是否存在 */
	boolean isZipExists() {
		boolean isExists = false;
		if(!TextUtils.isEmpty(zipPath))
		{
			File f = new File(zipPath);
			if(f.exists() && f.isFile())
			{
				isExists = true;
			}
		}
		return isExists;		
	}
}
