/*
 * Shows the about screen as a vertical list of rows keyed by string resource ids. Each row's view
 * id is its string id, so onClick dispatches on it to open bundled update notes, run an update
 * check, open pages in WebActivity or open the app store page. The update check runs on an
 * AsyncTask and, when a newer version is reported, builds an Announcement whose buttons addButtons
 * maps to dialog buttons by action prefix. onCreate sets the title, builds the rows, then creates
 * the wait dialog that handleMessage dismisses and stores the activity reference used by the
 * download button.
 */
package com.fenrora.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.api.network.StatHelper;
import com.fenrora.client.UpgradService;
import com.fenrora.client.UpgradeUtil;
import com.fenrora.core.message.bean.Announcement;
import com.fenrora.core.message.bean.AnnouncementButton;
import com.fenrora.core.util.AppInfo;
import com.fenrora.core.util.ServerConfig;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.v1.view.ToastHelper;

import java.util.ArrayList;

public class About extends AbsActivity {
    static final String tag = "About";

    private final int state = 0;

    private UpgradeBean upgradeBean = null;

    private BaseDialog waitDialog = null;

    private String newVersionPath = null;

    private String updatePath = null;

    private NotificationManager notificationManager;
    
    private Activity activity;

    /**
     * Without a network only a toast is shown and no task is started.
     */
    private void checkUpdate() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            startUpgradeCheck();
        } else {
            Toast.makeText(this, "检测网络或SD卡出错", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates one row, gives it the shared click listener and themes its title and optional value
     * text.
     */
    private void addAboutItem(LinearLayout viewGroup, int id, int drawableId, int textId, String value) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.about_item, null);
        ThemeManager.applyItemBackground(this, view);
        view.setOnClickListener(this);
        // onClick matches on this string resource id, so two rows with the same text id could not
        // be told apart.
        view.setId(textId);
        // 设置IMG
        ImageView imgTagView = ((ImageView) view.findViewById(R.id.about_tag_img));
        imgTagView.setImageResource(drawableId);
        // 设置标题
        TextView title = (TextView) view.findViewById(R.id.about_title);
        ThemeManager.setDarkText(title);
        title.setText(getString(textId));
        // 设置文字
        if (!TextUtils.isEmpty(value)) {
            TextView text = (TextView) view.findViewById(R.id.about_text);
            text.setVisibility(View.VISIBLE);
            text.setText(value);
            ThemeManager.setGrayText(text);

            view.findViewById(R.id.about_img).setVisibility(View.GONE);
        }
        viewGroup.addView(view);
    }

    /**
     * The progress dialog is shown before the background fetch and dismissed when it ends, whether
     * or not a result came back.
     */
    private void startUpgradeCheck() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("检测中...");

        class Task extends AsyncTask<Void, Integer, UpgradeBean> {

            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected UpgradeBean doInBackground(Void... params) {
                return UpgradeUtil.fetchUpgrade(About.this);
            }

            @Override
            protected void onPostExecute(UpgradeBean upgradeBean) {
                dialog.dismiss();
                // A null result from fetchUpgrade is reported as a failed check.
                if (upgradeBean == null) {
                    Toast.makeText(About.this, "检测更新失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (upgradeBean.isLatest) {
                    Toast.makeText(About.this, "没有发现新的版本", Toast.LENGTH_SHORT).show();
                } else {
                    // Two buttons are built: one carrying the server's action, which addButtons
                    // turns into a download or visit button, and one whose "ok" action only closes
                    // the dialog.
                    Announcement anno = new Announcement();
                    anno.title = "版本更新";
                    anno.content = upgradeBean.notes;
                    AnnouncementButton btn1 = new AnnouncementButton();
                    btn1.text = "下载更新";
                    btn1.action = upgradeBean.action;
                    AnnouncementButton btn2 = new AnnouncementButton();
                    btn2.text = "稍后更新";
                    btn2.action = "ok";
                    ArrayList<AnnouncementButton> btnList = new ArrayList<AnnouncementButton>();
                    btnList.add(btn1);
                    btnList.add(btn2);
                    anno.buttons = btnList;

                    showCommonDialog(anno);
                }
            }
        }
        new Task().execute();
    }
    
    /**
     * Opens a cancelable dialog that shows the bundled update.html asset in a WebView.
     */
    private void showUpdateInfo() {
    	Dialog panel = new Dialog(this, R.style.MessageDialog);
    	panel.setCancelable(true);
    	panel.setCanceledOnTouchOutside(true);
    	panel.setContentView(R.layout.update_info);
    	
    	{
    		Window window = panel.getWindow();
    		WindowManager.LayoutParams lp = window.getAttributes();
    		// Sets the window's vertical offset from a dimension resource before the dialog is
    		// shown.
    		lp.y = getResources().getDimensionPixelSize(R.dimen.dialog_aligment_middle);
    	}

    	// The WebView is looked up only after show, from the dialog's content layout.
    	panel.show();
        // 获取webview组件   
        WebView mWebView = (WebView) panel.findViewById(R.id.webview);   
        // 访问assets目录下的update.html网页文件   
        mWebView.loadUrl("file:///android_asset/update.html");  
    }

    /**
     * Maps each announcement button by the prefix of its action: "ok" becomes the positive button,
     * "download" the neutral one and "visit" the negative one. Any other prefix adds no button,
     * and a later button with the same prefix replaces the earlier one in that slot.
     */
    @Override
    protected void addButtons(BaseDialog.Builder builder, ArrayList<AnnouncementButton> btnList) {
        for (int i = 0; i < btnList.size(); i++) {
            AnnouncementButton btn = btnList.get(i);
            final String action = btn.action;
            String text = btn.text;
            if (action.startsWith("ok")) {
                builder.setPositiveButton(text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else if (action.startsWith("download")) {
                builder.setNeutralButton(btn.text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URL is everything after the first colon, for example "download:abc"
                        // gives "abc". With no colon indexOf returns -1, so the whole action
                        // string is used.
                        String downloadUrl = action.substring(action.indexOf(":") + 1, action.length());
                        // A running upgrade download shows a toast and leaves the dialog open
                        // instead of starting a second service.
                        if (UpgradeUtil.isUpgradeRunning(activity)) {
                            ToastHelper.show(activity, "正在下载...");
                            return;
                        }
                        Intent intent = new Intent(activity, UpgradService.class);
                        intent.putExtra("avrec", downloadUrl);
                        startService(intent);
                        dialog.dismiss();
                    }
                });
            } else if (action.startsWith("visit")) {
                builder.setNegativeButton(btn.text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(About.this, WebActivity.class);
                        intent.putExtra("web_url", action.substring(action.indexOf(":") + 1, action.length()));
                        intent.putExtra("web_title", "网页内容");
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    protected int getExitAnim() {
        return R.anim.bottom_right_exit;
    }

    /**
     * Expects msg.obj to be a TaskStatus. Both handled cases close waitDialog if it is showing,
     * and FAILURE also shows a toast; other statuses are ignored.
     */
    @Override
    protected void handleMessage(Message msg) {
        TaskStatus obj = (TaskStatus) msg.obj;
        switch (obj) {
        case FAILURE:
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), R.string.check_upgrade_fail, Toast.LENGTH_LONG).show();
            break;
        case HANDLE_FINISHED:
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            break;
        }
    }

    @Override
    public void setViewColor() {
    }

    /**
     * Builds the row list in three lookups keyed by string id: positions to ids, ids to value text
     * and ids to icons.
     */
    @Override
    protected void loadView() {
        setContentView(R.layout.about);

        final Context ctx = getApplicationContext();
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.about_logo_bar);

        ImageView logo = (ImageView) findViewById(R.id.icon);
        logo.setImageBitmap(bm);

        ThemeManager.setLineBackground(findViewById(R.id.view_line0));

        SparseIntArray layoutItems = new SparseIntArray();
        
        String channel = AppInfo.getChannel(this);
        
        // cnt gives each added row the next position and ends as the row count. With both channel
        // checks true there are six rows, check update at position 1 and the extra website row at
        // position 5; with both false there are four.
        int cnt = 0; 
        layoutItems.put(cnt++, R.string.version);
        
        if (AppInfo.isNotSamsungChannel(channel)) {
        	layoutItems.put(cnt++, R.string.checkupdate);
        }
        
        layoutItems.put(cnt++ , R.string.feedback);
        layoutItems.put(cnt++ , R.string.official_website);
        layoutItems.put(cnt++ , R.string.comment_anyview);
        
        if( AppInfo.isQqChannel(channel) ) {
        	layoutItems.put(cnt++ , R.string.official_website_tencent);
        }

        // Only the version and website rows get value text; the others fall to the null case in
        // addAboutItem.
        SparseArray<String> stringItems = new SparseArray<String>();
        stringItems.put(R.string.version, AppInfo.getVersionName(ctx));
        stringItems.put(R.string.official_website, "reader.example");

        SparseIntArray drawableIds = new SparseIntArray();
        drawableIds.put(R.string.version, R.drawable.current_version);
        drawableIds.put(R.string.checkupdate, R.drawable.check_new_version);
        drawableIds.put(R.string.feedback, R.drawable.user_feedback);
        drawableIds.put(R.string.official_website, R.drawable.official_website);
        drawableIds.put(R.string.comment_anyview, R.drawable.icon_comment_star);
        drawableIds.put(R.string.official_website_tencent, R.drawable.official_website);

        LinearLayout newlist = (LinearLayout) findViewById(R.id.about_layout);
        // Keys 0 to cnt-1 are exactly those put above, so every lookup finds a row id.
        for (int i = 0; i < cnt; i++) {
            int textId = layoutItems.get(i);
            addAboutItem(newlist, i, drawableIds.get(textId), textId, stringItems.get(textId));
        }
    }

    /**
     * The view id is a string resource id set in addAboutItem. Ids that match no row go to the
     * base class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.string.version) {
        	showUpdateInfo();
        } else if (id == R.string.checkupdate) {
        	StatHelper.recordEvent(this, "2000", "check_update",1);
        	checkUpdate();
        } else if (id == R.string.feedback) {
            Intent intent = new Intent(About.this, WebActivity.class);
            intent.putExtra("web_url",
            		"http://reader.example/m/feedback?"+ ServerConfig.getRequestParams(this));
            intent.putExtra("web_title", getString(R.string.feedback));
            startActivity(intent);
        } else if (id == R.string.official_website) {
            Intent intent = new Intent(About.this, WebActivity.class);
            intent.putExtra("web_url", "http://www.reader.example");
            intent.putExtra("web_title", getString(R.string.official_website));
            startActivity(intent);
        } else if (id == R.string.comment_anyview) {
            // Without an app that handles market links, ActivityNotFoundException is caught and a
            // toast is shown instead.
            Uri uri = Uri.parse("market://details?id=com.fenrora");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, "你的手机没有安装App下载渠道软件", Toast.LENGTH_SHORT).show();
            }
        } else if ( id == R.string.official_website_tencent ) {
        	Uri ouri = Uri.parse("http://a.wap.myapp.com/and2/s?aid=detail&appid=YOUR_APP_ID");
        	Intent intent = new Intent(Intent.ACTION_VIEW, ouri);
            startActivity(intent);
        } else if (id == R.string.official_website_help) {
            Intent intent = new Intent(About.this, WebActivity.class);
            intent.putExtra("web_url", "http://s.reader.example/help/android/");
            intent.putExtra("web_title", "Reader " + getString(R.string.official_website_help));
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is built right after the base onCreate and before the wait dialog and
        // activity reference exist.
        super.onCreate(savedInstanceState);
        setTitle(R.string.about);
        loadView();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        newVersionPath = "/sdcard/anyview_newversion.apk";
        updatePath = "/sdcard/update.apk";

        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setWaitingMessage(About.this.getString(R.string.dialog_wait));
        // waitDialog is created here and is only dismissed, never shown, in this class.
        waitDialog = builder.getDialog();
        
        // Kept so the download button's listener, an inner class, can pass this activity to
        // UpgradeUtil and the service intent.
        activity = this;
    }
}
