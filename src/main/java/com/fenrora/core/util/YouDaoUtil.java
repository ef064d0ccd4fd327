/*
 * Fetches a translation for a piece of selected text from a web translation service and reports
 * back through a Handler. getTranslationString checks the input and the connection, then starts a
 * NetworkTask on a new thread with this object as its listener. onStatusChanged receives the
 * task's progress, parses a successful JSON reply through getJsonTranslation and sends message
 * 203. That message carries no data, so every outcome, including the error hints, is left in the
 * public translation field for the receiver to read.
 */
package com.fenrora.core.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.fenrora.R;
import com.fenrora.api.net.OnRequestStatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.networks.NetworkManager;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.NetworkTaskBuilder;
import com.dravirio.util.PLog;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取有道翻译结果的工具类
 */
public class YouDaoUtil implements OnRequestStatusListener {

	/**
	 * The query text is URL-encoded and appended to the end of this request URL.
	 */
	public static final String urlString = "http://fanyi.youdao.com/openapi.do?keyfrom=YOUR_KEYFROM&key=YOUR_API_KEY&type=data&doctype=json&version=1.1&q=";
	public Activity context;
	// 申请的翻译key
	public static final String APIKey = "YOUR_API_KEY";
	// 申请的来源keyfrom
	public static final String Keyform = "YOUR_KEYFROM";
	public NetworkTask task = null;
	/**
	 * 待翻译的字符串
	 */
	public String queryString = null;
	/**
	 * 翻译后的结果
	 */
	public String translation = null;

	/**
	 * Every outcome is signalled with empty message 203, which this Handler delivers on its own
	 * looper thread, where the receiver can read translation.
	 */
	public Handler handler = null;

	public YouDaoUtil(Activity context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	/**
	 * 获取翻译结果
	 * @param queryString 待翻译的字符串
	 */
	public void getTranslationString(String queryString) {

		if (TextUtils.isEmpty(queryString)) {
			this.translation = context.getString(R.string.read_view_toast_no_select);
			handler.sendEmptyMessage(203); // 未选择文字则发送消息
			return;
		}
		// An empty network type name is treated as having no connection.
		String type = NetworkManager.getNetTypeName(context);

		if (TextUtils.isEmpty(type)) {
			this.translation = context.getString(R.string.read_view_translation_hint_error_no_network);
			handler.sendEmptyMessage(203); // 无网络则发送消息
			return;
		}

		// A new request starts only when the stored query is empty or differs from this one, or
		// when there is no live task; otherwise the running task is left to finish.
		if (TextUtils.isEmpty(this.queryString) || 
				(!this.queryString.equals(queryString)) || this.task == null || this.task.isCanceled()) {
			// 字符串发生变化
			if (this.task != null) {
				// 任务变化，中断此前的下载
				this.task.cancel();
			}
			try {
				String url = urlString + URLEncoder.encode(queryString, "UTF-8"); // 构建网络请求
				// The task reports back through onStatusChanged because this object is passed as
				// its listener.
				this.task = NetworkTaskBuilder.create(url, this);
				new Thread(task).start();
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
				this.task.cancel();
				this.task = null;

			}
		}

	}

	@Override
	public void onStatusChanged(NetworkTask task, TaskStatus status) {

		PLog.i("info", "响应码：" + status);
		// Updates from a task cancelled in favour of a newer query are dropped, so they cannot
		// overwrite its result.
		if (task.isCanceled()) {
			return;
		}

		if (status == TaskStatus.WAITING_HANDLE) { // 可以处理任务
			PLog.i("info", "响应码：" + task.getResponseCode());
			// A WAITING_HANDLE status with any response code other than 200 reports a failure hint.
			if (HttpURLConnection.HTTP_OK == task.getResponseCode()) {
				String jsonString;
				try {
					// The response bytes are decoded with the platform default charset.
					jsonString = new String(task.getResponseContent());
					getJsonTranslation(jsonString);
				} catch (JSONException e) {

					e.printStackTrace();
					this.translation = context.getString(R.string.read_view_translation_hint_error_can_not);
				}
				PLog.i("info", "translation:" + this.translation);
				handler.sendEmptyMessage(203); // 获取完译文发送消息
			} else {
				this.translation = context.getString(R.string.read_view_translation_hint_error_can_not);
				handler.sendEmptyMessage(203);
			}
		}

		else if (status == TaskStatus.FAILURE) { // 下载失败
			this.translation = context.getString(R.string.read_view_translation_hint_error_can_not);
			handler.sendEmptyMessage(203); // 翻译失败发送消息
			PLog.i("info", "发生错误");
		}

		else if (status == TaskStatus.HANDLE_FINISHED) { // 任务结束
			PLog.i("info", "结束");
			// Clearing the task lets the next call start a fresh request, even for the same text.
			this.task = null;
			return;
		}

	}

	/**
	 * 获取JSON 格式数据的内容
	 * @param jsonString
	 * @throws JSONException 异常
	 */
	public void getJsonTranslation(String jsonString) throws JSONException {

		// An empty body leaves translation unchanged, so whatever value it held before is what
		// gets reported.
		if (!TextUtils.isEmpty(jsonString)) {

			JSONObject jsonObject = new JSONObject(jsonString);

			int errorCode = jsonObject.getInt("errorCode");

			switch (errorCode) {

			case 0: // 正常
				if (!jsonObject.isNull("translation")) {
					// getString returns the JSON text of the translation array, such as ["你好"];
					// stripping two characters at each end gives 你好 (length 6, substring 2 to 4).
					// A result of four characters or fewer, like [""], is kept as it is.
					translation = jsonObject.getString("translation"); // 得到对应的译文
					if (translation.length() > 4) {
						translation = translation.substring(2, translation.length() - 2);
					}
				}
				break;
			case 20: // 字符串过长
				translation = context.getString(R.string.read_view_translation_hint_error_too_long);
				break;

			case 30: // 无法进行有效的翻译
				translation = context.getString(R.string.read_view_translation_hint_error_can_not);
				break;

			case 40: // 不支持语言
				translation = context.getString(R.string.read_view_translation_hint_error_nonsupport);
				break;

			case 50: // 无效的key
				translation = context.getString(R.string.read_view_translation_hint_error_invalid_key);
				break;

			// Any other error code leaves translation as it was.
			default:
				break;

			}

		}

	}

	/**
	 * Supplies the activity to the request listener interface.
	 */
	@Override
	public Context getContext() {

		return this.context;
	}

}
