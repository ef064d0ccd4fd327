/*
 * Parses an upgrade-check response into a latest-version flag and the details of the newest
 * version. parse never returns null: malformed JSON is printed and leaves every field at its
 * default. When latest_version is absent the version fields stay null, and keys missing inside it
 * give empty strings or false.
 */
package com.fenrora.reader.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeBean {
	public String action;
	
    public String fileSize;
    
    public boolean isForce;   //是否强制升级
    
    public boolean isLatest;  //是否是最新版本
    
    public String notes;      //升级日志
    
    public String versionName;
    
    public static UpgradeBean parse(String jsonStr)
    {
    	UpgradeBean upgradeBean=new UpgradeBean();
    	try {
			JSONObject json=new JSONObject(jsonStr);
			upgradeBean.isLatest=json.optBoolean("latest");
			JSONObject jsonLatestVersion=json.optJSONObject("latest_version");
			if(jsonLatestVersion!=null)
			{
				upgradeBean.versionName=jsonLatestVersion.optString("version");
				upgradeBean.fileSize=jsonLatestVersion.optString("size");
				upgradeBean.isForce=jsonLatestVersion.optBoolean("forced");
				upgradeBean.notes=jsonLatestVersion.optString("notes");
                upgradeBean.action=jsonLatestVersion.optString("action");			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return upgradeBean;
    }
}
