package com.tormedex.pay.mapping;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenrora.stub.Billing;
import com.tormedex.bean.HttpCacheInfo;
import com.tormedex.net.ServerConfig;
import com.tormedex.pay.Observer;
import com.tormedex.pay.bean.Action;
import com.tormedex.pay.bean.ObserverConstants;
import com.tormedex.util.DbUtils;
import com.tormedex.util.LogUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付与登录的统一入口：配置（服务器下发的conf）、支付/登录动作（交给计费服务）、H5页面设置
 */
public class UtilDalreren {
    private static UtilDalreren instance;
    private final SharedPreferences conf;

    private UtilDalreren(Context context) {
        conf = context.getApplicationContext().getSharedPreferences("dalreren.conf", Context.MODE_PRIVATE);
    }

    public static synchronized UtilDalreren getDefault(Context context) {
        if (instance == null) {
            instance = new UtilDalreren(context);
        }
        return instance;
    }

    /**
     * 配置值；h5_url 未下发时为书城服务器的精选页
     */
    public String confGet(Context context, String group, String key) {
        String value = conf.getString(group + "." + key, null);
        if (value == null && "h5_url".equals(group)) {
            value = ServerConfig.getServerAddress() + "h5/featured.html";
        }
        return value;
    }

    public Long confGetLong(Context context, String group, String key) {
        try {
            return Long.valueOf(conf.getString(group + "." + key, null));
        } catch (Exception e) {
            return null;
        }
    }

    public String confGetLastModify(Context context) {
        return conf.getString("lastModify", "");
    }

    /**
     * 保存服务器返回中的配置：pri.conf = {group: {key: value}}, pri.lastModify
     */
    public void confMarkSetInfo(String response) {
        try {
            JSONObject pri = new JSONObject(response).optJSONObject("pri");
            JSONObject groups = pri == null ? null : pri.optJSONObject("conf");
            if (groups == null) {
                return;
            }
            SharedPreferences.Editor editor = conf.edit();
            for (Iterator<String> g = groups.keys(); g.hasNext(); ) {
                String group = g.next();
                JSONObject values = groups.getJSONObject(group);
                for (Iterator<String> k = values.keys(); k.hasNext(); ) {
                    String key = k.next();
                    editor.putString(group + "." + key, values.getString(key));
                }
            }
            editor.putString("lastModify", pri.optString("lastModify", "")).apply();
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * 检查配置是否需要更新支付插件；本应用不加载支付插件，无需下载
     */
    public void confCheckElseDown(Context context, long delaySeconds) {
    }

    public String getImei(Context context) {
        return "";
    }

    public String getPayDexTime() {
        return conf.getString("payDexTime", "0");
    }

    /**
     * 执行支付/登录动作（后台线程），结果交给observer
     *
     * @param code Action的序号
     */
    public void executeByCode(Context context, final Map params, int code, final Observer observer) {
        final Action action = Action.values()[code];
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> answer = Billing.execute(action.actionCode(), params);
                boolean ok = Boolean.parseBoolean(answer.get("result"));
                boolean login = action.actionCode() >= 11 && action.actionCode() <= 16;
                int status = ok ? ObserverConstants.SUCESS : login ? ObserverConstants.LOGIN_FAIL : ObserverConstants.FAIL;
                if (observer != null) {
                    observer.update(status, answer);
                }
            }
        }, "dalreren-" + action).start();
    }

    public String cookieToString(Context context) {
        return conf.getString("cookie", "");
    }

    public String getPhoneNum(Context context) {
        return conf.getString("phone", "");
    }

    public String getIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    public void setWebSettings(Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * 离线时载入缓存的页面
     *
     * @return 有缓存并已载入
     */
    public boolean loadDataWithBaseURL(Activity activity, int pageType, String url, WebView webView) {
        HttpCacheInfo cache = DbUtils.findHttpCache(activity, url);
        if (cache == null || TextUtils.isEmpty(cache.response)) {
            return false;
        }
        webView.loadDataWithBaseURL(url, cache.response, "text/html", "UTF-8", null);
        return true;
    }

    /**
     * H5页面的通用动作：{"type":"back"} 关闭页面，{"type":"reload"} 重新载入
     */
    public void defaultJavascriptInterface(final Activity activity, final WebView webView, String json) {
        try {
            final String type = new JSONObject(json).optString("type");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("back".equals(type)) {
                        activity.finish();
                    } else if ("reload".equals(type)) {
                        webView.reload();
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }
}
