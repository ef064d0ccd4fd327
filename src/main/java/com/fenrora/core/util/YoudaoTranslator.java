/*
 * Sends selected text to the Youdao open API on a background thread and hands the outcome back
 * through the resultText field and message 203 on the given Handler. translate checks input and
 * network, then replaces any running NetworkTask. The task reports through onStatusChanged, which
 * either parses the JSON with parseResponse or sets an error string. The task field is shared
 * between the caller and the callback thread, so translate and the final clearing both run under
 * the object's lock.
 */
package com.fenrora.core.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.fenrora.R;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.dravirio.log.AppLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 翻译
 */
public class YoudaoTranslator implements StatusListener {
	/** 应用key */
	public static final String YOUDAO_APP_KEY = "YOUR_YOUDAO_API_KEY";
	/** APP名称 */
	public static final String KEY_FROM = "YOUR_KEY_FROM";
	/** 翻译URL */
	public static final String TRANSLATE_URL = System.getProperty("fenrora.server", "http://fanyi.youdao.com/") + "openapi.do?keyfrom="
			+ KEY_FROM
			+ "&key="
			+ YOUDAO_APP_KEY
			+ "&type=data&doctype=json&version=1.1&q=";
	public Activity activity;
	public NetworkTask task = null;
	/** 上一次的翻译文本 */
	public String lastText = null;
	/** 翻译结果  */
	public String resultText = null;
	public Handler handler = null;
	
	public YoudaoTranslator(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}
	
	public synchronized void translate(String text) {
		if (TextUtils.isEmpty(text)) {
			// 请选择文本
			resultText = activity.getString(R.string.read_view_toast_no_select);
			// 203: resultText is ready for the handler
			handler.sendEmptyMessage(203);
			return;
		} else if (!NetworkUtil.isNetworkAvailable(activity)) {
			// 无可用网络
			resultText = activity.getString(R.string.read_view_translation_hint_error_no_network);
			handler.sendEmptyMessage(203);
			return;
		}
		// Skips a new request only when the same non-empty text was last requested and its task is
		// still present and not cancelled; any other case starts over.
		if (!(TextUtils.isEmpty(lastText) || !lastText.equals(text) 
				|| task == null || task.getCancelled())) {
			return;
		}
		// Cancelling the old task makes its late callbacks return early in onStatusChanged, so
		// only the newest request writes resultText.
		if (task != null) {
			task.cancel();
		}
		try {
			task = TaskFactory
					.obtain(
							TRANSLATE_URL + URLEncoder.encode(text, "UTF-8"),
							this);
			new Thread(task).start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			task.cancel();
			task = null;
		}
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public void onStatusChanged(NetworkTask netTask, TaskStatus status) {
		AppLog.logVerbose("info", "响应码：" + status);
		// Ignoring cancelled tasks keeps a replaced request from overwriting the current result.
		if (netTask.getCancelled()) {
			return;
		}
		if (status == TaskStatus.WAITING_HANDLE) {
			AppLog.logVerbose("info", "响应码：" + netTask.getStatusCode());
			// Responses other than 200 report that the text could not be translated.
			switch (netTask.getStatusCode()) {
			case HttpStatus.SC_OK: // 200
				// 请求成功
				try {
					parseResponse(new String(netTask.getResponseBody()));
				} catch (JSONException e) {
					e.printStackTrace();
					// 翻译错误
					resultText = activity.getString(R.string.read_view_translation_hint_error_can_not);
				}
				AppLog.logVerbose("info", "translation:" + resultText);
				handler.sendEmptyMessage(203);
				break;
			default:
				resultText = activity.getString(R.string.read_view_translation_hint_error_can_not);
				handler.sendEmptyMessage(203);
				break;
			}
		} else if (status == TaskStatus.FAILURE) {
			// 翻译错误
			resultText = activity.getString(R.string.read_view_translation_hint_error_can_not);
			handler.sendEmptyMessage(203);
			AppLog.logVerbose("info", "发生错误");
		} else if (status == TaskStatus.HANDLE_FINISHED) {
			AppLog.logVerbose("info", "结束");
			synchronized (this) {
				// Clears the field only if it still holds this task, so a finishing old task does
				// not drop a newer one started in the meantime.
				if (task == netTask) {
					task = null;
				}
			}
		}
	}
	
	public void parseResponse(String response) throws JSONException {
		if (!TextUtils.isEmpty(response)) {
			JSONObject json = new JSONObject(response);
			switch (json.getInt("errorCode")) {
			case 0:
				if (!json.isNull("translation")) {
					resultText = json.getString("translation");
					// getString returns an array's JSON text, so two characters are cut from each
					// end; for ["hi"] the length is 6 and substring(2, 4) gives hi.
					if (resultText.length() > 4) {
						resultText = resultText.substring(2, resultText.length() - 2);
					}
				}
				break;
			case 20:
				// 要翻译的文本过长
				resultText = activity.getString(R.string.read_view_translation_hint_error_too_long);
				break;
			case 30:
				// 无法进行有效的翻译
				resultText = activity.getString(R.string.read_view_translation_hint_error_can_not);
				break;
			case 40:
				// 不支持的语言类型
				resultText = activity.getString(R.string.read_view_translation_hint_error_nonsupport);
				break;
			case 50:
				// 无效的key
				resultText = activity.getString(R.string.read_view_translation_hint_error_invalid_key);
				break;
			// Other codes leave resultText unchanged, as does a null translation in the success
			// case.
			default:
				break;
			}
		}
	}
}
