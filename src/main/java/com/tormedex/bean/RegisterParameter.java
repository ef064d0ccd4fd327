package com.tormedex.bean;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.tormedex.util.AppPrefs;
import com.tormedex.util.DeviceUtils;

import java.util.UUID;

/**
 * 注册请求的设备参数
 */
public class RegisterParameter {
    public String brand;
    public String model;
    public String screenWidth;
    public String screenHeight;
    public String osVersion;
    public String imsi;
    public String imei;
    public String macAddr;
    public String deviceId;

    public RegisterParameter(Context context) {
        brand = DeviceUtils.getBrand();
        model = DeviceUtils.getModel();
        screenWidth = String.valueOf(DeviceUtils.getScreenWidth(context));
        screenHeight = String.valueOf(DeviceUtils.getScreenHeight(context));
        osVersion = DeviceUtils.getOsVersion();
        imsi = DeviceUtils.getImsi(context);
        imei = DeviceUtils.getImei(context);
        macAddr = DeviceUtils.getMacAddress(context);
        deviceId = getDeviceId(context);
    }

    /**
     * 设备标识：ANDROID_ID，没有时为首次生成并保存的随机值
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = AppPrefs.getInstance(context).getString("device.id");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                AppPrefs.getInstance(context).putString("device.id", id);
            }
        }
        return id;
    }
}
