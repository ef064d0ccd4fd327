/*
 * Binds the gift packages for one game to rows whose button reads "查看" for gifts already grabbed
 * and "领取" otherwise. Each click goes to a GiftClickListener that holds the gift's id and any
 * serial number already known. A known serial is shown at once in a dialog whose OK button copies
 * it to the clipboard. Without one, the listener checks the AppDownloadHistory table for the
 * adapter's game id, and only when that game's status is STATUS_INSTALLED does it post to the
 * gift's grab url, then shows the returned serial and relabels the button. Any other outcome of
 * the table check shows a dialog saying the game must be installed first.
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
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.data.HistoryDbHelper;
import com.fenrora.gamecenter.GameDownloadService;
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

/**
 * 礼包界面适配器
 */

public class GiftListAdapter extends AbsBaseAdapter<GiftBean>
{
    private HistoryDbHelper dbHelper;
    private Drawable defaultBackground;
    /**
     * Every gift in this adapter belongs to this game id, and it is the key for the install check
     * on click.
     */
    private int gameId;

    public GiftListAdapter(HandlerActivity activity, int layoutId, int gameId)
    {
        super(activity, layoutId);
        this.gameId = gameId;
        this.dbHelper = new HistoryDbHelper(this.activity);
        this.defaultBackground = new ColorBlockDrawable(this.activity);

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        GiftViewHolder holder = null;
        if(convertView == null)
        {
            holder = new GiftViewHolder();
            convertView = this.inflater.inflate(this.layoutId,null);
            holder.icon = (ImageView)convertView.findViewById(R.id.iv_gift_icon);
            holder.title = (TextView)convertView.findViewById(R.id.detail_gift_title);
            holder.content = (TextView)convertView.findViewById(R.id.tv_gift);
            holder.time = (TextView)convertView.findViewById(R.id.tv_time);
            holder.getButton = (TextView)convertView.findViewById(R.id.btn_gift_get);
            // Colour and background are set once at inflation. The same ColorBlockDrawable
            // instance is the background of every row's button.
            holder.getButton.setTextColor(ThemeManager.getTextColor());
            holder.getButton.setBackground(defaultBackground);

            ThemeManager.applyImageFilter(holder.icon);
            ThemeManager.setBackgroundAppBg(holder.content);
            ThemeManager.setBackgroundAppBg(holder.time);
            ThemeManager.setDarkText(holder.title);
            ThemeManager.setDarkText(holder.content);
            ThemeManager.setDarkText(holder.time);

            convertView.setTag(holder);
        }
        else
        {
            holder = (GiftViewHolder)convertView.getTag();
        }
        holder.title.setText(this.items.get(position).getName());
        holder.content.setText(this.items.get(position).getDescription());
        // The end time is in seconds and is multiplied by 1000 for formatDateTime, which takes
        // milliseconds; for example, 60 becomes 60000. The long literal keeps the product in long
        // arithmetic, so large second counts cannot overflow an int.
        holder.time.setText("结束时间：" + FileUtils.formatDateTime(this.items.get(position).getEndTime() * 1000L));
        if(this.items.get(position).isGrabbed()){
            holder.getButton.setText("查看");
        }else{
            holder.getButton.setText("领取");
        }
        // A new listener is made on each bind and captures the bean's current serial, which may be
        // null.
        holder.getButton.setOnClickListener(new GiftClickListener(this.items.get(position).getId(),this.items.get(position).getSerialNumber()));
        return convertView;
    }

    @Override
    public void handleItemClick(int pos) {
    }


    public class GiftViewHolder
    {
        private ImageView icon;
        private TextView title;
        private TextView content;
        private TextView time;
        private TextView getButton;

    }




    /**
     * serialNumber is updated after a successful grab, so later clicks on the same listener show
     * the dialog without another request.
     */
    private class GiftClickListener implements View.OnClickListener{
        int giftId;
        String serialNumber;
        public GiftClickListener(int giftId,String serialNumber){
            this.giftId = giftId;
            this.serialNumber = serialNumber;
        }

        /**
         * Shown whenever the game is not known to be installed, including when it has no history
         * row at all.
         */
        private void showFailDialog(){
            final BaseDialog.Builder ad = new BaseDialog.Builder(activity);
            ad.setTitle("礼包领取失败");
            ad.setMessage("安装游戏后才能领取礼包");
            ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            ad.getDialog().show();
        }

        /**
         * The clipboard is written only from the positive button, under the label "SerialNumber",
         * followed by a toast that confirms the copy.
         */
        protected void showSerialDialog(final String serial)
        {
            final BaseDialog.Builder ad = new BaseDialog.Builder(activity);
            ad.setTitle("礼包领取成功");
            ad.setMessage("序列号：" + serial);
            ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    ClipboardManager clip = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setPrimaryClip(ClipData.newPlainText("SerialNumber",serial));
                    ToastHelper.show(activity,"序列号已复制");
                    dialog.dismiss();
                }
            });
            ad.getDialog().show();
        }

        @Override
        public void onClick(final View view) {
            // When tryLoadSession returns true, the click only shows the toast "请登录先~" and nothing
            // else runs.
            if(SynchroApi.tryLoadSession()){
                ToastHelper.show(activity,"请登录先~");
            }else{
                if(this.serialNumber != null){
                    this.showSerialDialog(serialNumber);
                }else {
                    // The readable database is fetched on each click. A missing history row is
                    // treated the same as a game that is not installed.
                    SQLiteDatabase database = dbHelper.getReadableDatabase();
                    String sql = "SELECT status FROM AppDownloadHistory WHERE id =? ";
                    String selectionArgs[] = {gameId + ""};
                    Cursor cursor = database.rawQuery(sql, selectionArgs);
                    if (cursor.moveToNext()) {
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        if (status == GameDownloadService.STATUS_INSTALLED) {
                            // Builds the grab url from giftPackagesUrl, a slash, the gift id and
                            // "/grab"; for example, gift 42 gives giftPackagesUrl + "/42/grab".
                            // The post sends an empty body.
                            String url = SynchroApi.giftPackagesUrl + "/" + giftId + "/grab";
                            HttpHelper.SuccessCallback successCallback = new HttpHelper.SuccessCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    JsonParser parser = new JsonParser();
                                    JsonObject data = null;
                                    try {
                                        // When the response text cannot be parsed, the callback
                                        // returns quietly and the button and serial stay
                                        // unchanged.
                                        data = parser.parse(response).getAsJsonObject();
                                    } catch (JsonSyntaxException e) {
                                        return;
                                    }
                                    JsonElement serialNumber = data.get("serial_number");
                                    // A missing "serial_number" or empty text changes nothing.
                                    // Otherwise the element's JSON text is stored on the listener,
                                    // the clicked view is relabelled "查看", and the serial dialog
                                    // opens.
                                    if (serialNumber != null) {
                                        String serial = serialNumber.toString();
                                        if (!serial.isEmpty()) {
                                            GiftClickListener.this.serialNumber = serial;
                                            ((TextView) view).setText("查看");
                                            showSerialDialog(serial);
                                        }
                                    }
                                }
                            };
                            HttpHelper.FailureCallback failureCallback = new HttpHelper.FailureCallback() {
                                @Override
                                public void onFailure(int status) {
                                    // A failure only logs the status code, so nothing is shown to
                                    // the user.
                                    AppLog.logDebug("mmm", "status:" + status);
                                }
                            };
                            HttpHelper.postJson(activity, url, "", successCallback, failureCallback);
                        } else {
                            this.showFailDialog();
                        }
                    }else{
                        this.showFailDialog();
                    }
                    // The cursor is closed after either branch. The request runs asynchronously
                    // and does not read the cursor.
                    cursor.close();
                }
            }
        }
    }
}
