package com.fenrora.api.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenrora.synchro.ShareInfo;
import com.fenrora.synchro.WeChatShare;

/**
 * Offers the ways to share a book link: WeChat, or any app that takes a text.
 */
public class ShareDialog {

	private final Activity activity;
	private final ShareInfo info;

	public ShareDialog(Activity activity, ShareInfo info) {
		this.activity = activity;
		this.info = info;
	}

	public void show() {
		new AlertDialog.Builder(activity).setTitle(info.getBookName())
				.setItems(new String[] { "微信", "其他" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							WeChatShare share = new WeChatShare();
							if (share.register(activity)) {
								share.shareBook(info);
							}
							share.release();
						} else {
							Intent send = new Intent(Intent.ACTION_SEND);
							send.setType("text/plain");
							send.putExtra(Intent.EXTRA_TEXT, info.getShareText()
									+ (info.getTitle() == null ? "" : info.getTitle()));
							activity.startActivity(Intent.createChooser(send, info.getBookName()));
						}
					}
				}).show();
	}
}
