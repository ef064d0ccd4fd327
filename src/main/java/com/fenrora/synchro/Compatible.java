/*
 * Imports a legacy sync list from synchro.db in the PathHolder.SYS directory into the caller's
 * holder list, then deletes that file. loadOldData reads the whole file as UTF-8 text and hands it
 * to the array parser. The array parser turns each JSON object whose download_path still exists
 * into a SyncHolder with which value 0, marked synchronized, and renames the downloaded file. The
 * per-object parser copies the remaining fields.
 */
package com.fenrora.synchro;

import com.fenrora.core.util.PathHolder;
import com.fenrora.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Compatible {

	public void loadOldData(ArrayList<SyncHolder> holders) {
		File file = new File(PathHolder.SYS + "synchro.db");
		if(file.exists()) {
            try {
				FileInputStream inputStream = new FileInputStream(file);
				byte[] data;
				try {
					data = new byte[inputStream.available()];
					inputStream.read(data);
				} finally {
					inputStream.close();
				}
				String jsStr = new String(data,"utf-8");

				parse(holders,jsStr);
				
				// Runs even when the JSON was malformed, because parse catches JSONException
				// itself; only an IOException while reading leaves the file in place.
				file.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
		}
	}

	private void parse(ArrayList<SyncHolder> holders, String jsStr) {

        JSONTokener jsonTokener = new JSONTokener(jsStr);
        try {
            JSONArray jsa = new JSONArray(jsonTokener);
            
            StringBuffer sb = new StringBuffer();
            
            for(int i = 0,c = jsa.length();i<c;i++) {
                JSONObject jso = jsa.optJSONObject(i);
                String downloadPath = jso.optString("download_path","");
                
                File f = new File(downloadPath);
                if(!f.exists())continue;
                SyncHolder h = new SyncHolder(0);
                
                parse(jso,h,sb);
                
                // rename the old download to sync_<id><ext>
                String namestr = f.getName();
                int index = namestr.lastIndexOf(".");
                // Keeps the last extension: id 42 with book.txt gives sync_42.txt, and a name
                // without a dot gives sync_42. If the rename fails, the holder keeps the original
                // path.
                namestr = "sync_" + h.getId() + (index >= 0 ? namestr.substring(index) : "");
                File nf = new File(f.getParentFile(),namestr);
                if(!f.renameTo(nf)) nf = f;
                h.setFilepath(nf.getAbsolutePath());
                h.setSynchronized(true);
                
                holders.add(h);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        
    }
    private void parse(JSONObject jso, SyncHolder h, StringBuffer sb) {
        h.setId(jso.optInt("id",0));
        h.setFilename(jso.optString("title",""));
        h.setOriginUrl(jso.optString("origin_url",""));
        h.setHref(jso.optString("file_url",""));
        h.setDate(jso.optLong("create_time",0));
        long size = jso.optLong("size",0);
        if(size > 0) {
            Utility.sizeString(sb, size);
            h.setSize(sb.toString());
            // sb is shared by every entry of the array, so it is emptied after each size string is
            // taken.
            sb.delete(0, sb.length());
        }
    }
}
