/*
 * Shows the progress of a batch book upload carried out by UploadFileService. onCreate loads the
 * books from the "uploadfiles" intent extra into the static UploadFileService.pendingBooks, which
 * the adapter reads on every call, and starts the service unless its static uploading flag is
 * already set. Progress reaches the screen through the static uploadHandler: each message either
 * updates a book's uploaded length, shows the current file name, reports success and failure
 * counts or refreshes the list. A connectivity receiver registered in onCreate and unregistered in
 * onDestroy clears the uploading flag when the network goes away. The activity and the service
 * share state only through these static fields.
 */
package com.fenrora.adisk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

public class UploadActivity extends AbsActivity {
    public static final String TAG = "UploadActivity";
    public static final String UPLOAD_TEMP_FILE = "upload_temp.data";
    Intent intent ;

    final int mode = 1;

    boolean started;

    ReaderHistoryBean book;
    int index;

    public ListView uploadList;
    public UploadActivity.UploadAdapter adapter;
    public TextView noticeText;
    public TextView completeText;
    public StringBuilder textBuilder;
    StringBuilder statusBuilder;
    public ProgressDialog progressDialog;

    /**
     * Static and replaced on each onCreate, so messages posted to it reach the most recently
     * created screen.
     */
    public static Handler uploadHandler;
    /**
     * Set to this in onCreate; the receiver and handler use it as their Context.
     */
    public Activity activity;

    class UploadViewHolder {

        TextView nameText;
        ImageView statusIcon;
        TextView statusText;
        ProgressBar progressBar;
        TextView sizeText;
        long uploadedLen;
    }

    /**
     * Reacts to connectivity broadcasts. With a network it sets AnyviewApp.displayMode to 1.
     * Without one it clears UploadFileService.uploading, so the next onCreate starts the service
     * again.
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtil.isNetworkAvailable(activity)) {
                uploadHandler.post(new Runnable() {
                    public void run() {
                    }
                });
                AnyviewApp.displayMode = 1;
            } else {
                UploadFileService.uploading = false;
            }
        }
    }

    /**
     * Reads the static pendingBooks on every call, so the count and rows track that list's current
     * contents; any change needs notifyDataSetChanged to be shown.
     */
    public class UploadAdapter extends BaseAdapter {
        public LayoutInflater inflater = getLayoutInflater();

        public ReaderHistoryBean getItemAt(int position) {
            return UploadFileService.pendingBooks.get(position);
        }

        @Override
        public int getCount() {
            return UploadFileService.pendingBooks.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UploadViewHolder viewHolder = null;
            ReaderHistoryBean item = UploadFileService.pendingBooks.get(position);

            String statusString;
            int percent = 0;
            if (convertView == null) {
                viewHolder = new UploadViewHolder();
                convertView = inflater.inflate(R.layout.upload_item, null);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.down_book_name);
                viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.down_status);
                viewHolder.statusText = (TextView) convertView.findViewById(R.id.down_status_text);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.down_progress_size);
                viewHolder.sizeText = (TextView) convertView.findViewById(R.id.downloaded_size);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (UploadViewHolder) convertView.getTag();
            }

            // Percent is computed only for a positive file size, avoiding division by zero;
            // otherwise it stays 0.
            if (item.getFilesize() > 0) {
                percent = (int) (item.uploadLen / item.getFilesize() * 100.0F);
                AppLog.logVerbose(TAG, "当前的：" + item.uploadLen + ",isUpload :" + item.isUpload + "percent:" + percent + item);
            }

            // Status 3 gets the not-uploaded label and status 2 the uploaded label with a full
            // bar. Any other value, including the 1 that the handler sets when progress arrives,
            // gets the in-progress label.
            if (item.status == 3) {
                statusString = "未上传";
            } else if (item.status == 2) {
                statusString = "已上传";
                percent = 100;
            } else {
                statusString = "正在上传";
            }

            // A non-negative isUpload overrides status, e.g. status 1 with isUpload 0 still shows
            // as uploaded at 100.
            if (item.isUpload >= 0) {
                statusString = "已上传";
                percent = 100;
            }
            viewHolder.statusText.setText(statusString);
            viewHolder.nameText.setText(item.getBookName());
            viewHolder.statusIcon.setVisibility(View.GONE);
            viewHolder.progressBar.setProgress(percent);
            viewHolder.progressBar.setMax(100);
            viewHolder.sizeText.setText(formatSize(item.getFilesize()));

            return convertView;
        }

    }

    /**
     * Picks the largest unit whose threshold the size reaches and truncates with integer division.
     * For example, 1500 gives "1k" and 1572864 gives 1572864/1024/1024 = "1M". Sizes below 1024,
     * including negative ones, keep the "b" suffix.
     */
    public String formatSize(long size) {
        StringBuilder builder = new StringBuilder();
        if (size < 1024l) {
            builder.append(size).append("b");
        } else if (size < 1024l * 1024l) {
            builder.append(size / 1024).append("k");
        } else if (size < 1024l * 1024l * 1024l) {
            builder.append(size / 1024 / 1024).append("M");
        } else {
            builder.append(size / 1024 / 1024 / 1024).append("G");
        }
        return builder.toString();
    }

    NetworkReceiver receiver;

    /**
     * Must run after setContentView, which onCreate calls first, or findViewById finds nothing.
     */
    protected void bindViews() {
        noticeText = (TextView) this.findViewById(R.id.notice);
        completeText = (TextView) this.findViewById(R.id.tv_upload_complete);
        uploadList = (ListView) this.findViewById(R.id.lv_uploading);
    }

    protected void setupList() {
        uploadList.setClickable(false);
    }

    @Override
    protected void loadView() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adisk_upload);
        activity = this;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("加载中");
        setTitle("一键上传");
        progressDialog.setCanceledOnTouchOutside(false);
        // Reset to an empty list here, then replaced below by the intent extra, which may be null.
        UploadFileService.pendingBooks = new ArrayList<ReaderHistoryBean>();
        // 设置监听
        textBuilder = new StringBuilder();
        this.receiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Matched by unregisterReceiver in onDestroy.
        this.registerReceiver(receiver, intentFilter);
        // 添加view
        this.bindViews();
        this.setupList();

        // Created before the service is started below, so messages have a handler to reach.
        uploadHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case UploadFileService.MSG_UPDATE_PROGRESS:// 更新进度
                        AppLog.logVerbose(TAG, "当前正在更新");
                        // Updates the first pending book whose id matches, storing fileSize as its
                        // uploaded length and status 1; with no match the list is unchanged but
                        // still refreshed.
                        UploadFileService.UploadProgress uploadProgress = (UploadFileService.UploadProgress) msg.obj;
                        int size = UploadFileService.pendingBooks.size();
                        int itemId = uploadProgress.bookId;
                        long uploadSize = uploadProgress.fileSize;
                        for (int i = 0; i < size; i++) {
                            ReaderHistoryBean item = UploadFileService.pendingBooks.get(i);
                            if (item.getId() == itemId) {
                                item.uploadLen = uploadSize;
                                item.status = 1;
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case UploadFileService.MSG_BOOK_NAME:// 当前上传的文件
                        String currentFile = (String) msg.obj;
                        noticeText.setText("正在上传: " + currentFile);
                        break;
                    case UploadFileService.MSG_DONE:// 上传完毕
                        // Counts results in state 2 as successes and the rest as failures, e.g. 5
                        // results with 3 in state 2 report 3 succeeded and 2 failed; with null
                        // results nothing is shown.
                        if (UploadFileService.uploadResults != null) {
                            int completeCount = 0;
                            int total = UploadFileService.uploadResults.size();
                            for (int i = 0; i < total; i++) {
                                if (UploadFileService.uploadResults.get(i).state == 2) {
                                    completeCount++;
                                }
                            }
                            noticeText.setText("上传完成，共成功上传" + completeCount + "本,上传失败" + (total - completeCount) + "本");
                            ToastHelper.show(activity, "一键上传完成");
                        }
                        break;
                    case UploadFileService.MSG_FINISH:
                        adapter.notifyDataSetChanged();
                        break;
                }
            };
        };
        // 加载上传列表
        UploadFileService.pendingBooks = getIntent().getParcelableArrayListExtra("uploadfiles");
        // The adapter is attached only when the extra holds at least one book.
        if (UploadFileService.pendingBooks != null && UploadFileService.pendingBooks.size() > 0) {
            adapter = new UploadActivity.UploadAdapter();
            uploadList.setAdapter(adapter);

        }
        // The flag is set as soon as the service is started, so a later onCreate does not start it
        // a second time while it is still set.
        if (!UploadFileService.uploading) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.fenrora.uploadfileservice");
            // Restricts the action-based intent to this app's own package.
            serviceIntent.setPackage(getPackageName());
            startService(serviceIntent);
            UploadFileService.uploading = true;
        }else{
            if (adapter == null) {
                adapter = new UploadAdapter();
            }
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        unregisterReceiver(this.receiver);

        super.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void setViewColor() {

    }

}
