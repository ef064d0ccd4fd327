/*
 * Sends a friend request for one user as a background HTTP POST and reports the outcome on the UI
 * thread. The caller's dialog is shown in onPreExecute before the request starts, and it is hidden
 * or dismissed from the posted runnables once a result is known. doInBackground builds a JSON body
 * with the target user's id and attaches the session token when logged in. Only a 204 status
 * counts as success; any other status shows the server's "message" field or a generic failure
 * string. doInBackground always returns null.
 */
package com.fenrora.adisk;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.v1.view.AvToast;
import com.dravirio.util.PLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyFriends extends AsyncTask<String, Integer, String> {
	/**
	 * Progress dialog owned by the caller; it is shown in onPreExecute and closed from the
	 * UI-thread runnables once the response or an exception has been handled.
	 */
	Dialog dlg;
	User user;
	/**
	 * Used after the request finishes, to post result handling to the UI thread and to resolve
	 * string resources.
	 */
	Activity context;

	public ApplyFriends(Dialog dlg, User user, Activity context) {
		this.dlg = dlg;
		this.user = user;
		this.context = context;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
		// network call.
		dlg.show();
	}

	@Override
	protected String doInBackground(String... str) {
		// A new client is made for each task, and its connection manager is shut down in the
		// finally block whether the request succeeds or throws.
		DefaultHttpClient mClient = new DefaultHttpClient();
		try {
			JSONObject json = new JSONObject();
			json.put("recipient_id", user.id);
			// 发送好友申请时携带的申请留言信息，内容由客户端自己定义
			json.put("additional_information", "交个朋友吧");
			String content = json.toString();

			HttpPost mPost = new HttpPost(ADiskPort.APPLY);
			// Without a login the request goes out with no Authorization header; any reply other
			// than 204 then takes the failure branch.
			if (ADiskPort.isLogin()) {
				mPost.addHeader("Authorization", "token " + ADiskPort.getToken());
			}
			StringEntity entity = new StringEntity(content, "UTF-8");
			mPost.setEntity(entity);

			HttpResponse mResponse = mClient.execute(mPost);
			// 204 (No Content) means the request was accepted
			final boolean succeeded = mResponse.getStatusLine().getStatusCode() == 204;
			// The body is read here on the background thread because the runnable below runs later
			// on the UI thread and only captures this string; a missing entity becomes an empty
			// string.
			final String message = mResponse.getEntity() == null ? "" : EntityUtils.toString(mResponse.getEntity(), "UTF-8");
			// Toasts and dialog changes must happen on the main thread, so both outcomes are
			// posted through runOnUiThread.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (succeeded) {
						dlg.hide();

						AvToast.makeText(context, context.getResources().getString(R.string.request_send_sucess_notice));
					} else {

						try {
							// A non-empty error body is parsed as JSON; optString returns an empty
							// string when "message" is absent, so the toast then shows no text.
							if (!TextUtils.isEmpty(message)) {
								JSONObject object = new JSONObject(message);
								String msg = object.optString("message");
								Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, context.getResources().getString(R.string.request_send_failed_notice), Toast.LENGTH_LONG)
										.show();
							}
							if (dlg != null) {
								dlg.dismiss();
							}
							PLog.i("================back message:" + message);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, context.getResources().getString(R.string.request_send_failed_notice), Toast.LENGTH_LONG)
									.show();
							if (dlg != null) {
								dlg.dismiss();
							}
						}

					}
				}
			});
		} catch (Exception e) {
			// Any exception while building the JSON, sending the request or reading the response
			// lands here; the dialog is closed and the generic failure toast is shown on the UI
			// thread.
			e.printStackTrace();
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dlg != null) {
						dlg.dismiss();
					}
					Toast.makeText(context, context.getResources().getString(R.string.request_send_failed_notice), Toast.LENGTH_LONG)
							.show();
				}
			});
		} finally {
			mClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
