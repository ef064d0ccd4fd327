/*
 * Shares a local file through a remote file service and reports the link to a callback, running
 * off the main thread as an AsyncTask. The file's MD5 is looked up on the server first, and on a
 * match a share link is requested for that id right away. Otherwise the file is uploaded as
 * multipart form data, with text files zipped first and the zip deleted afterwards, and the MD5
 * lookup is repeated to find the new id. Every request carries the SynchroApi access token, and
 * onShareLink receives ("", null, 0) on failure.
 */
package com.fenrora.synchro;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenrora.core.util.Md5Util;
import com.fenrora.util.FileUtils;
import com.fenrora.util.ZipUtils;
import com.tormedex.util.AssetUtils;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadTask extends AsyncTask {
    /**
     * The caller supplies the file path through getFilePath and receives the link and its validity
     * time through onShareLink.
     */
    public static interface UploadCallback {
        public Context getContext();
        public void onShareLink(String filename,String link,long expireTime);
        public String getFilePath();
    }
    
    /**
     * Builds the zip beside the source file by replacing the last extension of filename. For
     * example, "notes.txt" becomes "notes.zip", or "temp_notes.zip" if that name is taken. Returns
     * null if zipping throws.
     */
    public static final File zipFile(File file,String filename) {
        try {
            int index = filename.lastIndexOf(".");
            if (index > 0)
                filename = filename.substring(0,index);
            filename += ".zip";
            File zipFile = new File(file.getParentFile(),filename);
            if (zipFile.exists()) {
                filename = "temp_" + filename;
                zipFile = new File(file.getParentFile(),filename);
            }
            ZipUtils.zipFile(file.getAbsolutePath(), zipFile.getAbsolutePath());
            return zipFile;
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Only the text from the last dot on is compared, case-sensitively. So "/sdcard/a.jpg" yields
     * ".jpg" and image/jpeg, while "A.JPG" or a name without a dot falls back to
     * application/octet-stream.
     */
    private String getMimeType(String path) {
        String type = "application/octet-stream";
        String suffix = "";
        int index = path.lastIndexOf(".");
        if (index > 0) 
            suffix = path.substring(index);
        if (".txt".equals(suffix))
            type =  "text/plain";
        else if (".zip".equals(suffix))
            type =  "application/x-zip-compressed";
        else if (".rar".equals(suffix))
            type =  "application/x-rar-compressed";
        else if (".epub".equals(suffix))
            type =  "application/epub+zip";
        else if (".umd".equals(suffix))
            type =  "application/x-umd";
        else if (".jpeg".equals(suffix))
            type =  "image/jpeg";
        else if (".jpg".equals(suffix))
            type =  "image/jpeg";  
        return type;
    }
    
    /**
     * Posts the file id as a form field and passes the returned link and valid_time to the
     * callback under the given filename; an empty body or any exception reports ("", null, 0)
     * instead.
     */
    private void fetchShareLink(int id,UploadCallback active,String filename) {
        String url = SynchroApi.apanUserUrl + SynchroApi.getUserId() + "/files/share";
        HttpPost httpPost = new HttpPost(url);
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("file_id", String.valueOf(id)));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("Authorization","token " + SynchroApi.getAccessToken());
            String body = SynchroApi.fetchResponseBody(httpPost);
            if (TextUtils.isEmpty(body))
                active.onShareLink("",  null, 0);
            else {
                JSONObject json = new JSONObject(body);
                String link = json.optString("link", "");
                long expire = json.optLong("valid_time", 0);
                active.onShareLink(filename, link, expire);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            active.onShareLink("",  null, 0);
        }
    }
    
    /**
     * The server answers with a JSON array of files having this MD5, and only the first entry's id
     * is used. This returns true once a match is found, even if fetching the link then fails,
     * because fetchShareLink reports that failure itself. False means no match, an empty response
     * or unparsable JSON, and nothing has been reported yet.
     */
    private boolean shareByMd5(UploadCallback active,String md5,String filename) {
        String url = SynchroApi.apanUserUrl + SynchroApi.getUserId() + "/files/search/md5/" + md5;
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Authorization","token " + SynchroApi.getAccessToken());
        String responseBody = SynchroApi.fetchResponseBody(httpGet);
        if (responseBody != null && !"".equals(responseBody)) {
            //ret is json array
            try {
                JSONArray array = new JSONArray(responseBody);
                if (array.length() > 0) {
                    int id = array.getJSONObject(0).optInt("id", 0);
                    fetchShareLink(id,active,filename);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }   
        } 
        return false;
    }
    
    /**
     * Writes the multipart body by hand: an optional compressed=true field, the file part header,
     * the raw file bytes and the closing delimiter. Returns the success flag of the JSON reply, or
     * false on any exception.
     */
    private boolean uploadFile(File file,String filename, boolean compressed) {
        // start upload new file
        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream fis = null;
        InputStream is = null;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("------anyviewforandroidfileupload").append("\r\n");
            if (compressed) {
            builder.append("Content-Disposition: form-data; name=\"")
                    .append("compressed\"\r\n\r\n")
                    .append("true\r\n")
                    .append("------anyviewforandroidfileupload").append("\r\n");
            }
        builder.append("Content-Disposition: form-data; name=\"").append("file_to_upload\"; filename=\"")
                    .append(file.getName() + "\"\r\n")
                    .append("Content-Type: " + getMimeType(file.getAbsolutePath()) + "\r\n\r\n");
            byte[] startBytes = builder.toString().getBytes("UTF-8");
            byte[] endBytes = ("\r\n"+"------anyviewforandroidfileupload"+"--\r\n").getBytes("UTF-8");
            String url = SynchroApi.apanUserUrl + SynchroApi.getUserId() + "/files/upload";
            URL connectURL = new URL(url);
            conn = (HttpURLConnection) connectURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization","token " + SynchroApi.getAccessToken());
            // The header gives the boundary without the two leading dashes that the body lines
            // carry, since each multipart delimiter is "--" followed by the boundary.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + "----anyviewforandroidfileupload");
            // The length is fixed up front as prefix plus file size plus suffix, so the bytes
            // written below must add up to exactly this sum.
            conn.setRequestProperty("Content-Length", String.valueOf(startBytes.length
                    + file.length() + endBytes.length));
            conn.setDoOutput(true);
            os = conn.getOutputStream();
            fis = new FileInputStream(file);
            os.write(startBytes);
            byte[] data = new byte[4096];
            int len = 0;
            while ((len = fis.read(data)) != -1) {
                os.write(data, 0, len);
            }
            os.write(endBytes);
            fis.close();
            os.flush();
            os.close();
            is = conn.getInputStream();
            // read the whole response, available() may report only part of it
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            while ((len = is.read(data)) != -1) {
                response.write(data, 0, len);
            }
            is.close();
            String resString = new String(response.toByteArray(), "utf-8");
            JSONTokener jsonParser = new JSONTokener(resString);
            JSONObject json = new JSONObject(jsonParser);
            conn.disconnect();
            return json.optBoolean("success", false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();    
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AssetUtils.closeQuietly(fis);
            AssetUtils.closeQuietly(os);
            AssetUtils.closeQuietly(is);
            if (conn != null)
                conn.disconnect();
            // A compressed upload was sent from the temporary zip made by zipFile, so it is
            // removed whatever the outcome, while an uncompressed file is left alone.
            if (compressed && file != null)
                file.delete();
        }
        return false;
    }
    
    protected String runSync(UploadCallback... callbacks) {
        // Only the first callback is used; an empty array throws.
        UploadCallback active = callbacks[0];
        File file = new File(active.getFilePath());
        // The hash comes from the original file before any zipping and is reused for the lookup
        // after upload.
        String md5 = Md5Util.md5OfFile(file);
        //check first
        String filename = FileUtils.getFileName(active.getFilePath(),true);
        // If the upload fails, or the second lookup finds nothing, onShareLink gets ("", null, 0).
        if (!shareByMd5(active,md5,filename)) {
            //start upload new file
            File toUploadFile;
            boolean shared;
            // text files are zipped before upload
            if (filename.endsWith(".txt")) {
                toUploadFile = zipFile(file, filename);
                shared = uploadFile(toUploadFile, filename,true) && shareByMd5(active,md5,filename);
            } else {
                toUploadFile = file;
                shared = uploadFile(toUploadFile, filename,false) && shareByMd5(active,md5,filename);
            }
            if (!shared)
                active.onShareLink("",  null, 0);
        }

        return null;
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf retypes the untyped AsyncTask parameters as an UploadCallback array for
        // runSync, and an element of another type raises ArrayStoreException. The result is always
        // null.
        return runSync(java.util.Arrays.copyOf(params, params.length, UploadCallback[].class));
    }
}
