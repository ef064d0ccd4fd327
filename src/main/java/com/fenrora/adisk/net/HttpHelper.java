/*
 * Wraps asynchronous JSON GET, POST, PUT and DELETE requests plus one blocking PATCH request that
 * returns only a status code. Each asynchronous method makes a fresh AsyncHttpClient, sends the
 * headers from buildHeaders, decodes the body as UTF-8 and passes the text to SuccessCallback or
 * the status code to FailureCallback. The Activity-based methods also show a toast on failure,
 * either with the server's message field or with a network hint, while getJsonWithContext reports
 * failures without any toast. Whether user and token headers are sent depends on the session state
 * held in SynchroApi at the moment each request is built.
 */
package com.fenrora.adisk.net;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrora.AnyviewApp;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.HeaderGroup;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Receives the response body decoded as UTF-8, which can be an empty string; the caller parses
     * it.
     */
    public interface SuccessCallback {
        void onSuccess(String responseJson);
    }

    /**
     * Receives the status code that the response handler's onFailure was given, unchanged.
     */
    public interface FailureCallback {
        void onFailure(int responseCode);
    }

    /**
     * Both callbacks are posted to the activity's UI thread, so they may touch views. An empty
     * body is only logged and still reaches successCallback.onSuccess.
     */
    public static void getJson(final Activity activity, String url, final SuccessCallback successCallback, final FailureCallback failureCallback) {
        // A new client for each call, so no client settings carry over from one request to the
        // next.
        AsyncHttpClient client = new AsyncHttpClient();
        // Built when the request starts, so a login or logout after this point does not change
        // this request's headers.
        HeaderGroup headers = buildHeaders();


        // The activity is the request context; the null argument is the request params, so any
        // query must already be part of url.
        client.get(activity, url, headers.getAllHeaders(), null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // Declared final so the Runnable below can capture it.
                    final String josn = responseBody == null ? "" : new String(responseBody, "UTF-8");
                    if (TextUtils.isEmpty(josn)) {
                        AppLog.logVerbose("=========================返回的数据为空");
                    }
                    if (successCallback != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                successCallback.onSuccess(josn);
                            }
                        });

                    }
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run. If it did, successCallback.onSuccess would not be called.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();


                //responseBody 中的 message 字段作为提示显示给用户
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    if (responseBody != null) {
                        try {
                            String jsonStr = new String(responseBody, "UTF-8");
                            if (!TextUtils.isEmpty(jsonStr)) {
                                try {
                                    final JSONObject res = new JSONObject(jsonStr);
                                    final String msg = res.optString("message");
                                    if (!TextUtils.isEmpty(msg)) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.show(activity, msg);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 返回码 304 表示数据没有变化，不提示
                        if (statusCode != 304)
                            ToastHelper.show(activity, "网络出现异常");
                    }
                } else {
                    // Without a network the body is ignored and only this hint shows;
                    // failureCallback still runs below.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.show(activity, "您的网络好像有问题哦");
                        }
                    });
                }


                // Runs for every failure, whether or not a toast was shown. It is posted after any
                // toast Runnable, so for the same failure it reaches the UI thread after the
                // toast.
                if (failureCallback != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            failureCallback.onFailure(statusCode);
                        }
                    });
                }
            }

        });
    }


    /**
     * Version for callers that hold only a Context: it shows no toasts, and both callbacks are
     * called straight from the response handler instead of being posted to a UI thread.
     */
    public static void getJsonWithContext(Context context, String url, final SuccessCallback successCallback, final FailureCallback failureCallback) {
        AsyncHttpClient client = new AsyncHttpClient();
        HeaderGroup headers = buildHeaders();


        client.get(context, url, headers.getAllHeaders(), null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Stays "" if decoding fails, so successCallback.onSuccess is still called.
                String josn = "";
                try {
                    josn = responseBody == null ? "" : new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                if (successCallback != null)
                    successCallback.onSuccess(josn);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {


                // Only the status code is passed on; the body and error are dropped without
                // logging.
                if (failureCallback != null)
                    failureCallback.onFailure(statusCode);
            }

        });
    }

    /**
     * params is sent as the UTF-8 JSON body and is logged verbatim. Unlike getJson, failureCallback.onFailure
     * runs before any toast and directly from the handler, and a failure with no body shows no
     * toast.
     */
    public static void postJson(final Activity activity, String url, String params, final SuccessCallback successCallback, final FailureCallback failureCallback) {
        AsyncHttpClient client = new AsyncHttpClient();
        HeaderGroup headers = buildHeaders();
        AppLog.logVerbose(url + ":params:" + params);
        StringEntity reqEntity = new StringEntity(params, "UTF-8");
        // The content type is given here, apart from the headers, because buildHeaders sets no
        // Content-Type.
        client.post(activity, url, headers.getAllHeaders(), reqEntity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Stays empty only when the UTF-8 decoding below throws.
                String josn = "";
                try {
                    josn = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (successCallback != null)
                    successCallback.onSuccess(josn);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (failureCallback != null) {
                    failureCallback.onFailure(statusCode);
                }

                //responseBody 中的 message 字段作为提示显示给用户
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    if (responseBody != null) {
                        try {
                            String jsonStr = new String(responseBody, "UTF-8");
                            // The raw failure body goes to the debug log under the tag mmm before
                            // it is parsed.
                            AppLog.logDebug("mmm", jsonStr + "--------------------------------------------------");
                            if (!TextUtils.isEmpty(jsonStr)) {
                                try {
                                    final JSONObject res = new JSONObject(jsonStr);
                                    final String msg = res.optString("message");
                                    if (!TextUtils.isEmpty(msg)) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Uses a long Android Toast directly rather than
                                                // ToastHelper as the other failure paths do.
                                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.show(activity, "您的网络好像有问题哦");
                        }
                    });
                }
            }

        });
    }

    /**
     * Sends params as a UTF-8 JSON body, or no body when params is null or empty, and does not log
     * it. On failure, failureCallback runs first and directly from the handler, and a failure with
     * no body shows no toast, as in postJson; the server message is shown through ToastHelper.
     */
    public static void putJson(final Activity activity, String url, String params, final SuccessCallback successCallback, final FailureCallback failureCallback) {
        AsyncHttpClient client = new AsyncHttpClient();
        HeaderGroup headers = buildHeaders();

        StringEntity reqEntity = null;
        if (!TextUtils.isEmpty(params)) {
            reqEntity = new StringEntity(params, "UTF-8");
        }
        client.put(activity, url, headers.getAllHeaders(), reqEntity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String josn = "";
                try {
                    josn = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (successCallback != null)
                    successCallback.onSuccess(josn);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (failureCallback != null)
                    failureCallback.onFailure(statusCode);


                //responseBody 中的 message 字段作为提示显示给用户
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    if (responseBody != null) {
                        try {
                            String jsonStr = new String(responseBody, "UTF-8");
                            if (!TextUtils.isEmpty(jsonStr)) {
                                try {
                                    final JSONObject res = new JSONObject(jsonStr);
                                    final String msg = res.optString("message");
                                    if (!TextUtils.isEmpty(msg)) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.show(activity, msg);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.show(activity, "您的网络好像有问题哦");
                        }
                    });
                }
            }

        });
    }

    /**
     * Sends a DELETE with no body. A null response body becomes an empty string, which is logged
     * before onSuccess. Failure handling follows postJson: failureCallback first and directly from
     * the handler, then the same toast rules, with no toast when there is no body.
     */
    public static void deleteJson(final Activity activity, String url, final SuccessCallback successCallback, final FailureCallback failureCallback) {
        AsyncHttpClient client = new AsyncHttpClient();
        HeaderGroup headers = buildHeaders();

        // This overload takes no request params, entity or content type.
        client.delete(activity, url, headers.getAllHeaders(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String josn = "";
                try {
                    josn = responseBody == null ? "" : new String(responseBody, "UTF-8");
                    AppLog.logVerbose("---------------------------delete" + josn);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (successCallback != null)
                    successCallback.onSuccess(josn);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (failureCallback != null) {
                    failureCallback.onFailure(statusCode);
                }

                //responseBody 中的 message 字段作为提示显示给用户
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    if (responseBody != null) {
                        try {
                            String jsonStr = new String(responseBody, "UTF-8");
                            if (!TextUtils.isEmpty(jsonStr)) {
                                try {
                                    final JSONObject res = new JSONObject(jsonStr);
                                    final String msg = res.optString("message");
                                    if (!TextUtils.isEmpty(msg)) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.show(activity, msg);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.show(activity, "您的网络好像有问题哦");
                        }
                    });
                }


            }

        });
    }

    /**
     * Builds a new group on each call, so each request carries the current session. Charset,
     * device id, version and client info go out on every request; user id and token are added only
     * while SynchroApi.hasSession() is true. With a session that makes six headers, without one
     * four.
     */
    public static HeaderGroup buildHeaders() {
        HeaderGroup headers = new HeaderGroup();
        headers.addHeader(new BasicHeader("Charset", "UTF-8"));
        if (SynchroApi.hasSession()) {
            headers.addHeader(new BasicHeader("AV-UserID", String.valueOf(SynchroApi.currentUser.id)));
            // The value is the word "token", a space, then the access token.
            headers.addHeader(new BasicHeader("Authorization", "token " + SynchroApi.getAccessToken()));
        }

        headers.addHeader(new BasicHeader("AV-DeviceID", AnyviewApp.deviceId));
        // The value is "Android " followed by AnyviewApp.channel.
        headers.addHeader(new BasicHeader("AV-Version", "Android " + AnyviewApp.channel));
        // Joins the build display string and the device model with "; ".
        headers.addHeader(new BasicHeader("AV-ClientInfo", Build.DISPLAY + "; " + Build.MODEL));

        return headers;
    }

    // PUT 请求改用 PATCH 方法发送
    static class PatchRequest extends HttpPut {
        public PatchRequest(String url) {
            super(url);
        }

        @Override
        public String getMethod() {
            return "PATCH";
        }
    }

    /**
     * Blocks the calling thread until the reply arrives, so it cannot run on Android's main
     * thread, where network I/O throws NetworkOnMainThreadException. Returns the HTTP status code,
     * or 0 when executing the request throws; the connection manager is shut down in finally in
     * both cases, so this client is never reused.
     */
    public static int patchStatusCode(String url, String params) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPut method = new PatchRequest(url);
        // Unlike buildHeaders, only these three headers are set, and all of them, Content-Type
        // included, are sent only when a session exists; without one the request carries no added
        // headers.
        if (SynchroApi.hasSession()) {
            method.addHeader("AV-UserID", String.valueOf(SynchroApi.currentUser.id));
            method.addHeader("Content-Type", "application/json");
            method.addHeader("Authorization", "token " + SynchroApi.getAccessToken());
        }
        StringEntity reqEntity = null;
        if (!TextUtils.isEmpty(params)) {
            reqEntity = new StringEntity(params, "UTF-8");
        }
        // With params null or empty the entity is null, so the PATCH goes out with no body.
        method.setEntity(reqEntity);

        try {
            HttpResponse response = httpClient.execute(method);
            return response.getStatusLine().getStatusCode();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // 0 is not a status any server sends, so callers can tell a request that failed in
        // transport from any server reply.
        return 0;
    }
}
