package com.fenrora.api.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class NetworkUtil {
    
    /**
     * The network state constant
     */
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_MOBILE = "mobile";
    public static final String NETWORK_NONE = "no_network";

    /**
     * Opens a url
     */
    public static InputStream openUrlStream(String href) {
        // Returns null for a malformed URL, an I/O failure or any status other than 200, so
        // callers must check for null. The connection stays open because the returned stream reads
        // from it.
        InputStream is = null;
        try {
            URL url = new URL(href);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Five-second connect timeout. This method sets no read timeout.
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
            } else {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Reads a stream as string
     */
    public static String readStreamAsString(InputStream is) {
        // Decodes the bytes as UTF-8. Returns null if reading fails, and a null stream throws.
        String result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            result = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Create a url by a map of parameters
     * 
     * @param url the uri to parse
     * @param params the map of parameters
     * @return a url with query string for a simple parameter, query string should starts with '?' while additional
     *         querys are starts with '&', they are all separated by '='
     */
    public static String buildUrl(String url, Map<String, Object> params) {
        StringBuilder builder = new StringBuilder(url);
        if (builder.indexOf("?") < 0) {
            builder.append('?');
        }
        for (String key : params.keySet()) {
            builder.append('&');
            builder.append(key);
            builder.append('=');
            builder.append(Uri.encode(String.valueOf(params.get(key))));
        }
        return builder.toString().replace("?&", "?");
    }

    /**
     * @return whether the external storage is mounted
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Test if the network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the network is reported as available.
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return ((info != null) && info.isAvailable());
        } else {
            return true;
        }
    }

    /**
     * @return the network type
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isAvailable()) {
            return NETWORK_NONE;
        } else {
            // Every type other than Wi-Fi is reported as mobile.
            int type = ni.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else {
                return NETWORK_MOBILE;
            }
        }
    }
}
