/*
 * Entry screen for the bulk upload. It shows when an upload was last requested, keeps only the
 * supported books from the launching intent, and on the button click checks the session and
 * network type before opening UploadActivity with that list. onCreate filters the list, so it is
 * ready before any click.
 */
package com.fenrora.adisk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.util.TextUtils2;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.synchro.SynchroApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UploadWelcomeActivity extends AbsActivity {

	public Button enterUploadButton;
	public ArrayList<ReaderHistoryBean> uploadList;
	public TextView lastTimeView;
	@Override
	public void setViewColor() {

	}
	AlertDialog dialog;
	/**
	 * 当前为移动网络，是否上传提示框显示
	 */
	public void showMobileNetworkDialog() {
		// The dialog is built once and reused. The "确定" button, set as the negative button, opens
		// UploadActivity with uploadList; the "取消" button, set as the positive one, hides the
		// dialog and closes this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (null == dialog) {
			dialog = builder
					.setTitle("提示")
					.setMessage("当前网络是手机网络，上传需要消耗大量资费流量，确认上传吗？")
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											getApplicationContext(),
											UploadActivity.class);
									intent.putExtra("uploadfiles", uploadList);
									startActivity(intent);
								}
							})
					.setPositiveButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
										UploadWelcomeActivity.this.dialog.hide();
										finish();
								}
							})
					.create();

		}
		dialog.show();
	}

	@Override
	protected void loadView() {
		enterUploadButton = (Button) findViewById(R.id.enter_upload);
		lastTimeView = (TextView) findViewById(R.id.tv_last_time);
        enterUploadButton.setOnClickListener(this);
		setTitle("一键上传");
		long lastTime = AppPreferences.getLastUploadRequestTime(getApplicationContext());
		// A stored time of 0 is shown as no upload record yet; any other value is formatted in
		// local time as year-month-day hour:minute:second.
		if(lastTime==0){
			lastTimeView.setText("当前还没有上传记录");
		}else{
			Date date = new Date(lastTime);  
	        @SuppressLint("SimpleDateFormat")
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	        String str = sdf.format(date);  
	        lastTimeView.setText("您最后一键上传的时间："+str);
		}

	}

	public void onClick(View v) {
		if (v.getId() == R.id.enter_upload) {
			// When tryLoadSession returns true, LoginActivity opens for a result with request code
			// 10. Otherwise the network type decides: on wifi the upload starts if the list is
			// non-empty, with no network a toast appears, and on mobile a confirmation dialog
			// opens; any other type does nothing.
			if (SynchroApi.tryLoadSession()) {
				Intent intent = new Intent(getApplicationContext(),LoginActivity.class); // 尝试登录
				startActivityForResult(intent, 10); 
			} else {
				String networkType = NetworkUtil.getNetworkType(this);
				if ("wifi".equals(networkType)) {
					if(uploadList!=null && uploadList.size() > 0){
						Intent intent = new Intent(getApplicationContext(),UploadActivity.class);
						intent.putExtra("uploadfiles", uploadList);
						startActivity(intent);
					}else{
						Toast.makeText(getApplicationContext(), "您当前没有需要上传的电子书,去下载一些吧！", Toast.LENGTH_SHORT).show();
					}
					
				} else if ("no_network".equals(networkType)) {
					Toast.makeText(getApplicationContext(), R.string.no_network,
							Toast.LENGTH_SHORT).show();
				} else if ("mobile".equals(networkType)) {
					showMobileNetworkDialog();
				}
			}
		}else{
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_welcome);
		loadView();
		Intent intent = getIntent();
		// The intent must carry a Bundle under "argument" that holds an "uploadfiles" list; if
		// either is missing, the calls below throw.
		Bundle bundle = intent.getBundleExtra("argument");
		ArrayList<ReaderHistoryBean> uploadBooks = bundle
				.getParcelableArrayList("uploadfiles");
		int size = uploadBooks.size();
		uploadList = new ArrayList<ReaderHistoryBean>();
		for (int i = 0; i < size; i++) {
			ReaderHistoryBean item = uploadBooks.get(i);
			// Books whose path TextUtils2.isSupportedBook rejects are dropped, and each kept book
			// gets status 3 before it is added.
			if(!TextUtils2.isSupportedBook(item.getFullpath())){
				continue;
			}
			item.status=3;
			uploadList.add(item);
		}
	}
	@Override
	protected void onDestroy() {
		// Dismissing the dialog here stops its window from outliving the activity, and clearing
		// the field makes a later call build a new one.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
		super.onDestroy();
	}
	
	
}
