/*
 * Wraps the app's HTTP calls to the server. GET, POST, PUT and DELETE use an asynchronous client,
 * while patch runs synchronously on the calling thread. The asynchronous methods take their
 * headers from getHeaders. Results come back through two callbacks: OnSucess gets the body decoded
 * as UTF-8 and OnFailed gets the HTTP status code. The Activity variants also show a toast on
 * failure, using the server's JSON "message" field when the network is up or a fixed connectivity
 * notice when it is not.
 */
package com.fenrora.adisk.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrora.AnyviewApp;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.v1.view.AvToast;
import com.dravirio.util.PLog;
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

public class HttpUtils {
	/**
	 * Rebuilt on every call, so a login or logout takes effect on the next request. AV-UserID and
	 * Authorization are added only while ADiskPort reports a login, and the token is sent in the
	 * form "token <value>".
	 */
	public static HeaderGroup getHeaders() {
		HeaderGroup group = new HeaderGroup();
		group.addHeader(new BasicHeader("Charset", "UTF-8"));
		if (ADiskPort.isLogin()) {
			group.addHeader(new BasicHeader("AV-UserID", String.valueOf(ADiskPort.user.id)));
			group.addHeader(new BasicHeader("Authorization", "token " + ADiskPort.getToken()));
		}
		group.addHeader(new BasicHeader("AV-DeviceID", AnyviewApp.deviceId));
		group.addHeader(new BasicHeader("AV-Version", "Android " + AnyviewApp.channel));
		group.addHeader(new BasicHeader("AV-ClientInfo", Build.DISPLAY + "; " + Build.MODEL));
		return group;

	}

	/**
	 * Both callbacks are delivered through runOnUiThread, so callers may update views inside them;
	 * failed runs after the toast logic, whatever the JSON parsing did.
	 */
	public static void get(final Activity context, String url, final OnSucess success, final OnFailed failed) {
		AsyncHttpClient mClient = new AsyncHttpClient();
		HeaderGroup group = getHeaders();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				e.printStackTrace();
				if (NetworkUtil.isNetworkAvailable(context)) {//网路连接正常
					if (errorResponse != null) {
						try {
							String errorStr = new String(errorResponse, "UTF-8");
							if (!TextUtils.isEmpty(errorStr)) {
								try {
									// A body that is not JSON, or JSON without a non-empty
									// "message", shows no toast here; the failed callback below
									// still runs.
									JSONObject object = new JSONObject(errorStr);
									final String msg = object.optString("message");
									if (!TextUtils.isEmpty(msg)) {
										context.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AvToast.makeText(context, msg);
											}
										});
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					} else {
						//网络出现异常，error为null，但是statuCode有错误码；304（资源未修改）不提示
						if (statusCode != 304) {
							AvToast.makeText(context, "网络出现异常");
						}
					}
				} else {//网路连接异常
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AvToast.makeText(context, "您的网络好像有问题哦");
						}
					});
				}
				// Runs for every failure, including the offline case, so callers can restore their
				// own state whichever toast was shown.
				if (failed != null) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							failed.onFailed(statusCode);
						}
					});

				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					// A null body becomes an empty string and success is still called with it; the
					// empty case is only logged.
					final String responseStr = response == null ? "" : new String(response, "UTF-8");
					if (TextUtils.isEmpty(responseStr)) {
						PLog.i("=========================返回的数据为空");
					}
					if (success != null) {
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								success.onSucess(responseStr);
							}
						});
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};
		mClient.get(context, url, group.getAllHeaders(), null, handler);
	}

	/**
	 * Variant for callers without an Activity: it shows no toasts and calls both callbacks
	 * directly from the response handler, without posting to the UI thread.
	 */
	public static void get(Context context, String url, final OnSucess success, final OnFailed failed) {
		AsyncHttpClient mClient = new AsyncHttpClient();
		HeaderGroup group = getHeaders();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				if (failed != null) {
					failed.onFailed(statusCode);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseStr = "";
				try {
					responseStr = response == null ? "" : new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (success != null) {
					success.onSucess(responseStr);
				}
			}
		};
		mClient.get(context, url, group.getAllHeaders(), null, handler);
	}

	/**
	 * Sends params as a UTF-8 JSON body. Unlike the Activity get, failed is called first and
	 * directly from the handler, before any toast, and success is also called directly rather than
	 * through runOnUiThread.
	 */
	public static void post(final Activity context, String url, String params, final OnSucess success, final OnFailed failed) {
		AsyncHttpClient mClient = new AsyncHttpClient();
		HeaderGroup group = getHeaders();
		PLog.i(url + ":params:" + params);
		StringEntity entity = new StringEntity(params, "UTF-8");
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				if (failed != null) {
					failed.onFailed(statusCode);
				}
				if (NetworkUtil.isNetworkAvailable(context)) {//网路连接正常
					if (errorResponse != null) {
						try {
							String errorStr = new String(errorResponse, "UTF-8");
							PLog.d("mmm", errorStr + "--------------------------------------------------");
							if (!TextUtils.isEmpty(errorStr)) {
								try {

									JSONObject object = new JSONObject(errorStr);
									final String msg = object.optString("message");
									if (!TextUtils.isEmpty(msg)) {
										context.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
											}
										});
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}
				} else {//网路连接异常
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AvToast.makeText(context, "您的网络好像有问题哦");
						}
					});
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseStr = "";
				try {
					responseStr = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (success != null) {
					success.onSucess(responseStr);
				}
			}
		};
		// The content type is passed here as application/json, on top of the headers from
		// getHeaders.
		mClient.post(context, url, group.getAllHeaders(), entity, "application/json", handler);
	}

	/**
	 * DELETE without a body; failure handling matches post: failed runs first, then a toast with
	 * the server's "message" or the offline notice.
	 */
	public static void delete(final Activity context, String url, final OnSucess success, final OnFailed failed) {
		AsyncHttpClient mClient = new AsyncHttpClient();
		HeaderGroup group = getHeaders();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				if (failed != null) {
					failed.onFailed(statusCode);
				}
				if (NetworkUtil.isNetworkAvailable(context)) {//网路连接正常
					if (errorResponse != null) {
						try {
							String errorStr = new String(errorResponse, "UTF-8");
							if (!TextUtils.isEmpty(errorStr)) {
								try {
									JSONObject object = new JSONObject(errorStr);
									final String msg = object.optString("message");
									if (!TextUtils.isEmpty(msg)) {
										context.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AvToast.makeText(context, msg);
											}
										});
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}
				} else {//网路连接异常
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AvToast.makeText(context, "您的网络好像有问题哦");
						}
					});
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseStr = "";
				try {
					// A null body reaches success as an empty string.
					if (response != null) {
						responseStr = new String(response, "UTF-8");
					}
					PLog.i("---------------------------delete" + responseStr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (success != null) {
					success.onSucess(responseStr);
				}
			}
		};
		mClient.delete(context, url, group.getAllHeaders(), handler);
	}

	/**
	 * PUT with the same callback and toast behavior as post and delete.
	 */
	public static void put(final Activity context, String url, String param, final OnSucess success, final OnFailed failed) {
		AsyncHttpClient mClient = new AsyncHttpClient();
		HeaderGroup group = getHeaders();
		StringEntity entity = null;
		// An empty or null param leaves entity null, so no body is sent; otherwise the string is
		// sent as UTF-8 JSON.
		if (!TextUtils.isEmpty(param)) {
			entity = new StringEntity(param, "UTF-8");
		}
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				if (failed != null) {
					failed.onFailed(statusCode);
				}
				if (NetworkUtil.isNetworkAvailable(context)) {//网路连接正常

					if (errorResponse != null) {
						try {
							String errorStr = new String(errorResponse, "UTF-8");
							if (!TextUtils.isEmpty(errorStr)) {
								try {
									JSONObject object = new JSONObject(errorStr);
									final String msg = object.optString("message");
									if (!TextUtils.isEmpty(msg)) {
										context.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AvToast.makeText(context, msg);
											}
										});
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}
				} else {//网路连接异常
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AvToast.makeText(context, "您的网络好像有问题哦");
						}
					});
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseStr = "";
				try {
					responseStr = new String(response, "UTF-8");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (success != null) {
					success.onSucess(responseStr);
				}
			}
		};
		mClient.put(context, url, group.getAllHeaders(), entity, "application/json", handler);
	}

	/**
	 * Receives the response body decoded as UTF-8, which may be an empty string.
	 */
	public interface OnSucess {
		void onSucess(String responseStr);
	}

	/**
	 * Receives the HTTP status code of the failed request.
	 */
	public interface OnFailed {
		void onFailed(int statusCode);
	}

	// PUT request sent with the PATCH method name
	static class HttpPatch extends HttpPut {
		public HttpPatch(String url) {
			super(url);
		}

		/**
		 * Overriding getMethod makes the request line say PATCH; body handling is inherited from
		 * HttpPut.
		 */
		public String getMethod() {
			return "PATCH";
		}
	}

	/**
	 * Sends a PATCH on the calling thread and returns the HTTP status code, or 0 when a protocol
	 * or I/O error is thrown. Unlike the asynchronous methods it sends only the user id, content
	 * type and token, and only while logged in; the device, version and client headers from
	 * getHeaders are not added.
	 */
	public static int patch(String url, String param) {
		HttpClient mClient = new DefaultHttpClient();
		HttpPatch patch = new HttpPatch(url);
		if (ADiskPort.isLogin()) {
			patch.addHeader("AV-UserID", String.valueOf(ADiskPort.user.id));
			patch.addHeader("Content-Type", "application/json");
			patch.addHeader("Authorization", "token " + ADiskPort.getToken());
		}
		StringEntity entity = null;
		// With an empty param the entity stays null and the request goes out without a body.
		if (!TextUtils.isEmpty(param)) {
			entity = new StringEntity(param, "UTF-8");
		}
		patch.setEntity(entity);

		try {
			HttpResponse response = mClient.execute(patch);
			return response.getStatusLine().getStatusCode();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client is created for each call, so its connection manager is shut down here on
			// every path, including a normal return of the status code.
			mClient.getConnectionManager().shutdown();
		}
		return 0;
	}
}
