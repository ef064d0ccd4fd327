/*
 * Runs a Wi-Fi transfer screen that serves an UploadServer on port 8080 from a folder of pages
 * copied out of the app's "Web" assets, and shows the address to open. onCreate copies the assets,
 * registers WifiStateReceiver, finds the views, creates the temporary book directory and calls
 * updateServerStatus. Every Wi-Fi state or connectivity broadcast re-runs updateServerStatus. When
 * Wi-Fi turns off or disconnects, the server is stopped and set to null, so the next check starts
 * a fresh one. onDestroy stops the server and unregisters the receiver.
 */
package com.fenrora.core;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.core.util.UploadServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.swiftp.MyLog;

/**
 * 
 * @instructions 手机互传模块;
 * 
 * 备注 ：
 *      1.isWifiConnected检查是否wifi;
 *      2.getLocalIp()获取本地ip;
 *      3.updateServerStatus开启wifi服务;
 *      4.registerWifiReceiver 注册广播
 */

public class HttpServerActivity extends AbsActivity {
    protected MyLog log = new MyLog(getClass().getName());;
    protected Context context = this;
    File wifiDir;
    /**
     * Directory shown to the user as the save location; onCreate creates it when missing.
     */
    public static String TEMP_BOOK_DIR=Environment.getExternalStorageDirectory()+"/Anyview/TempBOOK/";
    
    private TextView addressText;
    private TextView wifiStatusText;
    private TextView saveLocationText;
    private ImageView wifiStatusIcon;
    LinearLayout transferStatusLayout;
    /**
     * Null whenever no server is running; updateServerStatus creates one only while this is null.
     */
    UploadServer httpServer;
    WifiStateReceiver wifiReceiver;
    
    private WifiManager wifiManager;
    /**
     * Starts false and is updated only by Wi-Fi state broadcasts, so connectivity broadcasts are
     * ignored until one of those has reported Wi-Fi on.
     */
    private boolean wifiEnabled ;
    String address;
    int port = 8080;
    public static final String WIFI_STATE_ACTION = "android.net.wifi.WIFI_STATE_CHANGED";
    

    class WifiStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch ends in updateServerStatus, which shows the current state and starts a
            // server again once Wi-Fi is connected.
            String actionString = intent.getAction();
                               if (WIFI_STATE_ACTION.equals(actionString)) {                
               wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiEnabled = wifiManager.isWifiEnabled();
                if(wifiEnabled){
                    Toast.makeText(context, "WIFI已经打开", Toast.LENGTH_LONG).show();
                   
                }else{
                    System.out.println("开关状态");
                    Toast.makeText(context, "WIFI未打开", Toast.LENGTH_LONG).show();
                    if (httpServer != null) {
                        httpServer.stop();
                        httpServer = null;
                    }
                }
            } else if (actionString.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                if(wifiEnabled){
                    System.out.println("连接状态");
                    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if(info.isConnected()){
                        System.out.println("WIFI成功连接了。");
                        Toast.makeText(context, "WIFI已经连接上", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, "WIFI连接异常", Toast.LENGTH_LONG).show();
                        if (httpServer != null) {
                            httpServer.stop();
                            httpServer = null;
                        }
                    }
                }
            }
            updateServerStatus();
        }
    }
    
    private String ipToString(int ip) {
        int byte1 = (ip & 0xFF);
        int byte2 = ((ip >> 8) & 0xFF);
        int byte3 = ((ip >> 16) & 0xFF);
        int byte4 = ((ip >> 24) & 0xFF);
        return byte1 + "." + byte2 + "." + byte3 + "." + byte4;
    }
    private void readAll(InputStream is) {

        int len;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];

        try {
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            baos.close(); // 释放资源
            is.close();
        } catch (IOException e) {
        }

    }

    /**
     * Returns true only if some network with type name "WIFI" is connected; a missing manager or a
     * missing network list gives false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo allNetwork[] = connectivityManager.getAllNetworkInfo();
        if (allNetwork != null) {
            for (int i = 0; i < allNetwork.length; i++) {
                if (allNetwork[i].getTypeName().equals("WIFI")
                        && allNetwork[i].isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableHomeUp() {
        // The action-bar call is made only on API 11 and above, where getActionBar exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * One receiver listens for both connectivity changes and Wi-Fi state changes; onDestroy
     * unregisters it.
     */
    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WIFI_STATE_ACTION);
        this.wifiReceiver = new WifiStateReceiver();
        this.registerReceiver(wifiReceiver, intentFilter);
    }
 
    void updateServerStatus() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            if (isWifiConnected(this)){
                String ip = this.getLocalIp()+":"+port;
                addressText.setText("http://" + ip);
                if (httpServer == null) {
                    // If construction or bind throws, the error is only printed and httpServer
                    // stays null, so the next status update tries again.
                    try {
                        httpServer = new UploadServer(port,wifiDir);
                        httpServer.bind(this, transferStatusLayout);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                addressText.setText("当前无Wifi");
            }
        } else { 
            addressText.setText("sd卡无法使用。。"); 
        }
    }
    
    
    /**
     * Copies one asset to the given path in 1444-byte chunks. The nested finally blocks close the
     * output and then the input even if a write fails, and any exception is printed and logged.
     */
    public void copyAsset(String assets_in, String to) {

        try {
            File outFile = new File(to);
            // 读取数据流
            InputStream is = getAssets().open(assets_in);
            try {
                FileOutputStream os = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[1444];
                    int count = 0;
                    int copied = 0;

                    while ((count = is.read(buffer)) != -1) {
                        copied += count;
                        System.out.println(copied);
                        os.write(buffer, 0, count);

                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("", "崩溃了ui狗");
        }
    }
    
    String getLocalIp() {
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getSystemService(WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return ipToString(ipAddress);
    }
    
    /**
     * Creates the target directory, then copies each file in the "Web" asset folder only if no
     * file of that name is already there, so existing copies are never overwritten. Errors are
     * swallowed.
     */
    void copyWebAssets() {
        //将Web资源拷贝到SD卡中
        File filePath = new File(Environment.getExternalStorageDirectory().toString() + "/Anyview/Wifi/");
        Log.i("pod", filePath.getPath()+"pod");
        try {
            if(!filePath.exists()){
                filePath.mkdirs();
            }
            for (String name : getAssets().list("Web")) {
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/Anyview/Wifi/" + name);
                if (!file.exists()) {
                    // 另存
                    copyAsset("Web/" + name, file.getPath());
                }
            }
        } catch (Exception e) {
        }
        Log.i("pod", "异常pod");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //提前copy文件
        copyWebAssets();
        // Receiver callbacks run on the main thread after onCreate returns, by which time the
        // views below have been found.
        registerWifiReceiver();
        this.setTitle(R.string.wifi_transf);
        setContentView(R.layout.wifi);
        this.addressText = (TextView) this.findViewById(R.id.wifi);
        this.wifiStatusIcon = (ImageView) this.findViewById(R.id.wifistatus);
        this.wifiStatusText = (TextView) this.findViewById(R.id.wifi_status_textview);
        this.transferStatusLayout = (LinearLayout) this.findViewById(R.id.transferStatus);
        this.saveLocationText = (TextView) this.findViewById(R.id.save_location_textview);
        // The directory the server is built with; it holds the copied web assets.
        wifiDir=new File(Environment.getExternalStorageDirectory().toString()+"/Anyview/Wifi");
        saveLocationText.setText("存储位置"+Environment.getExternalStorageDirectory()+"/Anyview/TempBOOK");

        File tempBookDir = new File(TEMP_BOOK_DIR);
        if(!tempBookDir.exists())
            tempBookDir.mkdirs();
        updateServerStatus();
    }

    @Override
    protected void onDestroy() {
        if (httpServer != null) {
            httpServer.stop();
        }
        super.onDestroy();
        this.unregisterReceiver(wifiReceiver);
    }

    @Override
    public void setViewColor() {
        
    }

    

}
