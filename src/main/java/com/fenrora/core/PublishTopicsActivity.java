/*
 * Lets the user publish a new forum topic or, when started with a BookClubIntent in the "avrec"
 * extra, reply to that post. onCreate picks the mode from whether the extra is present and keeps
 * the post id in sTopicId; loadView hides the title field in reply mode. The publish button checks
 * the input, runs preDownloadCheck, shows a progress dialog and starts an AsyncTask that PUTs a
 * JSON body with the ADiskPort cookie. Results come back through mHandler; on success a delayed
 * message makes handleMessage set RESULT_OK and finish, which the calling screen uses to reload.
 */
package com.fenrora.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.view.MessageDlg;
import com.fenrora.adisk.view.ProcessDlg;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.synchro.ADiskPort;
import com.qihoo.appstore.updatelib.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PublishTopicsActivity extends AbsActivity {

	static final String TAG = "PublishTopicsActivity";
	private BookClubIntent bookClub;
	private LinearLayout linTitle;
	private EditText etTitle;
	private EditText etContent;
	private String sTitle;
	private String sContent;
	/**
	 * A non-empty value means reply mode; loadView, the publish button and startCheck all branch
	 * on it.
	 */
	private String sTopicId;
	private String sReplyContent;
	private String ReplyId;
	private ProcessDlg dlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookClub = (BookClubIntent) getIntent().getSerializableExtra("avrec");
		if (bookClub == null) {
			setTitle(R.string.publish_topics_zh);
		} else {
			setTitle(R.string.reply_posts_zh);
			sTopicId = bookClub.getPostsid();
		}
		loadView();
	}

	@Override
	protected void loadView() {
		setContentView(R.layout.publish_topics);
		dlg = new ProcessDlg(this);
		linTitle = (LinearLayout) this.findViewById(R.id.linearLayout_title);
		if (!TextUtils.isEmpty(sTopicId)) {
			linTitle.setVisibility(View.GONE);
		} else {
			linTitle.setVisibility(View.VISIBLE);
		}
		etTitle = (EditText) (EditText) this.findViewById(R.id.et_title);
		etContent = (EditText) this.findViewById(R.id.et_content);
		findViewById(R.id.btn_publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reply mode checks only the content; topic mode needs both title and content.
				if (!TextUtils.isEmpty(sTopicId)) {
					contentIsEmpty();
				} else {
					titleAndContentIsEmpty();
				}
			}
		});
	}

	private void contentIsEmpty() {
		sReplyContent = etContent.getText().toString();
		if (TextUtils.isEmpty(sReplyContent)) {
			new MessageDlg(this).setText("内容不能为空～").show();
		} else {
			startCheck();
		}
	}

	private void titleAndContentIsEmpty() {
		sTitle = etTitle.getText().toString();
		sContent = etContent.getText().toString();
		if (TextUtils.isEmpty(sTitle) || TextUtils.isEmpty(sContent)) {
			new MessageDlg(this).setText("标题或者内容不能为空～").show();
		} else {
			startCheck();
		}
	}

	private void startCheck() {
		// When preDownloadCheck fails, only a toast is shown and no request is sent.
		if (Utils.preDownloadCheck(PublishTopicsActivity.this)) {
			dlg.show();
			if (!TextUtils.isEmpty(sTopicId)) {
				new ReplyPosts().execute();
			} else {
				new PublishTopics().execute();
			}
		} else {
			Toast.makeText(PublishTopicsActivity.this, "检测网络或SD卡出错", Toast.LENGTH_SHORT).show();
		}
	}

	class PublishTopics extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				boolean success = true;
				JSONObject json;
				json = new JSONObject();
				json.put("title", sTitle);
				json.put("content", sContent);
				final String baseString = json.toString();
				// Topic request: the JSON body holds title and content, sent with PUT.
				URL endpoint = new URL("https://api.bookapp.example/v1/forum/topics");
				HttpURLConnection connection = (HttpURLConnection) endpoint
						.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("PUT");

				String clientid = ADiskPort.getCookie();
				// The session cookie from ADiskPort is the only credential sent.
				connection.setRequestProperty("Cookie", clientid);

				OutputStream out = connection.getOutputStream();
				out.write(baseString.getBytes("UTF-8"));
				out.flush();
				out.close();
				// Only HTTP 200 counts as success; any other status shows the failure dialog.
				final boolean ok = connection.getResponseCode() == 200 ? success
						: false;

				// Dialogs and toasts must run on the UI thread, so the outcome is posted to
				// mHandler from this background thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						dlg.dismiss();
						dlg.cancel();
						if (ok) {
							Toast.makeText(PublishTopicsActivity.this, "发布成功～", Toast.LENGTH_SHORT)
									.show();
							// What 1 reaches handleMessage about a second after the success toast
							// and ends the screen.
							mHandler.sendEmptyMessageDelayed(1, 1000);
						} else {
							new MessageDlg(PublishTopicsActivity.this)
									.setText("发布失败，请重试～").show();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including an I/O failure, dismisses the dialog and shows the
				// failure message via postFailure.
				postFailure();
			}
			return null;
		}

	}

	class ReplyPosts extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				boolean success = true;
				JSONObject json;
				json = new JSONObject();
				// Reply request: the body pairs the post's id with the reply text.
				json.put("topic_id", sTopicId);
				json.put("content", sReplyContent);
				final String baseString = json.toString();
				URL endpoint = new URL(
						"https://api.bookapp.example/v1/forum/replies");
				HttpURLConnection connection = (HttpURLConnection) endpoint
						.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("PUT");

				String clientid = ADiskPort.getCookie();
				connection.setRequestProperty("Cookie", clientid);

				OutputStream out = connection.getOutputStream();
				out.write(baseString.getBytes("UTF-8"));
				out.flush();
				out.close();
				final boolean ok = connection.getResponseCode() == 200 ? success
						: false;

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						dlg.dismiss();
						dlg.cancel();
						if (ok) {
							Toast.makeText(PublishTopicsActivity.this, "发布成功～", Toast.LENGTH_SHORT)
									.show();
							// What 0 ends the screen the same way as the topic path's what 1.
							mHandler.sendEmptyMessageDelayed(0, 1000);
						} else {
							new MessageDlg(PublishTopicsActivity.this)
									.setText("发布失败，请重试～").show();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				postFailure();
			}
			return null;
		}

	}

	private void postFailure() {
		// Posted to mHandler because it is called from doInBackground, off the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dlg.dismiss();
				new MessageDlg(PublishTopicsActivity.this).setText("发布失败，请重试～").show();
			}
		});
	}

	@Override
	protected void handleMessage(Message msg) {
		// Both codes set RESULT_OK and finish; any other what value is ignored.
		switch (msg.what) {
		case 0:
			setResult(RESULT_OK);
			finish();
			break;
		case 1:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
}
