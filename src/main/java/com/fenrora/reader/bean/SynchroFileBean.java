/*
 * Holds one synchronized file's metadata and its local download state, and converts it to and from
 * a JSONObject using the same key names in both directions. parseJSON builds an instance from an
 * object and createJSONObject writes it back, so a field added to one must be added to the other
 * to survive a round trip.
 */
package com.fenrora.reader.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class SynchroFileBean {

    /**
     * Values for downloadStatus; parseJSON falls back to PRE_DOWNLOAD when the "status" key is
     * absent.
     */
    public static final int PRE_DOWNLOAD = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    public static final int UPDATE = 3;

    public String title; // 文件的名字
    public String originUrl; // 文件的原始路径
    public String fileUrl; // 网络文件的路径或本地文件的路径
    public long createTime; // 创建时间
    public String type; // 文件类型
    public int id; // 文件编号
    public int size; // 文件大小
    public int downloadStatus; // 下载状态
    public String downloadPath; // 下载到本地路径
    /**
     * Neither read by parseJSON nor written by createJSONObject, so it comes back false after any
     * round trip through JSON.
     */
    public boolean isInUsing = false;
    
    public SynchroFileBean() {
    }

    /**
     * Returns null for null input. A missing title, file_url, create_time, id or size throws
     * JSONException, while origin_url, type, status and download_path fall back to defaults.
     */
    public static SynchroFileBean parseJSON(JSONObject json) throws JSONException {
        SynchroFileBean beanInfo = null;
        if (json != null) {
            beanInfo = new SynchroFileBean();
            beanInfo.title = json.getString("title");
            beanInfo.originUrl = json.optString("origin_url", "");
            beanInfo.fileUrl = json.getString("file_url");
            beanInfo.createTime = json.getLong("create_time");
            beanInfo.type = json.optString("type");
            beanInfo.id = json.getInt("id");
            beanInfo.size = json.getInt("size");
            beanInfo.downloadStatus = json.optInt("status", PRE_DOWNLOAD);
            beanInfo.downloadPath = json.optString("download_path", "");
        }

        return beanInfo;
    }

    public JSONObject createJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("origin_url", originUrl);
        json.put("file_url", fileUrl);
        json.put("create_time", createTime);
        json.put("type", type);
        json.put("id", id);
        json.put("size", size);
        json.put("status", downloadStatus);
        json.put("download_path", downloadPath);
        return json;
    }

    @Override
    public String toString() {
        return "SynchroFileBean [title=" + title + ", originUrl=" + originUrl + ", fileUrl=" + fileUrl
                + ", createTime=" + createTime + ", type=" + type + ", id=" + id + ", size=" + size
                + ", downloadStatus=" + downloadStatus + ", downloadPath=" + downloadPath + ", isInUsing=" + isInUsing
                + "]";
    }

}
