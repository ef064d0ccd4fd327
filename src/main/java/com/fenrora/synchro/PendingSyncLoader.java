/*
 * Imports a list of pending sync files from synchro.db in the app's system directory.
 * loadPendingFiles reads the whole file as UTF-8 text and passes it to parseSyncList.
 * parseSyncList parses a JSON array and turns each entry whose download_path exists on disk into a
 * SyncHolder through fillHolder. It then renames that file after the entry's id and appends the
 * holder to the caller's list. The database file is deleted once parsing returns.
 */
package com.fenrora.synchro;

import com.fenrora.util.FileUtils;
import com.fenrora.core.util.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PendingSyncLoader {

    private void parseSyncList(ArrayList<SyncHolder> list, String text)
    {
        JSONTokener tokener = new JSONTokener(text);
        try
        {
            // Only malformed text makes the JSONArray constructor throw, and in that case nothing
            // is added to the list; the opt getters in the loop do not throw.
            JSONArray jsonArray = new JSONArray(tokener);
            // One buffer is reused to format every entry's size, and fillHolder empties it after
            // each use.
            StringBuffer sb = new StringBuffer();
            int len = jsonArray.length();
            for (int i = 0; i < len; ++i)
            {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // A missing path gives an empty string, whose File does not exist, so that entry
                // is skipped.
                String filepath = jsonObject.optString("download_path", "");

                File file = new File(filepath);
                if(file.exists())
                {
                    // fillHolder replaces the id passed here with the entry's "id" value.
                    SyncHolder holder = new SyncHolder(0);
                    fillHolder(jsonObject, holder, sb);
                    String filename = file.getName();
                    int separatorPosition = filename.lastIndexOf(".");
                    // files without an extension keep none
                    String extension = separatorPosition >= 0 ? filename.substring(separatorPosition) : "";
                    // Only the text after the last dot is kept: "notes.tar.gz" with id 42 becomes
                    // "sync_42.gz".
                    String newFilename = "sync_" + holder.getId() + extension;
                    File newFile = new File(file.getParentFile(), newFilename);
                    file.renameTo(newFile);
                    holder.setFilepath(newFile.getAbsolutePath());
                    holder.setDownloaded(true);
                    list.add(holder);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void fillHolder(JSONObject jsonObject, SyncHolder holder, StringBuffer sb)
    {
        // Absent keys fall back to 0 or an empty string, so a partial entry still yields a holder.
        int id = jsonObject.optInt("id", 0);
        holder.setId(id);
        String title = jsonObject.optString("title", "");
        holder.setFilename(title);
        String originUrl = jsonObject.optString("origin_url", "");
        holder.setOriginUrl(originUrl);
        String fileUrl = jsonObject.optString("file_url", "");
        holder.setFileUrl(fileUrl);
        long uploadTime = jsonObject.optLong("create_time", 0);
        holder.setCreateTime(uploadTime);
        long size = jsonObject.optLong("size", 0);
        // A size of 0 or a missing size leaves the holder's file size unset.
        if (size > 0)
        {
            FileUtils.appendSize(sb, size);
            String fileSizeStr = sb.toString();
            holder.setFileSize(fileSizeStr);
            // Clearing the buffer keeps this entry's text from prefixing the next entry's size.
            sb.delete(0, sb.length());
        }
    }



    public void loadPendingFiles(ArrayList<SyncHolder> list)
    {
        File file = new File(AppPaths.SYS_DIR + "synchro.db");
        if (file.exists())
        { //read
            try
            {
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buf;
                try
                {
                    buf = new byte[inputStream.available()];
                    //noinspection ResultOfMethodCallIgnored
                    inputStream.read(buf);
                }
                finally
                {
                    inputStream.close();
                }
                // The file is deleted after parsing even when the JSON was malformed; a read
                // failure jumps to the catches and leaves the file in place.
                parseSyncList(list, new String(buf, "utf-8"));
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
