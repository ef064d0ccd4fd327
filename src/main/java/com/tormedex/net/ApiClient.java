package com.tormedex.net;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.bean.HttpCacheInfo;
import com.tormedex.bean.RegisterParameter;
import com.tormedex.pay.mapping.UtilDalreren;
import com.tormedex.util.AppInfoUtils;
import com.tormedex.util.AssetUtils;
import com.tormedex.util.DeviceUtils;
import com.tormedex.util.EncodeUtils;
import com.tormedex.util.HttpCacheUtils;
import com.tormedex.util.JsonUtils;
import com.tormedex.util.LogUtil;
import com.tormedex.util.AnalyticsUtils;
import com.tormedex.util.NetworkUtils;
import com.tormedex.util.AppPrefs;
import com.tormedex.util.SvnInfo;
import com.tormedex.util.StringUtils;
import com.tormedex.util.TimeUtils;
import com.tormedex.util.WxUtils;
import com.iss.httpclient.core.HttpRequestException;
import com.iss.httpclient.core.g;
import com.iss.httpclient.core.i;
import com.iss.httpclient.core.k;
import com.iss.httpclient.core.n;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;

public class ApiClient {
    private static String appTag = "";
    static int pendingCode = -1;
    private static int counter = 0;
    protected com.iss.httpclient.a httpClient;
    private HashMap commonParams;
    private String sessionCookie = null;
    private RequestCallback callback = null;
    protected Context appContext;

    /**
     * appTag is static, so the last constructed client decides the log file name for all of them.
     * "com.foo.bar" becomes "foo-bar": every "com." is removed and dots become dashes.
     */
    public ApiClient(Context mContext) {
        appContext = mContext.getApplicationContext();
        httpClient = new com.iss.httpclient.a();
        appTag = DeviceUtils.getPackageName(mContext);
        if (appTag != null)
            appTag = appTag.replace("com.", "").replace(".", "-");
    }

    /**
     * ISO-8859-1 maps each byte 0-255 to exactly one char, so the compressed bytes survive the
     * round trip through a String. gzipDecompress relies on this when it calls
     * getBytes("ISO-8859-1"). Null or empty input is returned unchanged, and an IOException
     * returns null.
     */
    public static String gzipCompress(String str) {
        GZIPOutputStream gzipOutStream = null;
        ByteArrayOutputStream bufferedStream = null;

        try {
            if ((str != null) && (str.length() > 0)) {
                bufferedStream = new ByteArrayOutputStream();
                gzipOutStream = new GZIPOutputStream(bufferedStream);
                gzipOutStream.write(str.getBytes());
                // close() must run before toString(): it writes the remaining deflate data and the
                // gzip trailer. Without it the buffer holds a truncated stream.
                gzipOutStream.close();
                return bufferedStream.toString("ISO-8859-1");
            }
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
            return null;
        } finally {
            AssetUtils.closeQuietly(gzipOutStream, bufferedStream);
        }

        return str;
    }

    /**
     * Shorthand for a request to an explicit address with no gzip decoding of the response.
     */
    private String executeRequest(String path, String fn, HashMap data, boolean sign) {
        return executeRequestFull(path, fn, data, sign, false, null);
    }

    /**
     * Every request goes through here. The flag named sign only reaches sendHttp as isZip, so on
     * this path it decides whether Accept-Encoding: gzip is sent; no signing happens here.
     * Failures always surface as HttpRequestException, with code 0 when this method wraps them.
     */
    private String executeRequestFull(String path, String fn, HashMap data, boolean sign, boolean isGzip, Object extra) {
        // These two checks throw before the try block, so a request refused here is neither logged
        // nor recorded in NetStatistics.
        if (!NetworkUtils.isNetworkAvailable(appContext)) throw new HttpRequestException(new Exception(("Net Down")), 0);
        if (AppPrefs.getInstance(appContext).isGxbPaused()) throw new HttpRequestException(new Exception(("GXB Forbid")), 0);

        String client_data = "";
        int data_len = 0;
        Exception e = null;
        long startTime = System.currentTimeMillis();
        try {
            byte[] resp = sendHttp(path, fn, data, sign);
            // If sendHttp got no entity, resp is null and this line throws; the catch below wraps
            // that as HttpRequestException with code 0.
            client_data = new String(resp);
            data_len = resp.length;
            // The body is turned into a String before gunzipping, and gzipDecompress turns it back
            // into bytes through ISO-8859-1.
            if (isGzip) {
                client_data = gzipDecompress(new String(resp, "ISO-8859-1"));
            }
        } catch (HttpRequestException e1) {
            e = e1;
            throw e1;
        } catch (Exception e1) {
            e = e1;
            throw new HttpRequestException(e1, 0);
        } finally {

            long used = System.currentTimeMillis() - startTime;
            if (e == null) {
                ApiClient.writeLog("c" + fn + ",t=" + used + "ms" + ",res=" + "(" + data_len + ")");
            } else {
                ApiClient.writeLog("c" + fn + ",t=" + used + "ms" + ",exception=" + "(" + e + ")");
            }
            AnalyticsUtils.recordNetResult(appContext, fn, used, data_len, DataRequestManager.enabled, e);
        }

        return client_data;
    }

    /**
     * This is the only path that gunzips the response. sign is false here, so sendHttp adds no
     * Accept-Encoding header.
     */
    private String requestDefault(String call, HashMap params) {
        return executeRequestFull(ServerConfig.getServerAddress(), call, params, false, true, null);
    }


    private String requestDefaultWithSign(String call, HashMap params, boolean sign) {
        return executeRequestFull(ServerConfig.getServerAddress(), call, params, sign, false, null);
    }

    private String requestDefaultWithExtra(String call, HashMap params, boolean sign, Object extra) {
        return executeRequestFull(ServerConfig.getServerAddress(), call, params, sign, false, extra);
    }

    /**
     * Builds a new map on every call. buildPubParams instead reuses one field map. Here model and
     * brand are URL-encoded, userTel is taken from the pay cookie, and deviceId may be null
     * because it skips valueOrDefault. Signing comes last so the sign covers every key put before
     * it.
     */
    public static HashMap buildCommonParams(Context mContext, boolean sign) {
        HashMap common = new HashMap();
        String apiVersion = AppInfoUtils.getVersionName(mContext),
                userId = AppPrefs.getInstance(mContext).getUserId();
        common.put("version", valueOrDefault(AppInfoUtils.getVersionName(mContext), ""));

        String cookies = UtilDalreren.getDefault(mContext).cookieToString(mContext);
        boolean hasCookie = !TextUtils.isEmpty(cookies);
        if (hasCookie) {
            // userTel is sent only when the cookie string contains "userPhone="; the value is the
            // text between that tag and the next ";".
            hasCookie = cookies.contains("userPhone=");
            if (hasCookie) {
                String telTag = "userPhone=";
                String phone = StringUtils.substringBetween(cookies, telTag, ";");
                common.put("userTel", valueOrDefault(phone, ""));
            }
        }
        common.put("apiVersion", valueOrDefault(apiVersion, ""));
        common.put("userId", valueOrDefault(userId, ""));
        common.put("channelCode", valueOrDefault(DeviceUtils.getChannelCode(mContext), ""));
        common.put("channelFee", valueOrDefault(AppPrefs.getInstance(mContext).getChannelFee(), ""));
        common.put("appCode", valueOrDefault(DeviceUtils.getAppCode(), ""));
        common.put("model", valueOrDefault(urlEncode(DeviceUtils.getModel()), ""));
        common.put("imsi", valueOrDefault(DeviceUtils.getImsi(mContext), ""));
        common.put("imei", valueOrDefault(DeviceUtils.getImei(mContext), ""));
        common.put("screen", valueOrDefault(DeviceUtils.getScreenWidth(mContext) + "x" + DeviceUtils.getScreenHeight(mContext), ""));
        common.put("os", valueOrDefault(DeviceUtils.getOsVersion(), ""));
        common.put("pname", valueOrDefault(DeviceUtils.getPackageName(mContext), ""));
        common.put("apn", valueOrDefault(NetworkUtils.getApn(mContext), ""));
        common.put("dalreRenSupport", "1");

        SvnInfo svnObj = SvnInfo.getInstance(mContext);
        if (svnObj != null && !TextUtils.isEmpty(svnObj.getSvnVersion()))

        {
            common.put("clientAgent", "svnVer_" + svnObj.getSvnVersion());
        }
        common.put("brand", valueOrDefault(urlEncode(DeviceUtils.getBrand()), ""));
        common.put("macAddr", valueOrDefault(DeviceUtils.getMacAddress(mContext), ""));
        common.put("deviceId", RegisterParameter.getDeviceId(mContext));
        common.put("v", "1");
        if (sign) {
            signParams(common);
        }
        return common;
    }

    /**
     * Writes "sign" into the given map. It is computed over every key except empty keys, sign,
     * province, address and city, in ParamKeyComparator order. If that order puts a before b,
     * {a=1, b=2} signs "a=1&b=2&key=" followed by the constant below. Values are cast to String,
     * so a non-String value throws ClassCastException and a null value appears as "null". An
     * existing sign is skipped and then replaced.
     */
    public static void signParams(Map common) {
        List<String> keyList = new ArrayList<String>();
        Set<String> keySet = common.keySet();
        for (String key : keySet) {
            if (TextUtils.isEmpty(key) || "sign".equals(key) || TextUtils.equals(key, "province")
                    || TextUtils.equals(key, "address") || TextUtils.equals(key, "city")) {
                continue;
            }
            keyList.add(key);
        }
        Collections.sort(keyList, new ParamKeyComparator());
        StringBuffer paramsStr = new StringBuffer();
        for (String key : keyList) {
            String value = (String) common.get(key);
            paramsStr.append(key).append("=").append(value).append("&");
        }
        // The constant is appended after the last "&", so it always ends the signed text.
        String stringSignTemp = paramsStr.append("key=").append("SIGN_KEY_PLACEHOLDER").toString();
        common.put("sign", com.iss.d.b.a(stringSignTemp));
    }

    private static String valueOrDefault(String value, String defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Until a client is constructed, appTag is "" and the file is named "_log.txt".
     */
    public static void writeLog(String s) {
        String fileName = Environment.getExternalStorageDirectory() + "/.melroro/.log/" + appTag + "_log.txt";
        LogUtil.writeToFile(fileName, s);
    }

    /**
     * The request JSON and the call code go into headerColl under "json" and "call". The same text
     * is logged and passed to the callback, without the JSON when pri holds a password or cookies.
     */
    private byte[] sendHttp(String ip, String call, HashMap params, boolean isZip) throws HttpRequestException {
        String jsonStr = JsonUtils.toJson(params);
        i headerColl = httpClient.a();
        headerColl.add(new n("json", jsonStr));
        headerColl.add(new n("call", call));

        Object priObj = params == null ? null : params.get("pri");
        boolean hidden = priObj instanceof Map && (((Map) priObj).containsKey("password") || ((Map) priObj).containsKey("cookies"));
        String logStr = hidden ? ip + "?call=" + call : ip + "?json=" + jsonStr + "&call=" + call;
        LogUtil.log("MelroroRequest", logStr);
        if (callback != null) {
            callback.onRequest(call, logStr);
        }

        /** header **/
        if (isZip) {
            headerColl.add(new k("Accept-Encoding", "gzip"));
        }

        byte[] returnBts = null;
        // t first measures the connection time for onHttpConnected. It is then reset to the moment
        // the response was available, which the server-time offset is measured against.
        long t = System.currentTimeMillis();
        g entity = httpClient.a(ip, headerColl);
        t = System.currentTimeMillis() - t;

        if (callback != null) {
            callback.onHttpConnected(String.valueOf(t));
        }

        t = System.currentTimeMillis();
        long serviceDateTime = 0;
        if (null != entity) {

            /** 服务器上下载到本地的字节流 **/


            returnBts = entity.b();

            /** 在返回的头信息中获取服务器返回的时间 **/
            Map headerMap = entity.a();
            // The offset is the header Date minus local time, in ms; a server 1500 ms ahead gives
            // 1500. The header has one-second resolution, so the offset can be off by up to a
            // second. If neither "date" nor "Date" is present, the lookup throws and the offset is
            // reset to 0.
            if (null != headerMap) {
                try {
                    if (headerMap.containsKey("date")) {
                        serviceDateTime = Date.parse((String) ((List) headerMap.get("date")).get(0));
                    } else {
                        serviceDateTime = Date.parse((String) ((List) headerMap.get("Date")).get(0));
                    }

                    /** 计算服务器上与本地的时差 **/
                    serviceDateTime = serviceDateTime - t;

                    /** 计算服务器时差 **/
                    TimeUtils.setServerTimeOffset(serviceDateTime);
                } catch (Exception e) {
                    TimeUtils.setServerTimeOffset(0L);
                }

                /** 获取返回的cookie **/
                List cooks = (List) headerMap.get("Set-Cookie");
                // Only the first Set-Cookie value is kept. A response without one leaves the
                // previous sessionCookie in place.
                if (cooks != null && cooks.size() > 0) {
                    sessionCookie = (String) cooks.get(0);
                }
            }
        }

        return returnBts;
    }

    public static int getCounter() {
        return counter;
    }

    /**
     * Reverses gzipCompress and decodes the result as UTF-8. Null or empty input is returned as
     * is. On an IOException the result is "" because returnStr is only replaced after the whole
     * stream was read.
     */
    private static String gzipDecompress(String str) {
        String returnStr = "";
        GZIPInputStream gzipInStream = null;
        ByteArrayInputStream data = null;
        ByteArrayOutputStream out = null;

        try {
            if ((str != null) && (str.length() > 0)) {
                out = new ByteArrayOutputStream();
                data = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
                gzipInStream = new GZIPInputStream(data);

                byte[] buffer = new byte[20 * 1024];
                int bytes = -1;
                // read() returns -1 at end of stream. A 0 return is written as an empty chunk and
                // the loop goes on.
                while ((bytes = gzipInStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytes);
                }
                returnStr = out.toString("utf-8");
            } else {
                returnStr = str;
            }
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
        } finally {
            AssetUtils.closeQuietly(gzipInStream, data, out);
        }

        return returnStr;
    }

    /**
     * Returns the input unchanged if encoding throws.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
            return value;
        }
    }

    public String fetchRankTop() {
        HashMap pub = buildPubParams(false);
        HashMap pri = new HashMap();
        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);

        String response = requestDefaultWithSign("160", data, true);
        // The response is cached under the call code with the creation time in ms. This is reached
        // only if the request did not throw.
        HttpCacheInfo httpCacheInfo = new HttpCacheInfo();
        httpCacheInfo.url = "160";
        httpCacheInfo.response = response;
        httpCacheInfo.gmt_create = "" + System.currentTimeMillis();
        HttpCacheUtils.save(appContext, httpCacheInfo);
        return response;
    }

    public String fetchPayConfig(Activity act) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("paramtime", AppPrefs.getInstance(act).getString("share_time", ""));
        pri.put("vtv", "9");
        pri.put("sourceIp", ServerConfig.getServerAddress());
        pri.put("v", "2");
        UtilDalreren instance = UtilDalreren.getDefault(appContext);
        pri.put("lastModify", instance.confGetLastModify(appContext));
        pri.put("payDexTime", instance.getPayDexTime());
        pri.put("czip", "0");
        data.put("pri", pri);
        data.put("pub", pub);
        // The response is handed to confMarkSetInfo before it is returned to the caller.
        String bookstore = requestDefaultWithSign("103", data, true);
        instance.confMarkSetInfo(bookstore);
        return bookstore;
    }

    public String fetchBuyChapters(BookInfo bookInfo, String chapterIds, String chapterPrice) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("bookId", bookInfo.bookid);
        pri.put("payWay", bookInfo.payWay(appContext) + "");
        pri.put("chapterIds", chapterIds);
        pri.put("defbook", bookInfo.isdefautbook + "");
        pri.put("vtv", "9");
        UtilDalreren instance = UtilDalreren.getDefault(appContext);
        pri.put("lastModify", instance.confGetLastModify(appContext));
        pri.put("payDexTime", instance.getPayDexTime());
        pri.put("czip", "0");
        pri.put("rechargeStatus", chapterPrice);
        data.put("pub", pub);
        data.put("pri", pri);
        String s = requestDefaultWithSign("171", data, true);
        instance.confMarkSetInfo(s);
        // Runs after confMarkSetInfo, so it sees the configuration from this response.
        instance.confCheckElseDown(appContext, 10L);
        return s;
    }

    public String fetchChapterPayStatus(BookInfo bookInfo, String chapterIds, String payway, Object extra) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("bookId", bookInfo.bookid);
        pri.put("payWay", bookInfo.payWay(appContext) + "");
        pri.put("chapterIds", chapterIds);
        // marketId is sent only when it is non-blank after trimming.
        if (bookInfo.marketId != null && !TextUtils.isEmpty(bookInfo.marketId.trim()))
            pri.put("marketId", bookInfo.marketId);
        pri.put("defbook", bookInfo.isdefautbook + "");
        pri.put("chapterStatus", payway);
        pri.put("vtv", "9");
        UtilDalreren instance = UtilDalreren.getDefault(appContext);
        pri.put("lastModify", instance.confGetLastModify(appContext));
        pri.put("payDexTime", instance.getPayDexTime());

        pri.put("czip", "0");
        pri.put("v", "2");

        data.put("pub", pub);
        data.put("pri", pri);
        String s = requestDefaultWithExtra("113", data, true, extra);
        instance.confMarkSetInfo(s);
        instance.confCheckElseDown(appContext, 10L);
        return s;
    }


    public String fetchChapterBlock(BookInfo bookInfo,
                                    String marketId,
                                    String chapterId,
                                    String chapterPayWay,
                                    String chapterEndId,
                                    String blockList
    ) {
        String url = "110";
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        pri.put("bookId", bookInfo.bookid);
        pri.put("payWay", bookInfo.payWay(appContext) + "");
        pri.put("marketId", marketId);
        pri.put("chapterId", chapterId);
        pri.put("chapterStatus", chapterPayWay);
        pri.put("defbook", bookInfo.isdefautbook + "");
        pri.put("vtv", "9");

        pri.put("v", "2");
        pri.put("chapterEndId", chapterEndId);
        pri.put("needBlockList", blockList);

        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);


        String rs = requestDefaultWithSign(url, data, true);
        return rs;
    }


    public String registerDevice(RegisterParameter rp) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("rCode", String.valueOf(AppInfoUtils.getRegisterCode(appContext)));
        pri.put("brand", rp.brand);
        pri.put("model", rp.model);
        pri.put("screenWidth", rp.screenWidth);
        pri.put("screenHeight", rp.screenHeight);
        pri.put("osVersion", rp.osVersion);
        // A null or empty imsi is sent as "". The other rp fields are sent as they are, null
        // included.
        if (TextUtils.isEmpty(rp.imsi)) {
            pri.put("imsi", "");
        } else {
            pri.put("imsi", rp.imsi);
        }
        pri.put("channelCode", DeviceUtils.getChannelCode(appContext));
        pri.put("channelFee", AppPrefs.getInstance(appContext).getChannelFee());
        pri.put("imei", rp.imei);

        pri.put("macAddr", rp.macAddr);
        pri.put("deviceId", rp.deviceId);

        UtilDalreren instance = UtilDalreren.getDefault(appContext);
        pri.put("lastModify", instance.confGetLastModify(appContext));
        pri.put("payDexTime", instance.getPayDexTime());

        pri.put("czip", "0");
        pri.put("vtv", "9");
        pri.put("apkversion", "1");
        pri.put("v", "2");

        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("101", data, true);
        instance.confMarkSetInfo(rs);
        return rs;
    }

    public String fetchWeixinBookStatus(String bookId, int isDefout, Object extra) {
        String url = "157";
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("bookId", bookId);

        pri.put("vtv", "9");

        pri.put("v", "1");
        pri.put("wxSign", WxUtils.getWxSign(appContext));


        data.put("pub", pub);
        data.put("pri", pri);

        // pri is already in data, but the map is serialized only at send time, so defbook is still
        // included.
        pri.put("defbook", isDefout + "");

        String rs = requestDefaultWithExtra(url, data, true, extra);
        return rs;
    }

    public String submitFeedback(String type, String introduction) {
        String url = "148";
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        HashMap data = new HashMap();
        pri.put("type", type);
        pri.put("introduction", introduction);
        pri.put("imei", DeviceUtils.getImei(appContext));
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign(url, data, true);
        return rs;
    }

    public String fetchCategoryBooks(String type, String index, String totalNum) {
        String url = "167";
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("type", type);
        pri.put("index", index);
        pri.put("totalNum", totalNum);
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign(url, data, true);
        return rs;
    }

    public String fetchBookList(String id, String index, String totalNum, String opType) {
        String url = "161";
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("listValue", id);
        pri.put("index", index);
        pri.put("totalNum", totalNum);
        pri.put("listType", opType);
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign(url, data, true);
        return rs;
    }

    public String reportPageTimes(String bsType, String channelType, String cssTime, String jsTime, String htmlTime, String src) {
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        pri.put("bsType", bsType);
        pri.put("channelType", channelType);
        pri.put("cssTime", cssTime);
        pri.put("jsTime", jsTime);
        pri.put("htmlTime", htmlTime);
        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefault("139", data);
        return rs;
    }

    /**
     * Entries missing a book id or catalog id are dropped. If none remain, "" is returned without
     * any request, which looks the same as an empty server response.
     */
    public String fetchBatchInfo(ArrayList<CatelogInfo> catelogs) {

        HashMap sys = buildPubParams(false);
        ArrayList<HashMap> data = new ArrayList<HashMap>();

        for (CatelogInfo p : catelogs) {
            String bookid = p.bookid;
            String catelogid = p.catelogid;

            if (TextUtils.isEmpty(bookid) || TextUtils.isEmpty(catelogid)) {
                continue;
            }

            HashMap param = new HashMap();
            param.put("bookId", bookid);
            param.put("cId", catelogid);

            data.add(param);
        }

        if (data.isEmpty()) {
            return "";
        }

        HashMap dataId = new HashMap();
        dataId.put("pub", sys);
        dataId.put("pri", data);

        String call = "138";
        return requestDefaultWithSign(call, dataId, true);
    }

    /**
     * The JSONArray is sent as pri exactly as given, with no filtering.
     */
    public String fetchChapterStatus(JSONArray param) {
        String call = "121";
        HashMap sys = buildPubParams(false);

        HashMap dataId = new HashMap();
        dataId.put("pub", sys);
        dataId.put("pri", param);
        return requestDefaultWithSign(call, dataId, true);
    }

    /**
     * Always returns the same commonParams instance, so every request shares one map. Keys are
     * overwritten on each call but never removed. clientAgent and a sign from an earlier sign=true
     * call stay in the map for later calls that would not set them.
     */
    public HashMap buildPubParams(boolean sign) {
        //公共信息获取
        String apiVersion = AppInfoUtils.getVersionName(appContext),
                userId = AppPrefs.getInstance(appContext).getUserId();
        if (commonParams == null) {
            commonParams = new HashMap();
        }
        // An empty user id falls back to the stored fallback id before it is put into the map.
        if (TextUtils.isEmpty(userId)) {
            userId = AppPrefs.getInstance(appContext).getUserIdBackup();
        }
        commonParams.put("apiVersion", valueOrDefault(apiVersion, ""));

        commonParams.put("clientHash", valueOrDefault(EncodeUtils.encode(com.iss.d.b.a(apiVersion + "123456")), ""));
        commonParams.put("userId", valueOrDefault(userId, ""));
        commonParams.put("channelCode", valueOrDefault(DeviceUtils.getChannelCode(appContext), ""));
        commonParams.put("channelFee", valueOrDefault(AppPrefs.getInstance(appContext).getChannelFee(), ""));
        commonParams.put("appCode", valueOrDefault(DeviceUtils.getAppCode(), ""));
        commonParams.put("model", valueOrDefault(DeviceUtils.getModel(), ""));
        commonParams.put("imsi", valueOrDefault(DeviceUtils.getImsi(appContext), ""));
        commonParams.put("imei", valueOrDefault(DeviceUtils.getImei(appContext), ""));
        commonParams.put("screen", valueOrDefault(DeviceUtils.getScreenWidth(appContext) + "x" + DeviceUtils.getScreenHeight(appContext), ""));
        commonParams.put("os", valueOrDefault(DeviceUtils.getOsVersion(), ""));
        commonParams.put("pname", valueOrDefault(DeviceUtils.getPackageName(appContext), ""));
        commonParams.put("apn", valueOrDefault(NetworkUtils.getApn(appContext), ""));

        // lsw is "2" when the preference is on, otherwise "1".
        commonParams.put("lsw", AppPrefs.getInstance(appContext).isLswOn() ? "2" : "1");
        // province and city are URL-encoded and left out of the signature by signParams. If
        // encoding throws, the values from the previous call stay in the map.
        try {
            commonParams.put("province", URLEncoder.encode(AppPrefs.getInstance(appContext).getProvinceInfo(""), "UTF-8"));
            commonParams.put("city", URLEncoder.encode(AppPrefs.getInstance(appContext).getCityInfo(""), "UTF-8"));
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        commonParams.put("dalreRenSupport", "1");
        SvnInfo svnObj = SvnInfo.getInstance(appContext);
        if (svnObj != null && !TextUtils.isEmpty(svnObj.getSvnVersion())) {
            commonParams.put("clientAgent", "svnVer_" + svnObj.getSvnVersion());
        }
        commonParams.put("brand", valueOrDefault(DeviceUtils.getBrand(), ""));
        commonParams.put("macAddr", valueOrDefault(DeviceUtils.getMacAddress(appContext), ""));
        commonParams.put("deviceId", valueOrDefault(RegisterParameter.getDeviceId(appContext), ""));
        commonParams.put("cmTel", valueOrDefault(UtilDalreren.getDefault(appContext).getPhoneNum(appContext), ""));
        commonParams.put("v", "2");
        if (sign) {
            signParams(commonParams);
        }
        return commonParams;
    }


    public String fetchUserInfo() {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("127", data, true);
        return rs;
    }

    public String searchBooks(String name, String index, String bookDiskPageSize) {
        String url = "169";
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("keyword", name);
        pri.put("index", index);
        pri.put("totalNum", bookDiskPageSize);
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign(url, data, true);
        return rs;
    }

    /**
     * Mutates the caller's map by adding isUpLoad and uID. Offline, no request is made and null is
     * returned. One failure triggers exactly one retry; a second failure is swallowed and null is
     * returned.
     */
    public String uploadLog(Map mapLog) {
        HashMap dataId = new HashMap();
        dataId.put("pub", buildPubParams(false));
        mapLog.put("isUpLoad", "1");
        dataId.put("pri", mapLog);
        // long plus double gives a double, so uID prints in floating form. 1000000000000 plus 0.25
        // becomes "1.00000000000025E12".
        mapLog.put("uID", (System.currentTimeMillis() + Math.random()) + "");

        UtilDalreren instance = UtilDalreren.getDefault(appContext);
        SvnInfo svnObj = SvnInfo.getInstance(appContext);
        String rs = null;
        try {
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                rs = requestDefaultWithSign("143", dataId, true);
            }
        } catch (Exception e) {
            // one retry on failure
            try {
                if (NetworkUtils.isNetworkAvailable(appContext)) {
                    rs = requestDefaultWithSign("143", dataId, true);
                }
            } catch (Exception e1) {
            }
        }

        return rs;
    }


    /**
     * 书城页面：请求发往页面自己的地址url
     */
    public String fetchBookstorePage(String url, String pageId, String pageIndex, String pageSize, String version, String extra) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("pageId", pageId);
        pri.put("index", pageIndex);
        pri.put("totalNum", pageSize);
        pri.put("version", version);
        pri.put("extra", extra);
        data.put("pub", pub);
        data.put("pri", pri);
        return executeRequest(url, "158", data, true);
    }

    public String fetchHotWords() {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String response = requestDefaultWithSign("165", data, true);

        HttpCacheInfo httpCacheInfo = new HttpCacheInfo();
        httpCacheInfo.url = "165";
        httpCacheInfo.response = response;
        httpCacheInfo.gmt_create = "" + System.currentTimeMillis();
        HttpCacheUtils.save(appContext, httpCacheInfo);
        return response;
    }

    public String fetchSearchHint(String keyword) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("keyword", keyword);
        data.put("pub", pub);
        data.put("pri", pri);
        return requestDefaultWithSign("166", data, true);
    }


    public String fetchPagedBooks(String page, String pageSize, String sortType) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("page", page);
        pri.put("pageSize", pageSize);
        pri.put("typeId", sortType);
        data.put("pub", pub);
        data.put("pri", pri);
        return requestDefaultWithSign("163", data, true);
    }

    /**
     * Unlike uploadLog, this adds no isUpLoad or uID, makes no retry, and lets request exceptions
     * propagate.
     */
    public String uploadLogIfOnline(Map mapLog) {
        HashMap dataId = new HashMap();
        dataId.put("pub", buildPubParams(false));
        dataId.put("pri", mapLog);
        String rs = null;
        boolean onLine = NetworkUtils.isNetworkAvailable(appContext);

        if (onLine) {
            rs = requestDefaultWithSign("143", dataId, true);
        }
        return rs;
    }

    public String fetchBookstoreConfig() {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();

        data.put("pub", pub);
        // pri is an empty string here, not a map.
        data.put("pri", "");
        String bookstore = requestDefaultWithSign("159", data, true);

        HttpCacheInfo httpCacheInfo = new HttpCacheInfo();
        httpCacheInfo.url = "159";
        httpCacheInfo.response = bookstore;
        httpCacheInfo.gmt_create = "" + System.currentTimeMillis();
        HttpCacheUtils.save(appContext, httpCacheInfo);
        return bookstore;
    }

    public String fetchBooksByIds(String idStatus) {
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        pri.put("idStrs", idStatus);
        pri.put("v", "9");
        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("114", data, true);
        return rs;
    }

    public String searchBookList(String keyword, String index, String totalNum) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        pri.put("keyword", keyword);
        pri.put("index", index);
        pri.put("totalNum", totalNum);
        data.put("pub", pub);
        data.put("pri", pri);
        return requestDefaultWithSign("168", data, true);
    }

    public String loginWithCookies(Map param) {
        String url = "128";
        HashMap sys = buildPubParams(false);
        Map pri = new HashMap();
        HashMap data = new HashMap();
        String cookies = (String) param.get("cookies");
        String password = (String) param.get("password");
        pri.put("cookies", cookies);
        pri.put("password", password);
        UtilDalreren instance = UtilDalreren.getDefault(appContext);
        pri.put("simCardNum", instance.getIMSI(appContext));
        pri.put("imei", instance.getImei(appContext));
        data.put("pub", sys);
        data.put("pri", pri);
        // sign=false, so no Accept-Encoding: gzip header is sent for this call.
        String rs = requestDefaultWithSign(url, data, false);
        return rs;
    }

    public String fetchChannelConfig() {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);

        String response = requestDefaultWithSign("164", data, true);
        HttpCacheInfo httpCacheInfo = new HttpCacheInfo();
        httpCacheInfo.url = "164";
        httpCacheInfo.response = response;
        httpCacheInfo.gmt_create = "" + System.currentTimeMillis();
        HttpCacheUtils.save(appContext, httpCacheInfo);

        return response;
    }

    public String fetchBookDetail(String bookId) {
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        pri.put("bookId", bookId);
        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("117", data, true);
        return rs;
    }

    public String uploadChapterContent(String bookId, String chapterId, String content) {
        HashMap pub = buildPubParams(false);
        HashMap data = new HashMap();
        HashMap pri = new HashMap();
        // chapterFormat is set whenever gzipCompress returns, even when it returned empty input
        // unchanged or null after an IOException. Only an exception thrown past gzipCompress
        // leaves the content raw with no format.
        try {
            pri.put("chapterInfo", gzipCompress(content));
            pri.put("chapterFormat", "gzip");
        } catch (Exception e) {
            pri.put("chapterInfo", content);
        }

        pri.put("bookId", bookId);
        pri.put("chapterId", chapterId);
        data.put("pub", pub);
        data.put("pri", pri);
        // Sent without the Accept-Encoding: gzip header.
        String rs = requestDefaultWithSign("120", data, false);
        return rs;
    }

    /**
     * 送链接获取数据
     */
    public String fetchFromUrl(String url) {
        // The request goes to the caller's URL instead of the configured server; sourceIp still
        // carries the configured address.
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        pri.put("sourceIp", ServerConfig.getServerAddress());
        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = executeRequest(url, "137", data, false);
        return rs;
    }

    public String fetchNewBooks(String nid, String index, String totalNum) {
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        pri.put("nid", nid);
        pri.put("index", index);
        pri.put("totalNum", totalNum);
        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("162", data, true);
        return rs;
    }

    public String fetchBookInfo(String bookId) {
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        pri.put("bookId", bookId);
        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("129", data, true);
        return rs;
    }

    public String fetchBookChapters(String bookId) {
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        HashMap data = new HashMap();
        pri.put("bookId", bookId);
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("156", data, true);
        return rs;
    }

    public String fetchPushInfo(String cid) {
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        HashMap data = new HashMap();
        pri.put("cid", cid);
        pri.put("imsi", DeviceUtils.getImsi(appContext));
        pri.put("imei", DeviceUtils.getImei(appContext));
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("136", data, true);
        return rs;
    }


    /**
     * Same payload as fetchBooksByIds but on call 170, without the v=9 field.
     */
    public String fetchBooksByIdList(String idStatus) {
        HashMap pub = buildPubParams(false);
        Map pri = new HashMap();
        pri.put("idStrs", idStatus);
        HashMap data = new HashMap();
        data.put("pub", pub);
        data.put("pri", pri);
        String rs = requestDefaultWithSign("170", data, true);
        return rs;
    }
}
