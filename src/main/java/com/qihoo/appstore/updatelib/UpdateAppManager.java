/*
 * Sends the user to an external app-store app to update a package, and reports each such hand-off
 * to a remote endpoint in the background. Callers first set a channel through the singleton's
 * init; startAppStoreToUpdate reads that shared value, checks the store's installed version,
 * builds the matching launch intent and starts it, while logForIntent sends device identifiers and
 * the channel on a worker thread. Other helpers fetch text over HTTP, hash the app's own APK,
 * parse an update JSON into an AppInfo, and query an update-check endpoint for an UpgradeBean.
 * Device identifiers are cached in static fields and in default shared preferences.
 */
package com.qihoo.appstore.updatelib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.synchro.ADiskPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppManager {

    private static final String Tag = "UpdateAppManager";
    
    /**
     * The store package name drives all three lookups: the version check, the launch intent, and
     * the "not installed" result when no launch intent exists.
     */
    private static final String APPSTORE_PKGNAME = "com.qihoo.appstore";
    private static final String LAUNCH_APPSTORE_KEY = "activityKey";

    private static final String LAUNCH_APPSTORE_APP_INFO_ACTIVITY = "appInfo";

    private static final String LAUNCH_APPSTORE_PACKAGE_NAME = "search_content";

    /**
     * Extra keys used only on the newer-store path; the older path uses the keys above plus a
     * literal "startype".
     */
    private static final String START_ACTIVITY_SOURCE_STYPE_TYPE = "from_out_side_start_type";
    private static final String START_ACTIVITY_FROM_OUTSIDE_FROM = "from_out_side";
    private static final String START_ACTIVITY_INDEX = "start_activity_index";
    private static final String START_ACTIVITY_TO_APP_INFO_AUTO_DOWNLOAD_KEY = "auto_download";
    private static final int APP_STORE_INTENT_START_APP_INFO_INDEX = 30;
    
    private static int SDK_VERSION = 1;

    /**
     * Created lazily under the class lock by getInstance, so every caller shares one mChannel.
     */
    private static UpdateAppManager mInstance = null;
    
    public static synchronized UpdateAppManager getInstance() {
        if(mInstance == null) {
            mInstance = new UpdateAppManager();
        }
        return mInstance;
    }
    
    public void init(int channel) {
        mChannel = channel;
    }
    
    /**
     * -1 means init was never called; startAppStoreToUpdate refuses to launch in that state and
     * only shows a toast.
     */
    private int mChannel = -1;

    /**
     * Returns the whole body only on HTTP 200; any other status or any exception yields null, so
     * callers must null-check.
     */
    private static String getJson(Context context, String url) {
        String result = null;
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.connect();
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                StringBuffer sb = new StringBuffer();
                int len;
                byte[] b = new byte[1024];
                while((len = is.read(b)) != -1) {
                    sb.append(new String(b, 0, len));
                }
                result = sb.toString();
                is.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    @SuppressWarnings({ "resource" })
    private static String md5(File file) {
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        try {
            fis = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
              

            // Reads 1 KB at a time until read returns 0 or -1, feeding each chunk to the digest;
            // any failure returns null instead of a hash.
            int numRead = 0;  
            while ((numRead = fis.read(buffer)) > 0) {  
                digest.update(buffer, 0, numRead);  
            }
            return toHex(digest.digest());
        }catch (Exception e) {  
            e.printStackTrace();
            return null;  
        }finally {  
            if (fis != null) {  
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }  
            }  
        }  
    }

    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Each byte becomes two uppercase hex digits: 0x3C gives '3' ((0x3C & 0xf0) >> 4 = 3) and 'C'
     * (0x3C & 0xf = 12); the masks also keep negative bytes in range, e.g. (byte)0xA5 gives "A5".
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX[(b[i] & 0xf0) >> 4]);
            sb.append(HEX[b[i] & 0xf]);
        }
        return sb.toString();
    }

    /**
     * Returns -1 when the package manager cannot find this app's own package.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Hashes the APK file this app was installed from, giving an uppercase hex MD5 or null.
     */
    private static String getMd5(Context context) {
        String dir = context.getApplicationInfo().publicSourceDir;
        return md5(new File(dir));
    }

    /**
     * Missing keys fall back to the opt* defaults (false, 0 or ""); only malformed JSON returns
     * null, and the passed object is filled in place.
     */
    private static AppInfo parseJson(String json, AppInfo appInfo) {
        try {
            JSONObject j = new JSONObject(json);
            appInfo.newVersion = j.optBoolean("new_version");
            appInfo.versionCode = j.optLong("version_code");
            appInfo.saveUpdate = j.optBoolean("save_update");
            appInfo.size = j.optLong("size");
            appInfo.saveSize = j.optLong("save_size");
            appInfo.updateTxt = j.optString("update_txt");
            appInfo.versioName = j.optString("version_name");
            appInfo.downloadUrl = j.optString("download_url");
        } catch(JSONException e) {
        	e.printStackTrace();
        	appInfo = null;
        }
        
        return appInfo;
    }

    /**
     * Return codes: -1 when the channel is unset or pkgName is empty (a toast is shown), -2 when
     * the store has no launch intent or its activity is not found, -3 for any other launch
     * failure, 0 on success.
     */
    public static int startAppStoreToUpdate(Context context,String pkgName,boolean autoDownload) {
    	
        int retCode = -1;
        
        if(UpdateAppManager.getInstance().mChannel == -1) {
            Toast.makeText(context, "渠道号错误", Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(pkgName)){
            Toast.makeText(context, "包名为空", Toast.LENGTH_SHORT).show();
        }else {
            // The report runs on its own thread and its result is never awaited, so the launch
            // below goes ahead whether or not it succeeds.
            logForIntent(context);
            // isLowVersion is also true when the store is missing; then the launch intent is null
            // and -2 is returned.
            if (isLowVersion(context)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(APPSTORE_PKGNAME);
                if (intent == null) {
                    // app store is not installed
                    return -2;
                }
                intent.putExtra(LAUNCH_APPSTORE_KEY, LAUNCH_APPSTORE_APP_INFO_ACTIVITY);
                intent.putExtra(LAUNCH_APPSTORE_PACKAGE_NAME, pkgName);
                intent.putExtra("startype", UpdateAppManager.getInstance().mChannel);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                retCode = startAppStore(context, intent);
            } else {
                Intent intent = initIntent(context);
                if (intent == null) {
                    // app store is not installed
                    return -2;
                }
                // The newer store receives an index value, the caller's package as its source, the
                // target package and the autoDownload flag; autoDownload has no effect on the
                // older-store path above.
                intent.putExtra(START_ACTIVITY_INDEX, APP_STORE_INTENT_START_APP_INFO_INDEX);
                intent.putExtra(START_ACTIVITY_FROM_OUTSIDE_FROM, context.getPackageName());
                intent.putExtra("pkg_name", pkgName);
                intent.putExtra(START_ACTIVITY_TO_APP_INFO_AUTO_DOWNLOAD_KEY, autoDownload);
                retCode = startAppStore(context, intent);
            }
        }
        
        return retCode;
    	
    }

    private static void logForIntent(final Context context) {
        // Runs the request through AsyncTask's execute; exceptions are only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = "http://openbox.mobilem.360.cn/AppStore/info?";
                    url += "m=" + getIMEI(context) + "&";
                    url += "m2=" + getIMEI2(context) + "&";
                    url += "chpart=" + UpdateAppManager.getInstance().mChannel;
                    url += "&func=2&param=" + 1;
                    Log.d(Tag,"logForIntent : " + url);
                    HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                    conn.connect();
                    // A non-200 status is turned into an exception so it ends in the same "fail"
                    // log as network errors.
                    if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                    	throw new Exception();
                    }
                    Log.d(Tag,"logForIntent :  success");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(Tag,"logForIntent :  fail");
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns false only when the store is installed with versionCode 199801 or higher; a missing
     * store or any lower version returns true.
     */
    private static boolean isLowVersion(Context context) {
        boolean rv = true;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(APPSTORE_PKGNAME, PackageManager.GET_ACTIVITIES);
            if (pi.versionCode >= 199801) {
                rv = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Returns null when the store has no launch intent. FLAG_ACTIVITY_NEW_TASK lets startActivity
     * work from a non-Activity context.
     */
    private static Intent initIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(APPSTORE_PKGNAME);
        if (intent == null) {
            return null;
        }
        intent.putExtra(START_ACTIVITY_SOURCE_STYPE_TYPE, UpdateAppManager.getInstance().mChannel);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * state starts at -2, so an ActivityNotFoundException keeps that value, while any other
     * exception changes it to -3.
     */
    private static int startAppStore(Context mContext, Intent intent) {
        int state = -2;// error code: app store is not install.
        try {
            mContext.startActivity(intent);
            state = 0;
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            state = -3;
        }
        return state;
    }

    /**
     * Acts as a one-time cache: the device ID is read only while the field still holds its initial
     * value, and a null ID is replaced by a fixed default so later calls do not query again.
     */
    private static String sImei = "360imei";
    private static String getIMEI(Context c) {
        try
        {
            if ("360imei".equals(sImei))
            {
                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                sImei = tm.getDeviceId();
                if (sImei == null) 
                { 
                    sImei = "360_DEFAULT_IMEI";
                }
            }
            return sImei;
        }
        catch (Exception ex)
        {
            // If the telephony lookup throws, the value cached so far is returned unchanged.
            return sImei;
        }
    }
    
    private static String sImei2 = null;
    /**
     * A non-empty value stored under "app_store_imei" wins. Otherwise the MD5 of device ID,
     * Android ID and serial is computed, logged and saved with commit, so later calls, even after
     * a restart, read it back.
     */
    private static String getIMEI2(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sImei2 = sp.getString("app_store_imei", "");
        if (!TextUtils.isEmpty(sImei2)) {
            return sImei2;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String AndroidID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialNo = getDeviceSerial();
        // String concatenation turns any null part into the text "null" before hashing.
        sImei2 = MD5encode(imei + AndroidID + serialNo);
        String log = "imei=" + imei + "; AndroidID=" + AndroidID + "; serialNo:" + serialNo + "; sImei2:" + sImei2;
        Log.d("getIMEI2", log);
        sp.edit().putString("app_store_imei", sImei2).commit();
        return sImei2;
    }

    /**
     * Reads the "ro.serialno" system property through reflection; any failure yields an empty
     * string.
     */
    private static String getDeviceSerial() {
        String serial = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            serial = "";
        }
        return serial;
    }
    
    /**
     * Produces lowercase hex: negative bytes get 256 added (-91 becomes 165, "a5"), and values
     * under 16 get a leading zero (7 becomes "07"). Any exception returns null.
     */
    private static String MD5encode(String origin) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(origin.getBytes());
            byte[] b = md.digest();
            StringBuffer buf = new StringBuffer("");
            int offset = 0;
            for (offset = 0; offset < b.length; offset++) {
                int i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    
    /**
     * Sends the app's version name and the Android release to the update-check endpoint; a null or
     * empty response returns null, otherwise the text goes to UpgradeBean.parse.
     */
    public static UpgradeBean getAppInfo(Context context){
    	
    	String checkupdateUrl = ADiskPort.CHECK_UPATE+"?version="+com.fenrora.core.util.AppInfo.getVersionName(context)+"&platform=android&platform_version="+Build.VERSION.RELEASE;
		String checkResult = HttpUtils2.getText(checkupdateUrl);
		if(checkResult!=null && !"".equals(checkResult)){
			return UpgradeBean.parse(checkResult);
		}
		return null;
		
    	
    }

    
}
