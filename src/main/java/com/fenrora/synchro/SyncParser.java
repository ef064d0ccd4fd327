/*
 * Turns a JSON array of server entries into SyncHolder objects, one per element, each tagged with
 * the parser's listType. Each entry's fields are copied with defaults for missing keys. Entries
 * whose id matches one in the holders list given at construction take that holder's local file
 * path.
 */
package com.fenrora.synchro;

import android.text.TextUtils;

import com.fenrora.util.FileUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncParser {

    private static SyncParser instance;
    int listType;
    ArrayList<SyncHolder> holders;
    
    public SyncParser(int listType,ArrayList<SyncHolder> holders) {
        this.listType = listType;
        this.holders = holders;
    }
    
    ArrayList<SyncHolder> parseHolders(JSONArray array) {
        ArrayList<SyncHolder> paging = new ArrayList<SyncHolder>();
        // One buffer serves every element for size formatting; fillHolder empties it after each
        // use.
        StringBuffer sb = new StringBuffer();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject json = array.optJSONObject(i);
            SyncHolder holder = new SyncHolder(listType);
            fillHolder(json, holder,sb);
            paging.add(holder);
        }
        return paging;
    }
    
    void restoreFilepath(SyncHolder holder) {
        long id = holder.getId();
        // Linear scan where the first holder with the same id wins and stops the loop; with no
        // match the holder keeps its defaults and is not marked local.
        for (SyncHolder h : holders) {
            if (id == h.getId()) {
                holder.setLocal(true);
                holder.setFilepath(h.getFilepath());
                break;
            } 
        }
    }
    
    void fillHolder(JSONObject json,SyncHolder holder,StringBuffer sb) {
        holder.setFilename(json.optString("name", ""));
        // The flag is inverted, so an entry without is_public counts as private.
        holder.setPrivate(!json.optBoolean("is_public", false));
        holder.setDescription(json.optString("description", ""));
        
        long fileSize = json.optLong("size",0);
        // A size of zero or less leaves the file size unset; clearing sb afterwards keeps the next
        // entry's text from being appended to this one.
        if (fileSize > 0){
            FileUtils.appendSize(sb,  fileSize);
            holder.setFileSize(sb.toString());
            sb.delete(0, sb.length());
        }
        holder.setType(json.optString("type", "channel"));
        holder.setId(json.optInt("id", 0));
        holder.setCreateTime(json.optLong("create_time", 0));
        holder.setFileUrl(json.optString("file_url", ""));
        
        String url = json.optString("origin_url", "");
        holder.setMd5(json.optString("md5", ""));
        
        // origin_url takes precedence, and url is read only when origin_url is absent or empty.
        if (TextUtils.isEmpty(url))
            url =json.optString("url", "");
        holder.setUrl(url);
        holder.setIcon(json.optString("icon",""));
        holder.setSourceType(json.optInt("source_type", 2));
        restoreFilepath(holder);
    }
}
