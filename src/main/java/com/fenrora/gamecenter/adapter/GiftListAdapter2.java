/*
 * Binds each GiftBean in the adapter's item list to a row with its game's icon, name, size and
 * player count, plus the gift's title, description and end time. It also attaches a
 * GrabClickListener to the row's button. On a tap the listener checks the session, then any serial
 * it already holds, then the game's status in the AppDownloadHistory table. Only a status equal to
 * GameDownloadService.STATUS_INSTALLED leads to a POST to the gift's grab URL. Any other status,
 * or no row, opens a dialog that leads to GameDetailActivity.
 */
package com.fenrora.gamecenter.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.data.HistoryDbHelper;
import com.fenrora.gamecenter.GameDetailActivity;
import com.fenrora.gamecenter.GameDownloadService;
import com.fenrora.gamecenter.bean.GameBean;
import com.fenrora.gamecenter.bean.GiftBean;
import com.fenrora.gamecenter.view.ColorBlockDrawable;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GiftListAdapter2 extends AbsBaseAdapter<GiftBean> {

	/**
	 * Each GrabClickListener reads this helper's database to look up the game's install status
	 * before it grabs.
	 */
	private HistoryDbHelper dbHelper = new HistoryDbHelper(activity);
	/**
	 * Every icon load falls back to default_icon while loading, for an empty URI and on failure,
	 * and is cached both in memory and on disk.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_icon)
			.showImageForEmptyUri(R.drawable.default_icon)
			.showImageOnFail(R.drawable.default_icon).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();
	/**
	 * A single drawable instance backs the grab button of every row, so any state change on it
	 * shows on all buttons at once.
	 */
	private Drawable buttonBackground = new ColorBlockDrawable(activity);

	public GiftListAdapter2(HandlerActivity activity, int resId) {
		super(activity, resId);
	}

	@Override
	public void handleItemClick(int pos) {
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// Views are inflated, looked up and themed only when no recycled row is passed in; a
		// reused row gets its holder back from the tag and skips all of that.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(layoutId, null);
			holder.gameIcon = (ImageView) view.findViewById(R.id.iv_game_icon);
			holder.gameName = (TextView) view.findViewById(R.id.tv_game_name);
			holder.gameDescription = (TextView) view
					.findViewById(R.id.tv_game_description);
			holder.gameSizeTime = (TextView) view
					.findViewById(R.id.tv_game_size_time);
			holder.grabButton = (Button) view
					.findViewById(R.id.btn_game_download);

			// Gift 礼包
			holder.giftIcon = (ImageView) view.findViewById(R.id.iv_gift_icon);
			holder.giftTitle = (TextView) view
					.findViewById(R.id.detail_gift_title);
			holder.giftText = (TextView) view.findViewById(R.id.tv_gift);
			holder.giftTime = (TextView) view.findViewById(R.id.tv_time);

			holder.grabButton.setTextColor(ThemeManager.getTextColor());
			holder.grabButton.setBackground(buttonBackground);
			ThemeManager.applyImageFilter(holder.gameIcon);
			ThemeManager.setGrayText(holder.gameName);
			ThemeManager.applyImageFilter(holder.giftIcon);
			ThemeManager.setBackgroundAppBg(holder.giftText);
			ThemeManager.setBackgroundAppBg(holder.giftTime);
			ThemeManager.setDarkText(holder.giftTitle);
			ThemeManager.setDarkText(holder.giftText);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		// This part runs on every bind, reused rows included, so each view is reset from the
		// current item and no text from an earlier item remains.
		GiftBean giftBean = items.get(pos);
		GameBean gameBean = giftBean.getGame();
		ImageLoader.getInstance().displayImage(gameBean.getIconUrl(),
				holder.gameIcon, imageOptions);
		holder.gameName.setText(gameBean.getName());
		holder.gameDescription.setText(gameBean.getShortDescription());
		holder.gameSizeTime.setText(FileUtils.formatSize(gameBean.getSize())
				+ "  有" + gameBean.getDownloadCount() + "人在玩");
		holder.giftTitle.setText(giftBean.getName());
		holder.giftText.setText(giftBean.getDescription());
		// The end time is multiplied by 1000 before formatting, so it is read as seconds, e.g.
		// 1500000000 becomes 1500000000000 ms; the long literal keeps the product from overflowing
		// int.
		holder.giftTime.setText("结束时间："
				+ FileUtils.formatDateTime(giftBean.getEndTime() * 1000L));

		if (items.get(pos).isGrabbed()) {
			holder.grabButton.setText("查看");
		} else {
			holder.grabButton.setText("领取");
		}
		// A new listener replaces the one from the row's previous item, so a tap always acts on
		// the gift now shown in that row.
		holder.grabButton.setOnClickListener(new GrabClickListener(
				giftBean.getId(), gameBean.getId(), giftBean.getSerialNumber()));

		return view;
	}

	/**
	 * Captures the gift id, game id and serial number at bind time. A successful grab stores the
	 * serial it got, so a later tap shows it.
	 */
	private class GrabClickListener implements View.OnClickListener {
		/**
		 * These are copied at bind time. serialNumber stays null until a grab succeeds or the bean
		 * already had one, and null is what sends onClick on to the database and the server.
		 */
		int giftId;
		int gameId;
		String serialNumber;

		public GrabClickListener(int giftId, int gameId, String serialNumber) {
			super();
			this.giftId = giftId;
			this.gameId = gameId;
			this.serialNumber = serialNumber;
		}

		/**
		 * Used when the game has no history row or its status is not installed; the positive
		 * button passes the game id under the key gameId.
		 */
		private void showNotInstalledDialog(final int gameId) {
			BaseDialog.Builder builder = new BaseDialog.Builder(activity);
			builder.setTitle("礼包领取失败");
			builder.setMessage("安装游戏后才能领取礼包");
			builder.setPositiveButton("去下载",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent(activity,
									GameDetailActivity.class);
							i.putExtra("gameId", gameId);
							activity.startActivity(i);
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			BaseDialog dialog = builder.getDialog();
			dialog.show();
		}

		/**
		 * The positive button copies the serial to the clipboard as plain text labelled
		 * SerialNumber, shows a toast and then dismisses.
		 */
		protected void showSerialNumberDialog(final String serialNumber) {
			BaseDialog.Builder builder = new BaseDialog.Builder(activity);
			builder.setTitle("礼包领取成功");
			builder.setMessage("序列号：" + serialNumber);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ClipboardManager cmb = (ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setPrimaryClip(ClipData.newPlainText(
									"SerialNumber", serialNumber));
							ToastHelper.show(activity, "序列号已复制");
							dialog.dismiss();
						}
					});

			BaseDialog dialog = builder.getDialog();
			dialog.show();
		}

		@Override
		public void onClick(final View view) {
			// A held serial returns before any database or network work is done.
			if (SynchroApi.tryLoadSession()) {
				ToastHelper.show(activity, "请登录先~");
				return;
			}

			if (serialNumber != null) {
				showSerialNumberDialog(serialNumber);
				return;
			}

			// 游戏是否安装
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// gameId is turned into a string as the bound argument; only the first matching row is
			// read.
			Cursor cur = db.rawQuery("SELECT status FROM AppDownloadHistory WHERE id =? ",
					new String[] { gameId + "" });
			// The cursor is closed on both branches before a dialog or request starts.
			if (cur.moveToNext()) {
				int status = cur.getInt(cur.getColumnIndex("status"));
				cur.close();
				if (status == GameDownloadService.STATUS_INSTALLED) {
					// For example, giftId 42 posts an empty body to giftPackagesUrl followed by
					// /42/grab.
					final String url = SynchroApi.giftPackagesUrl + "/"
							+ giftId + "/grab";
					HttpHelper.SuccessCallback successCallback = new HttpHelper.SuccessCallback() {
						@Override
						public void onSuccess(String response) {
							AppLog.logDebug("mmm", response);
							JsonParser parser = new JsonParser();
							JsonObject jsonObject;
							// A body that is not valid JSON ends the callback without a message to
							// the user.
							try {
								jsonObject = parser.parse(response)
										.getAsJsonObject();
							} catch (JsonSyntaxException e) {
								// Do nothing.
								return;
							}

							JsonElement jsonElem = jsonObject
									.get("serial_number");
							if (jsonElem == null)
								return;

							// A string value is used as is; any other JSON value is used as its
							// JSON text, e.g. the number 123 gives 123.
							String serialNumber = jsonElem.isJsonPrimitive()
									? jsonElem.getAsString()
									: jsonElem.toString();
							// An empty serial changes nothing, so the next tap grabs again. view
							// is the tapped button, which the TextView cast relabels.
							if (!serialNumber.isEmpty()) {
								GrabClickListener.this.serialNumber = serialNumber;
								((TextView) view).setText("查看");
								showSerialNumberDialog(serialNumber);
							}
						}
					};

					// A failure is only logged with its status code and serialNumber stays null,
					// so another tap tries the grab again.
					HttpHelper.FailureCallback failureCallback = new HttpHelper.FailureCallback() {
						@Override
						public void onFailure(int statusCode) {
							AppLog.logDebug("mmm", "status:" + statusCode);
						}
					};
					HttpHelper.postJson(activity, url, "", successCallback,
							failureCallback);
				} else {
					showNotInstalledDialog(gameId);
				}
			} else {
				cur.close();
				showNotInstalledDialog(gameId);
			}
		}
	}

	/**
	 * Keeps one row's views so getView finds them once per inflated row.
	 */
	private class ViewHolder {
		ImageView gameIcon;
		TextView gameName;
		TextView gameDescription;
		TextView gameSizeTime;
		Button grabButton;

		// 礼包
		ImageView giftIcon;
		TextView giftTitle;
		TextView giftText;
		TextView giftTime;
	}

}
