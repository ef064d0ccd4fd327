/*
 * Lets the user edit a text and post it through sinaHelper, renrenHelper or tencentHelper, or hand
 * it to another app with a plain ACTION_SEND intent. Each helper gets mHandler, and its results
 * come back to handleMessage as the MSG_ codes. These close the wait dialog, refresh the bound or
 * unbound icons and show a toast. The renren and tencent helpers and their buttons are set up only
 * when SDK_INT is at most GINGERBREAD_MR1. On newer systems those fields stay null, so every use
 * sits behind the same version check. A service button authorizes first, and once authorized it
 * publishes text of 1 to 140 characters after trimming.
 */
package com.fenrora.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.core.util.RenrenHelper;
import com.fenrora.core.util.TencentWeiboHelper;
import com.fenrora.core.util.WeiboHelper;
import com.fenrora.res.ThemeManager;

public class ShareText extends AbsActivity {
	/**
	 * These are the msg.what codes the helpers send through mHandler. MSG_RESERVED has no case and
	 * falls through to default.
	 */
	public static final int MSG_BIND_SUCCESS = 0;
	public static final int MSG_PUBLISH_SUCCESS = 1;
	public static final int MSG_BIND_FAILED = 2;
	public static final int MSG_PUBLISH_FAILED = 3;
	public static final int MSG_RESERVED = 4;
	public static final int MSG_SHOW_DIALOG = 5;

	private WeiboHelper sinaHelper;
	private RenrenHelper renrenHelper;
	private TencentWeiboHelper tencentHelper;

	private LinearLayout tencentButton = null;

	private LinearLayout sinaButton = null;
	private LinearLayout renrenButton = null;
	private EditText contentEdit = null;
	private TextView counterText = null;
	private BaseDialog waitDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
	}

	/**
	 * True shows the publish icon and false the connect-box icon, so the icon tells whether that
	 * service is already authorized.
	 */
	private void setIconState(ImageView icon, boolean state) {
		if (state) {
			icon.setImageResource(R.drawable.share_text_publish);
		} else {
			icon.setImageResource(R.drawable.setupactivity_connect_box);
		}
	}

	@Override
	protected void handleMessage(Message msg) {

		// Every reply ends a wait, so the dialog is closed before the switch, even for codes that
		// need no other work.
		if (waitDialog.isShowing()) {
			waitDialog.dismiss();
		}

		switch (msg.what) {

		case MSG_BIND_SUCCESS:

			// Icons are refreshed from each helper's current state, not from the message, so after
			// a failed bind a service that was already authorized still shows as bound.
			setIconState((ImageView) findViewById(R.id.share_text_main_sina_icon),
					sinaHelper.accessToken != null);
			if (Build.VERSION_CODES.GINGERBREAD_MR1 >= Build.VERSION.SDK_INT) {
				setIconState(
						(ImageView) findViewById(R.id.share_text_main_tencent_icon),
						tencentHelper.isAuthorized());

				setIconState(
						(ImageView) findViewById(R.id.share_text_main_renren_icon),
						renrenHelper.renren.isSessionKeyValid());

			}
			Toast.makeText(this, R.string.sns_bind_success, Toast.LENGTH_LONG)
					.show();
			break;

		case MSG_PUBLISH_SUCCESS:

			Toast.makeText(this, R.string.sns_publish_success,
					Toast.LENGTH_LONG).show();
			break;

		case MSG_BIND_FAILED:

			setIconState((ImageView) findViewById(R.id.share_text_main_sina_icon),
					sinaHelper.accessToken != null);
			if (Build.VERSION_CODES.GINGERBREAD_MR1 >= Build.VERSION.SDK_INT) {
				setIconState(
						(ImageView) findViewById(R.id.share_text_main_tencent_icon),
						tencentHelper.isAuthorized());

				setIconState(
						(ImageView) findViewById(R.id.share_text_main_renren_icon),
						renrenHelper.renren.isSessionKeyValid());
			}
			Toast.makeText(this, R.string.sns_bind_failed, Toast.LENGTH_LONG)
					.show();
			break;

		case MSG_PUBLISH_FAILED:
			Toast.makeText(this, R.string.sns_publish_failed, Toast.LENGTH_LONG)
					.show();
			break;

		// msg.obj must be a String, and it is shown only if Tencent's share dialog is open.
		case MSG_SHOW_DIALOG:

			if (Build.VERSION_CODES.GINGERBREAD_MR1 >= Build.VERSION.SDK_INT) {

				if (tencentHelper.shareDialog != null
						&& tencentHelper.shareDialog.isShowing()) {
					tencentHelper.shareDialog
							.setMessage((String) msg.obj);
					tencentHelper.shareDialog.refresh();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void loadView() {
		setContentView(R.layout.share_text_main);
		setTitle(R.string.share);
		contentEdit = (EditText) findViewById(R.id.share_text_main_share_text);
		ThemeManager.setGrayText(contentEdit);
		counterText = (TextView) findViewById(R.id.share_text_main_counter);
		
		// Without extras, getExtras returns null and the getString call throws. The catch then
		// leaves the text box empty.
		Bundle bundle = null;
		 
		try {
			bundle=getIntent().getExtras();
			String content=	bundle.getString("content");
		   if(content!=null){
			   contentEdit.setText(content);
				// The counter shows the untrimmed length, while the 140 limit is checked on
				// trimmed text.
				counterText.setText("" + content.length());
		   }
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		waitDialog = new BaseDialog(this);
		waitDialog.setWaitingText(getString(R.string.dialog_wait));
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole current text rather than using count, so the counter is right
				// after any kind of edit.
				int len = contentEdit.getText().toString().length();
				counterText.setText(String.valueOf(len));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		sinaHelper = new WeiboHelper(this, mHandler);
		sinaButton = (LinearLayout) findViewById(R.id.share_text_main_sina);
		setIconState((ImageView) findViewById(R.id.share_text_main_sina_icon),
				sinaHelper.accessToken != null);
		sinaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This button shows the wait dialog only after the text passes both checks, so its
				// early returns need no dismiss.
				if (sinaHelper.accessToken == null) {
					sinaHelper.authorize();
				} else {
					String text = contentEdit.getText().toString().trim();
					if (text.length() <= 0) {
						Toast.makeText(ShareText.this,
								R.string.sns_publish_no_content,
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (text.length() > 140) {
						Toast.makeText(ShareText.this,
								R.string.sns_publish_content_to_more,
								Toast.LENGTH_SHORT).show();
						return;
					}
					waitDialog.show();
					sinaHelper.publishStatus(text);
				}
			}
		});

		if (Build.VERSION_CODES.GINGERBREAD_MR1 >= Build.VERSION.SDK_INT) {

			findViewById(R.id.share_text_main_second).setVisibility(View.VISIBLE);
			findViewById(R.id.share_text_main_third).setVisibility(View.VISIBLE);

			renrenHelper = new RenrenHelper(this, mHandler);
			renrenButton = (LinearLayout) findViewById(R.id.share_text_main_renren);
			renrenButton.setVisibility(View.VISIBLE);
			findViewById(R.id.share_text_main_second);

			setIconState(
					(ImageView) findViewById(R.id.share_text_main_renren_icon),
					renrenHelper.renren.isSessionKeyValid());
			renrenButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The wait dialog opens before the checks, so each early return must close it.
					// When authorize runs instead, the dialog is left for handleMessage to close.
					waitDialog.show();
					if (renrenHelper.renren.isSessionKeyValid()) {
						String text = contentEdit.getText().toString().trim();
						if (text.length() <= 0) {
							Toast.makeText(ShareText.this,
									R.string.sns_publish_no_content,
									Toast.LENGTH_SHORT).show();
							waitDialog.dismiss();
							return;
						}
						if (text.length() > 140) {
							Toast.makeText(ShareText.this,
									R.string.sns_publish_content_to_more,
									Toast.LENGTH_SHORT).show();
							waitDialog.dismiss();
							return;
						}
						renrenHelper.publishStatus(text);
					} else {
						renrenHelper.authorize();
					}
				}
			});

			tencentHelper = new TencentWeiboHelper(this, mHandler, false);
			tencentButton = (LinearLayout) findViewById(R.id.share_text_main_tencent);
			tencentButton.setVisibility(View.VISIBLE);
			findViewById(R.id.share_text_main_third);

			setIconState(
					(ImageView) findViewById(R.id.share_text_main_tencent_icon),
					tencentHelper.isAuthorized());
			tencentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					waitDialog.show();

					// Same flow as the renren button, with isAuthorized as the test.
					if (tencentHelper.isAuthorized()) {
						String text = contentEdit.getText().toString().trim();
						if (text.length() <= 0) {
							Toast.makeText(ShareText.this,
									R.string.sns_publish_no_content,
									Toast.LENGTH_SHORT).show();
							waitDialog.dismiss();
							return;
						}
						if (text.length() > 140) {
							Toast.makeText(ShareText.this,
									R.string.sns_publish_content_to_more,
									Toast.LENGTH_SHORT).show();
							waitDialog.dismiss();
							return;
						}
						tencentHelper.publishText(text);
					} else {
						tencentHelper.authorize();
					}
				}
			});

		}

		findViewById(R.id.share_text_main_other).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The trimmed text is sent even when it is empty, and no length limit
						// applies here.
						String msg = contentEdit.getText().toString().trim();
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						shareIntent.setType("text/plain");
						startActivity(shareIntent);
					}
				});
	}

	@Override
	public void setViewColor() {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
