/*
 * Binds a list of GiftBean items to rows showing name, description, end time and a claim button,
 * and handles claiming a gift. Each bind attaches a click listener holding that gift's id and
 * serial number. On click, a known serial is shown at once. Otherwise the local AppDownloadHistory
 * table is checked for the adapter's game: if it is installed, a POST to the gift's grab URL
 * returns the serial, and if not, a dialog asks the user to install the game. The serial dialog
 * copies the serial to the clipboard when confirmed.
 */
package com.fenrora.gamecenter.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.util.HttpUtils;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.data.HistoryHelper;
import com.fenrora.gamecenter.GameDownloadService;
import com.fenrora.gamecenter.bean.GiftBean;
import com.fenrora.gamecenter.view.FinishedDrawable;
import com.fenrora.res.SkinBuilder;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.util.Utility;
import com.fenrora.v1.view.AvToast;
import com.dravirio.util.PLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class GiftDetailAdapter extends AbsBaseAdapter<GiftBean> {
	private HistoryHelper mHelper;
	/**
	 * One game id per adapter, so every row's claim checks the install status of this same game,
	 * not a per-gift game.
	 */
	private int gameId;
	/**
	 * A single drawable instance is set as the background of every row's claim button.
	 */
	private Drawable finishDrawable;

	public GiftDetailAdapter(HandlerActivity activity, int resid, int gameId) {
		super(activity, resid);
		this.gameId = gameId;
		mHelper = new HistoryHelper(mActivity);
		finishDrawable = new FinishedDrawable(mActivity);
	}

	public class ViewHolder {
		private ImageView icon;
		private TextView name;
		private TextView description;
		private TextView endTime;
		private TextView getGift;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// findViewById and skin setup run only when a row is first inflated; recycled rows get
		// their holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(resid, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_gift_icon);
			holder.name = (TextView) convertView.findViewById(R.id.detail_gift_title);
			holder.description = (TextView) convertView.findViewById(R.id.tv_gift);
			holder.endTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.getGift = (TextView) convertView.findViewById(R.id.btn_gift_get);
			holder.getGift.setTextColor(SkinBuilder.getWhiteTitleColor());
			holder.getGift.setBackground(finishDrawable);
			SkinBuilder.changeImageMode(holder.icon);  
			SkinBuilder.setActivityBg(holder.description);  
			SkinBuilder.setActivityBg(holder.endTime); 
			SkinBuilder.setTextViewLightColor(holder.name);
			SkinBuilder.setTextViewLightColor(holder.description);
			SkinBuilder.setTextViewLightColor(holder.endTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(mDataHolders.get(position).getName());
		holder.description.setText(mDataHolders.get(position).getDescription());
		// End time is in seconds; multiplying by the long 1000L gives milliseconds without int
		// overflow (for example, 1500 becomes 1500000).
		holder.endTime.setText("结束时间：" + Utility.timestring(mDataHolders.get(position).getEndTime() * 1000L));
		if (mDataHolders.get(position).isGrabbed()) {
			holder.getGift.setText("查看");
		} else {
			holder.getGift.setText("领取");
		}
		// A new listener is set on every bind, so a recycled row never keeps the previous item's
		// id and serial.
		holder.getGift.setOnClickListener(new GetGiftOnClickListener(mDataHolders
				.get(position).getId(), mDataHolders.get(position).getSerialNumber()));
		return convertView;
	}

	@Override
	public void open(int position) {}

	private class GetGiftOnClickListener implements View.OnClickListener {
		int id;
		String serialNumber;

		public GetGiftOnClickListener(int id, String serialNumber) {
			this.id = id;
			this.serialNumber = serialNumber;
		}

		@Override
		public void onClick(final View v) {
			// When checkAccount() returns true, only a toast is shown and no claim is attempted.
			if (ADiskPort.checkAccount()) {
				AvToast.makeText(mActivity, "请登录先~");
			} else {
				// An already known serial skips both the database lookup and the network call.
				if (serialNumber != null) {
					showDialog(serialNumber);
				} else {
					SQLiteDatabase db = mHelper.getReadableDatabase();
					// The lookup uses gameId, not the gift id, so it only asks whether this
					// adapter's game has been installed.
					Cursor c = db.rawQuery("SELECT status FROM AppDownloadHistory WHERE id =? ",
							new String[] { "" + gameId });
					if (c.moveToNext()) {
						int status = c.getInt(c.getColumnIndex("status"));
						// The cursor is closed before any branch, and the else branch closes it
						// too, so it is closed on both paths.
						c.close();
						if (status == GameDownloadService.GAME_DOWNLOAD_INSTALLED) {
							// The grab URL is the gift endpoint plus the gift's own id, for
							// example "<endpoint>/42/grab".
							String giftID = ADiskPort.GET_GAME_GIFT + "/" + id + "/grab";
							HttpUtils.OnSucess okH = new HttpUtils.OnSucess() {
								@Override
								public void onSucess(String result) {
									JsonParser parser = new JsonParser();
									JsonObject dataobj;
									// A response that does not parse ends the callback silently,
									// so the button text and the dialog are unchanged.
									try {
										dataobj = parser.parse(result).getAsJsonObject();
									} catch (JsonSyntaxException e) {
										return;
									}
									JsonElement element = dataobj.get("serial_number");
									if (element != null) {
										// Primitive values are read without the surrounding JSON quotes
										String serial = element.isJsonPrimitive() ? element.getAsString() : element.toString();
										// A missing or empty serial_number shows nothing and
										// leaves the button label as it was.
										if(!serial.isEmpty()) {
											((TextView) v).setText("查看");
											showDialog(serial);
										}
									}
								}
							};
							HttpUtils.OnFailed failed = new HttpUtils.OnFailed() {
								@Override
								public void onFailed(int status) {
									// A failed request is only logged; the user sees no message.
									PLog.d("mmm", "status:" + status);
								}
							};
							// The request is posted with an empty body, so the gift id travels
							// only in the URL.
							HttpUtils.post(mActivity, giftID, "", okH, failed);
						} else {
							showDownloadDialog();
						}
					} else {
						c.close();
						showDownloadDialog();
					}
				}
			}
		}

		/**
		 * Shown when the game has no history row or its status is not installed.
		 */
		private void showDownloadDialog() {
			BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);  
	        builder.setTitle("礼包领取失败");  
	        builder.setMessage("安装游戏后才能领取礼包");  
			builder.setPositiveButton("确定",  
	                new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) { 
	                    	dialog.dismiss(); 		                    	
	                    }  
	                });  
	        builder.create().show(); 
		}

		protected void showDialog(final String serial) {
			BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);  
	        builder.setTitle("礼包领取成功");  
	        builder.setMessage("序列号：" + serial);  
	        builder.setPositiveButton("确定",  
	                new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {  
	                    	ClipboardManager cmb = (ClipboardManager) mActivity.
			                		getSystemService(Context.CLIPBOARD_SERVICE);
			                // Only the confirm button copies the serial; closing the dialog any
			                // other way copies nothing.
			                ClipData clip = ClipData.newPlainText("SerialNumber", serial);  
			                cmb.setPrimaryClip(clip);  
			                AvToast.makeText(mActivity, "序列号已复制");
			                dialog.dismiss();
	                    }  
	                });  
	        builder.create().show(); 
		}
	}
}
