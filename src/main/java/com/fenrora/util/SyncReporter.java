/*
 * Gathers a report as a JSON object holding the signed-in account when a session exists, some
 * device fields, and a "books" array of pending entries pulled one by one from FileMd5Database. A
 * gzip helper turns a string into compressed UTF-8 bytes, and a static helper copies one file to
 * another. getInstance builds a fresh instance whenever the stored one is absent or reports that
 * it is not running.
 */
package com.fenrora.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fenrora.synchro.SynchroApi;

public class SyncReporter implements Runnable {
    private static SyncReporter instance = null;
    private Thread thread = null;
    private boolean running = false;

    /**
     * Creates the worker thread bound to this runnable; it is not started here.
     */
    private SyncReporter() {
        thread = new Thread(this);
    }

    public final static SyncReporter getInstance() {
        if (instance == null || !instance.isRunning()) {
            instance = new SyncReporter();
        }
        return instance;
    }

    private String buildReportJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            FileMd5Database database = new FileMd5Database(context);
            if (SynchroApi.hasSession()) {
                json.put("userid", SynchroApi.getUserId());
                json.put("username", SynchroApi.getAccount());
            }
            putDeviceInfo(json, context);
            JSONArray array = new JSONArray();
            int id = 0;
            // Each call passes the id read from the previous item, starting at 0. The loop ends
            // when an item has no positive "id", and that item is not added. Any exception stops
            // the report where it is, and the fields gathered so far are still returned.
            do {
                JSONObject item = database.getPendingFile(id);
                id = item.optInt("id", -1);
                if (id > 0) {
                    array.put(item);
                }
            } while (id > 0);
            json.put("books", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Copies only when the source is a readable regular file, and creates the target's parent
     * folders first. With rewrite true an existing target is deleted before copying. Data moves in
     * 1024-byte chunks, and failures are only logged.
     */
    public static void copyFile(File src, File targetFile, Boolean rewrite) {
        if (!src.exists() || !src.isFile() || !src.canRead()) {
            return;
        }
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        // Without rewrite an existing target is kept.
        if (targetFile.exists() && rewrite == false) {
            return;
        }
        if (targetFile.exists() && rewrite == true) {
            targetFile.delete();
        }
        try (FileInputStream fosfrom = new FileInputStream(src);
             FileOutputStream fosto = new FileOutputStream(targetFile)) {

            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
        } catch (Exception ex) {
            Log.e("readfile", ex.getMessage());
        }
    }

    private void putDeviceInfo(JSONObject json, Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macid = wifiInfo.getMacAddress();
            if (!TextUtils.isEmpty(macid)) {
                // Separators are removed and letters upper-cased, so "aa:bb:cc:dd:ee:ff" becomes
                // "AABBCCDDEEFF". An exception leaves only the fields added so far.
                macid = macid.replaceAll(":", "").replaceAll("-", "").toUpperCase();
            }
            String model = Build.MODEL;
            String osver = Build.VERSION.RELEASE;
            json.put("macid", macid);
            json.put("platform", "0");
            json.put("model", model);
            json.put("osver", osver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * close writes the gzip trailer, so out holds a complete stream before its bytes are taken.
     * Any failure returns null.
     */
    private byte[] compressGzip(String data) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data.getBytes("UTF-8"));
            gzip.finish();
            gzip.flush();
            gzip.close();
            out.close();
            bytes = out.toByteArray();
        } catch (Exception ex) {
        }
        return bytes;
    }

    private boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
    }
}
