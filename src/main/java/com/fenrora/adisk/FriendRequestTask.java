/*
 * Posts a JSON request naming one user as recipient from a background task and reports the outcome
 * on the UI thread. onPreExecute shows the supplied dialog, doInBackground posts the body to
 * SynchroApi.applyFollowingUrl, and the status code decides whether the dialog is hidden with a
 * success toast or dismissed with the reply's message or a generic failure toast. The dialog, user
 * and activity are shared between the worker thread and the runnables it posts to the UI thread.
 */
package com.fenrora.adisk;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestTask extends AsyncTask {
	Dialog dialog;
	User user;
	Activity activity;

	public FriendRequestTask(Dialog dialog, User user, Activity activity) {
		this.dialog = dialog;
		this.user = user;
		this.activity = activity;
	}

	protected String sendFriendRequest(String... params) {
		String result = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			JSONObject obj = new JSONObject();
			obj.put("recipient_id", this.user.id);
			// Every request carries the same fixed additional_information text.
			obj.put("additional_information", "交个朋友吧");
			String jsonString = obj.toString();
			HttpPost httppost = new HttpPost(SynchroApi.applyFollowingUrl);
			// Without a session the request goes out with no Authorization header.
			if (SynchroApi.hasSession()) {
				httppost.addHeader("Authorization",
						"token " + SynchroApi.getAccessToken());
			}
			httppost.setEntity(new StringEntity(jsonString, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			// Only 204 counts as success; any other code, including 200, takes the failure branch.
			final boolean ok = response.getStatusLine().getStatusCode() == 204;
			// The body is read here on the worker thread and captured, so the UI runnable never
			// touches the network; a missing entity becomes an empty string.
			final String reply = response.getEntity() == null ? "" : EntityUtils
					.toString(response.getEntity(), "UTF-8");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ok) {
						// On success the dialog is hidden rather than dismissed, unlike every
						// failure path.
						dialog.hide();
						ToastHelper
								.show(activity, activity.getResources()
										.getString(R.string.request_send_sucess_notice));
					} else {
						try {
							String error = "";
							// A non-empty reply is parsed as JSON and its "message" shown; if it
							// is not JSON, the generic failure toast is shown and the dialog closed.
							if (!TextUtils.isEmpty(reply)) {
								JSONObject errjson = new JSONObject(reply);
								error = errjson.optString("message");
								Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity, activity.getResources().getString(R.string.request_send_failed_notice), Toast.LENGTH_LONG).show();
							}
							if (dialog != null)
								dialog.dismiss();
							AppLog.logVerbose("================back message:"+reply);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(activity, activity.getResources().getString(R.string.request_send_failed_notice), Toast.LENGTH_LONG).show();
							if (dialog != null)
								dialog.dismiss();
						}
					}
				}
			});
		} catch (Exception e) {
			// If the request itself throws, the failure toast is shown and the dialog closed.
			e.printStackTrace();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, activity.getResources().getString(R.string.request_send_failed_notice), Toast.LENGTH_LONG).show();
					if (dialog != null)
						dialog.dismiss();
				}
			});
		} finally {
			// Runs after success or failure, so the client's connections are released in both
			// cases.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return sendFriendRequest((String[]) params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// onPreExecute runs on the UI thread before doInBackground, and dialog must be non-null
		// here even though the failure paths check it for null.
		dialog.show();
	}
}
