/*
 * Shows another user's files in a pull-to-refresh list and lets the viewer read, download, cancel
 * or copy them into their own drive. Pages are fetched through TaskPool with a timestamp and
 * direction, parsed into SyncHolder objects, merged into the shared syncHolders list, sorted
 * newest first on the UI thread and rendered by SyncListAdapter. The server's total_count drives
 * both the page counter and whether pull-to-load-more is enabled. Every download path is gated on
 * user.isFollowed, and checkFriendStatus can set it or offer a friend request. onCreateView must
 * build the views before onActivityCreated starts the first load, and the activity must come from
 * the one-argument constructor.
 */
package com.fenrora.adisk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.TaskState;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.BaseFileInfo;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.api.network.BookOpener;
import com.fenrora.core.ReaderHistoryAdapter;
import com.fenrora.data.HistoryManager;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.fenrora.networks.TaskPool;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.ResManager;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.FileUploader;
import com.fenrora.synchro.SyncHolder;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 我的朋友的书籍
 */
public class FriendsBooksFragment extends Fragment implements OnClickListener, PullRefreshListView.PullRefreshListener {
	/**
	 * Every file loaded so far for this user, sorted by create time with the newest first; the
	 * adapter draws rows from it, and list click positions are one past their index here.
	 */
	public ArrayList<SyncHolder> syncHolders = new ArrayList<SyncHolder>();
	ADiskActivity activity;
	PullRefreshListView pullRefreshListView;
	SyncListAdapter adapter;
	public int pendingCount;
	RelativeLayout emptyView;
	ImageView emptyIcon;
	TextView emptyText;
	/**
	 下面的ctrl panel
	 */
	RelativeLayout controlPanel;
	TextView downloadTipText;
	ImageView markButton;
	ImageView bulkDownloadButton;//批量下载按钮
	/**
	 * Total number of files the server reports. updateList enables pull-to-load only while fewer
	 * than this many are held.
	 */
	private int totalCount;
	private int requestSize;
	private int responseSize;
	/**
	 * Set from System.currentTimeMillis() on each response with a body, and sent as the refresh
	 * timestamp; it stays 0 until the first response, so the first load sends timestamp=0.
	 */
	long lastUpdateTime; //刷新的时间戳
	/**
	 * Ceiling of total_count / 20, recomputed on every response whose total_count is positive.
	 */
	private int totalPages;//总页数
	/**
	 * Incremented once per response whose total_count is positive and reset to 1 by onRefresh;
	 * onLoadMore keeps loading while it does not exceed totalPages.
	 */
	private int currentPage = 1;//当前页数
	private LoadingDialog loadingDialog;
	long userId;
	/**
	 * Comes from the fragment arguments. Its isFollowed flag decides whether taps and bulk
	 * download reach the downloader or the add-friend dialog.
	 */
	public User user;
	/**
	 * Created once on first use and then reused; each showOperationMenu call swaps in a freshly
	 * inflated content view.
	 */
	Dialog menuDialog;


	/**
	 * 加载用户的图书
	 */
	private void requestFileList(long userId, String control, long timestamp, String direction, StatusListener listener) {
		// Builds the URL as base + userId + control + "?timestamp=T&direction=D". For example,
		// control "/files/all", T 0 and D "backward" give
		// ".../<userId>/files/all?timestamp=0&direction=backward". The task is then queued, and
		// the listener is told of its status changes.
		String fileListUrl = SynchroApi.apanUserUrl + userId + control;
		String params = "timestamp=" + timestamp + "&" +
				"direction=" + direction;
		fileListUrl += "?" + params;
		NetworkTask task = TaskFactory.obtain(fileListUrl, listener);
		task.addHeaders(buildAuthHeaders());
		TaskPool.enqueue(task);
	}

	/**
	 * 组件授权信息参数
	 */
	private ArrayList<BasicNameValuePair> buildAuthHeaders() {
		// A single "Authorization: token <access token>" header, so the list size is 1.
		ArrayList<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(1);
		headers.add(new BasicNameValuePair("Authorization", "token " + SynchroApi.getAccessToken()));
		return headers;
	}

	/**
	 * 分页加载文件列表
	 * @param backward
	 * 为true时按backward方向请求
	 * @param timestamp
	 * 请求的时间戳
	 */
	private void loadPage(final boolean backward, final long timestamp) {
		// One listener per request. It records the totals, parses the page and hands the merge and
		// redraw to the UI thread.
		StatusListener listener = new StatusListener() {
			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public void onStatusChanged(NetworkTask task, TaskStatus newStatus) {
				// Any other status, or a missing body, is ignored here.
				if (newStatus == TaskStatus.WAITING_HANDLE && task.getResponseBody() != null) {
					lastUpdateTime = System.currentTimeMillis();
					try {
						JSONTokener tokener = new JSONTokener(new String(task.getResponseBody(), "utf-8"));
						Log.v("tokener","tokener==="+tokener);
						JSONObject jsonObj = new JSONObject(tokener);
						// Fields the server leaves out read as 0 through optInt.
						totalCount = jsonObj.optInt("total_count");
						requestSize = jsonObj.optInt("request_size");
						responseSize = jsonObj.optInt("response_size");
						if (totalCount > 0) {
							// Ceiling division by a page size of 20. For total_count 45: 45 % 20 =
							// 5, so 45 / 20 + 1 = 3 pages; for 40 the result is exactly 2.
							totalPages = (totalCount % 20 == 0)
									? totalCount / 20 
											: totalCount / 20 + 1;
									currentPage++;
						}
						// Throws JSONException when "file_list" is absent, and the catch below
						// then only stops both spinners. The totals read above have already been
						// stored by then.
						final JSONArray arrayItem = jsonObj.getJSONArray("file_list");
						// The list is parsed, appended and sorted on the UI thread, where the adapter
						// reads it.
						activity.runOnUiThread(new Runnable() {
							public void run() {
						// Holders whose id is already in syncHolders come back dropped, so a
						// refresh adds only new files.
						ArrayList<SyncHolder> pageHolders = parseHolders(arrayItem);
						if (pageHolders.size() > 0) {
							syncHolders.addAll(pageHolders);							
						}
						Collections.sort(syncHolders, new Comparator<SyncHolder>() {
							@Override
							public int compare(SyncHolder o1, SyncHolder o2) {
								// The difference is negated so larger create times sort first.
								// With o1 = 200 and o2 = 100, interval is 100 and the result is
								// -100, which puts o1 ahead.
								long interval = o1.getCreateTime() - o2.getCreateTime();
								return (int)-interval;
							}
						});
								updateList();
							}
						});
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					catch (JSONException e) {
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								pullRefreshListView.stopRefresh();
								pullRefreshListView.stopLoadMore();
							}
						});
					}
				}
			}
			@Override
			public Context getContext() {
				return activity;
			}
		};
		// backward=true asks the server for "backward", and backward=false asks for
		// "forward".
		requestFileList(userId, "/files/all", timestamp, (backward)
				? "backward" : "forward", listener);
	}

	/**
	 * 从服务端加载更多的文件
	 */
	private void loadMoreFiles() {
		// Takes the create time of the last, and after sorting the oldest, item. syncHolders must
		// be non-empty, which holds because pull-to-load is only enabled by updateList after a
		// non-empty page.
		long timestamp = syncHolders.get(syncHolders.size() - 1).getCreateTime();
		loadPage(false, timestamp);
	}

	/**
	 * 显示控制面板
	 */
	void showControlPanel() {
		// Checkboxes appear only on rows already registered in itemHolders. selectionMode makes
		// handleItemClick toggle selection instead of opening the menu.
		adapter.showCheckboxes();
		adapter.selectionMode = true;
		controlPanel.setVisibility(View.VISIBLE);		
	}
	/**
	 * 取消对勾，隐藏控制面板
	 */
	public void hideControlPanel() {
		// Hides checkboxes and redraws each row's download state; it leaves adapter.selectedItems
		// as it is, and onClick clears that list itself.
		adapter.resetItems();
		adapter.selectionMode = false;
		controlPanel.setVisibility(View.GONE);		
	}
	/**
	 * 服务器重新加载文件列表
	 */
	private void refreshFiles() {
		// Reuses lastUpdateTime as the timestamp, with the backward direction.
		loadPage(true, lastUpdateTime);
	}

	/**
	 * 更新A盘的书籍列表视图
	 */
	private void updateList() {
		// Runs on the UI thread from the loadPage listener. It always notifies the adapter and
		// stops both spinners, whatever the list holds.
		int syncCount = syncHolders.size();
		if (syncCount > 0) {
			//保持列表原来的数据
			activity.syncManager.mergeHolders(activity.getSyncList(true), syncHolders);	
			// For example, 20 held out of 45 keeps pull-to-load on, while 45 of 45 turns it off.
			if(syncCount < totalCount) {
				pullRefreshListView.setPullLoadEnable(true);
			}else {
				pullRefreshListView.setPullLoadEnable(false);
			}
			adapter.setItems(syncHolders, true);
		}
		else {
			// Passing 0 keeps the empty view's current image and changes only its text.
			showEmpty(0, "TA还没有公开的书");// 对方没有公开的书的信息
		}
		adapter.notifyDataSetChanged();
		pullRefreshListView.stopRefresh();
		pullRefreshListView.stopLoadMore();
	}

	/**
	 * 检查两者的好友状态
	 * @param user
	 * 对方用户
	 */
	private void checkFriendStatus(final User user) {
		// The PUT goes out on a background thread, and every UI step is posted back through
		// runOnUiThread. A null response, which means the request threw, only hides the loading
		// dialog. A 204 marks the fragment's user as followed. A 200 offers to send a friend
		// request. Any other code only hides the loading dialog.
		new AsyncTask<Void, Void, Void> () {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}
			@Override
			protected Void doInBackground(Void... params) {
				String url = SynchroApi.followingItemUrl+user.id;
				HttpPut request = new HttpPut(url);
				if (SynchroApi.hasSession()) {
					// Without a session the PUT is sent with no Authorization header.
					request.addHeader("Authorization", "token "+SynchroApi.getAccessToken());
				}
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = null;
				
				try {
					response = client.execute(request);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (response == null) {
					client.getConnectionManager().shutdown();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							hideLoading();
						}
					});
					return null;
				}
				StatusLine sl = response.getStatusLine();
				int code = sl.getStatusCode();
				// The body is consumed before the connection manager shuts down, so nothing is
				// left pending on the connection.
				EntityUtils.consumeQuietly(response.getEntity());
				client.getConnectionManager().shutdown();
				if (code == 204) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							hideLoading();
							// Sets the flag on the fragment's user field, which handleItemClick
							// and the bulk download button both read.
							FriendsBooksFragment.this.user.isFollowed = true;
							ToastHelper.show(activity, "你们已经成为朋友了~,可以下载TA的书了");
						}
					});
				}
				else if (code ==  200) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							hideLoading();
							//申请
							BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
							builder.setMessage("你们还不是好友，是否申请加为好友？");
							builder.setPositiveButton("申请", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// The request task reuses this fragment's loading dialog.
									new FriendRequestTask(loadingDialog, FriendsBooksFragment.this.user, getActivity()).execute(new String[0]);
								}

							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}

							});
							builder.getDialog().show();
						}
					});
				}
				else {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							hideLoading();
						}
					});
				}
				return null;
			}

		}.execute();
	}
	public void updateSelectedCount(int count) {
		// Called with 0 from onCreateView and with the new selection size by toggleChecked.
		downloadTipText.setText("当前共选择了" + count + "项");
	}
	// passing 0 if you dont need the image
	protected void showEmpty(int idresImg/* 显示的图像 */, String text/* 显示的文本 */) { 	
		// Only positive resource ids change the icon.
		if(idresImg>0) {
			emptyIcon.setImageResource(idresImg);	
		}
		emptyText.setText(text);//显示的文本
		pullRefreshListView.setEmptyView(emptyView);
	}
	//添加好友对话框
	public void showAddFriendDialog(final User user) {
		// Confirming does not follow the user here; it only starts checkFriendStatus, which
		// decides what happens next.
		BaseDialog.Builder dlg = new BaseDialog.Builder(getActivity());
		dlg.setMessage("你们还不是好友，加为好友就可以下TA的书了");
		dlg.setPositiveButton("加好友", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				checkFriendStatus(user);
			}

		});
		dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		dlg.getDialog().show();
	}

	/**
	 * Looks for an item with the same id in syncHolders. On a match, holder is marked downloaded
	 * and takes that item's file path; with no match it is left unchanged.
	 */
	void restoreState(SyncHolder holder) {
		long holderId = holder.getId();
		for (SyncHolder item : syncHolders) {
			if (holderId == item.getId()) {
				holder.setDownloaded(true);
				holder.setFilepath(item.getFilepath());
				break;
			}
		}
	}

	/**
	 * 构造item的标识信息
	 */
	class SyncItemHolder implements OnClickListener {	
		/**
		 * One per inflated row, stored as the row view's tag. It holds the row's widgets and the
		 * SyncHolder last bound to it.
		 */
		ImageView iconView;
		ImageView downloadedTag;
		TextView titleView;
		TextView introView;
		ProgressBar progressBar;
		TextView downloadingTag;
		TextView waitTag;
		ImageView checkBox;
		String title;
		SyncHolder holder;
		/**
		 * Copied from the bound holder in bind; containsHolder and findItemByHolderId compare
		 * against it.
		 */
		long holderId;
		Activity activity;

		SyncItemHolder(Activity activity) {
			this.activity = activity;
		}

		public void showDownloadingTag() {
			if (waitTag.getVisibility() != View.GONE) {
				waitTag.setVisibility(View.GONE);
			}
			downloadingTag.setVisibility(View.VISIBLE);
			if (downloadedTag.getVisibility() != View.GONE) {
				downloadedTag.setVisibility(View.GONE);
			}
		}

		/**
		 * 设置：进度条可见
		 * @param progress
		 * 下载进度
		 */
		void setProgress(final int progress) {
			// Posted to the UI thread so it can be called from other threads. The value is also
			// stored on the holder, so a later updateStatus shows the same progress.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (progressBar.getVisibility() != View.VISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(progress);
					if (holder != null) {
						holder.setProgress(progress);						
					}
				}
			});
		}

		protected void bind(SyncHolder info) {
			holderId = info.getId();
			holder = info;
			// Shows the file name as FileUtils.getFileName gives it with the false flag.
			titleView.setText(FileUtils.getFileName(info.getFilename(), false));
			iconView.setImageBitmap(ResManager.getFileIcon(activity, info.getFilename()));
			// Every bind resets the checkbox to the unchecked image, so a recycled row does not
			// carry the previous item's tick.
			checkBox.setImageResource(R.drawable.icon_checkbox_normal);
			Calendar calendar = Calendar.getInstance();
			// 创建时间以秒为单位
			calendar.setTimeInMillis(info.getCreateTime() * 1000L);
			String time = FileUtils.dateFormat.format(calendar.getTime());
			// Intro reads as the type, four spaces, then the formatted create time.
			String intro = info.getType() + "    " + time;
			introView.setText(intro);
			updateStatus();
		}

		/**
		 * Always hides the bar. Only when not paused are the holder's progress reset to 0 and its
		 * state set to no task; a paused holder keeps both.
		 */
		void resetProgress(boolean isPaused) {
			if (progressBar != null && progressBar.getVisibility() != View.GONE) {
				progressBar.setVisibility(View.GONE);
			}
			if (isPaused == false && holder != null) {
				holder.setProgress(0);
				holder.setState(TaskState.STATE_DOWNLOAD_NO_TASK);
			}
		}

		public void hideDownloadingTag() {
			downloadingTag.setVisibility(View.GONE);
		}

		public void showDownloadedTag() {
			downloadedTag.setVisibility(View.VISIBLE);
			downloadingTag.setVisibility(View.GONE);
		}

		public void hideDownloadTags() {
			downloadedTag.setVisibility(View.GONE);
			downloadingTag.setVisibility(View.GONE);
		}

		public void showWaitTag() {
			waitTag.setVisibility(View.VISIBLE);
			downloadingTag.setVisibility(View.GONE);
			downloadedTag.setVisibility(View.GONE);
		}

		public void hideWaitTag() {
			if (waitTag.getVisibility() != View.GONE) {
				waitTag.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean equals(Object o) {
			// Two row holders count as equal when their title and intro texts match; other objects
			// fall back to Object.equals.
			if (o instanceof SyncItemHolder) {
				SyncItemHolder target = (SyncItemHolder)o;
				boolean sameTitle = target.titleView.getText().toString()
						.equals(this.titleView.getText().toString());
				boolean sameIntro = target.introView.getText().toString()
						.equals(this.introView.getText().toString());
				return sameTitle && sameIntro;
			}
			return super.equals(o);
		}

		/**
		 * Returns 0 while no holder is bound.
		 */
		long getHolderId() {
			if (holder != null) {
				return holder.getId();
			}
			return 0;
		}

		/**
		 * Requires a bound holder. Downloaded shows the downloaded tag and hides the bar;
		 * downloading shows the bar at the holder's progress and leaves the tags untouched;
		 * anything else hides the bar and the downloading tag, and shows the wait tag only for
		 * STATE_DOWNLOAD_WAITING.
		 */
		void updateStatus() {
			if (holder.isDownloaded()) {
				if (progressBar.getVisibility() != View.GONE) {
					progressBar.setVisibility(View.GONE);
				}
				showDownloadedTag();
			}
			else if (holder.isDownloading()) {
				if (progressBar.getVisibility() != View.VISIBLE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(holder.getProgress());
			}
			else {
				hideDownloadingTag();
				if (holder.getState() == TaskState.STATE_DOWNLOAD_WAITING) {
					showWaitTag();
				}
				else {
					hideWaitTag();					
				}
				if (progressBar.getVisibility() != View.GONE) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Flips the data holder's selection and keeps adapter.selectedItems and the checkbox image
		 * in step with it, then refreshes the counter text.
		 */
		public void toggleChecked() {
			holder.toggleSelected();
			if (holder.isSelected()) {
				adapter.selectedItems.add(holder);
				checkBox.setImageResource(R.drawable.icon_checkbox_press);
			}
			else {
				adapter.selectedItems.remove(holder);
				checkBox.setImageResource(R.drawable.icon_checkbox_normal);
			}
			updateSelectedCount(adapter.selectedItems.size());
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_cb_check:
				toggleChecked();
				break;
			}
		}
	}


	class SyncListAdapter extends AbsBaseAdapter<SyncHolder> {
		/**
		 * Row holders registered from getView; the checkbox, reset and lookup methods walk only
		 * these.
		 */
		ArrayList<SyncItemHolder> itemHolders;
		/**
		 * Selected data items, which the bulk download button reads and then clears.
		 */
		ArrayList<SyncHolder> selectedItems;
		public boolean selectionMode = false;

		public SyncListAdapter(HandlerActivity context, int resId) {
			super(context, resId);
			itemHolders = new ArrayList<SyncItemHolder>();
			selectedItems = new ArrayList<SyncHolder>();
		}

		/**
		 * When the reading history has a record with this file's md5, the file at that record's
		 * path is opened; otherwise the holder's own path is opened. The holder's file path must
		 * be non-null. Afterwards, if the file at the holder's own path is gone, the holder is
		 * marked not downloaded.
		 */
		void openHolder(int position, SyncHolder syncHolder) {
			File file = new File(syncHolder.getFilepath());
			boolean noDescription = TextUtils.isEmpty(syncHolder.getDescription());
			AppLog.logVerbose("==========================>md5"+syncHolder);
			ReaderHistoryBean readerFile = HistoryManager.getRecordByMd5(FriendsBooksFragment.this.activity, syncHolder.getMd5());
			if(readerFile!=null){
				BookOpener.openFileWithName(FriendsBooksFragment.this.activity,new File(readerFile.getFullpath()), FileUtils.getFileName(syncHolder.getFilename(), false), noDescription);
			}else
				BookOpener.openFileWithName(FriendsBooksFragment.this.activity, file, FileUtils.getFileName(syncHolder.getFilename(), false), noDescription);
				
			if(!file.exists()) {
				syncHolder.setDownloaded(false);//文件被从磁盘里面删除了
			}
		}
		//如果已经存在，显示toast，不再重复保存
		void saveToMyDrive( final SyncHolder holder) {
			// The target URL uses the signed-in user's id, not the friend's.
			final String url = SynchroApi.apanUserUrl + SynchroApi.currentUser.id + "/files/save-to-me";
			Thread t = new Thread() {
				public void run() {
					try {
						
						// Runs on its own thread. A file whose md5 is already uploaded is not
						// posted again; only a toast is shown.
						boolean isUploaded = FileUploader.isUploadedByMd5(holder.getMd5());
						if (isUploaded) {
							FriendsBooksFragment.this.activity.runOnUiThread(new Runnable() {
								public void run() {
									ToastHelper.show(FriendsBooksFragment.this.activity, "A盘里已经有了，不用重复存了.");
								}
							});
							return;
						}
						HttpPost request = new HttpPost(url);
						ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
						// The friend's file is named by its id as a UTF-8 form field "file_id".
						postParams.add(new BasicNameValuePair("file_id", String.valueOf(holder.getId())));
						request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
						Header[] headers = HttpHelper.buildHeaders().getAllHeaders();
						request.setHeaders(headers);
						HttpClient client = new DefaultHttpClient();
						HttpResponse response = client.execute(request);
						StatusLine sl = response.getStatusLine();
						int statusCode = sl.getStatusCode();
						if (statusCode == 200) {
							EntityUtils.consumeQuietly(response.getEntity());
							client.getConnectionManager().shutdown();
							FriendsBooksFragment.this.activity.runOnUiThread(new Runnable() {
								public void run() {
									ToastHelper.show(FriendsBooksFragment.this.activity, "转存成功");
								}
							});
							return;
						}
						else {
							// On any status other than 200, the body is read as JSON and its
							// "message" is toasted, or an empty string when it is missing. A body
							// that is not JSON ends in the JSONException catch, which shows no
							// toast.
							String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
							client.getConnectionManager().shutdown();
							JSONObject jsonObj = new JSONObject(responseString);
							final String errmsg = jsonObj.optString("message");
							FriendsBooksFragment.this.activity.runOnUiThread(new Runnable() {
								public void run() {
									ToastHelper.show(FriendsBooksFragment.this.activity, errmsg);
								}
							});
							return;
						}
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					catch (ClientProtocolException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}

		void showOperationMenu(final SyncHolder holder, final int position) {
			View contentView = LayoutInflater.from(FriendsBooksFragment.this.activity).inflate(R.layout.menu_dilaog_adisk, null);
			TextView directDownloadView = (TextView) contentView.findViewById(R.id.tv_direct_download);
			TextView cancelDownloadView = (TextView) contentView
					.findViewById(R.id.tv_cancel_download);
			TextView directReadView = (TextView) contentView.findViewById(R.id.tv_direct_read);

			// Looks up the divider ids "view_line0" to "view_line2" by name at runtime and themes
			// each one.
			for (int i = 0; i < 3; i++) {
				String id = "view_line" + i;
				int idRes = ReaderHistoryAdapter.getResourceId(FriendsBooksFragment.this.activity, id, "id", FriendsBooksFragment.this.activity.getPackageName());
				ThemeManager.setLineBackground(contentView.findViewById(idRes));
			}
			ThemeManager.setTextTheme(FriendsBooksFragment.this.activity, directReadView);
			ThemeManager.setTextTheme(FriendsBooksFragment.this.activity, cancelDownloadView);
			ThemeManager.setTextTheme(FriendsBooksFragment.this.activity, directDownloadView);
			View dumpView = contentView.findViewById(R.id.tv_dump_adisk);
			ThemeManager.applyItemBackground(FriendsBooksFragment.this.activity, dumpView);
			dumpView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuDialog.dismiss();
					ToastHelper.show(FriendsBooksFragment.this.activity, "处理中，请勿重复操作.");
					saveToMyDrive(holder);
				}

			});
			View cancelButton = contentView.findViewById(R.id.tv_dialog_cancel);
			ThemeManager.applyItemBackground(FriendsBooksFragment.this.activity, cancelButton);
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuDialog.dismiss();
				}

			});
			boolean downloaded = holder.isDownloaded();
			// Downloaded leaves Read and Save-to-drive. Downloading or waiting leaves Cancel and
			// Save. Any other state leaves Download and Save.
			if (downloaded) {
				directDownloadView.setVisibility(View.GONE);
				cancelDownloadView.setVisibility(View.GONE);
			}
			else {
				if (holder.getState() == TaskState.STATE_DOWNLOAD_DOWNLOADING) {
					directDownloadView.setVisibility(View.GONE);
					directReadView.setVisibility(View.GONE);
				}
				else if (holder.getState() == TaskState.STATE_DOWNLOAD_WAITING) {
					directDownloadView.setVisibility(View.GONE);
					directReadView.setVisibility(View.GONE);
				}
				else {
					cancelDownloadView.setVisibility(View.GONE);
					directReadView.setVisibility(View.GONE);
				}
			}
			directReadView.setOnClickListener(new OnClickListener() {//直接阅读的处理实现
				public void onClick(View v) {
					// Reading goes through the activity's sync manager by id. When nothing is
					// found there, the item is marked not downloaded and the list is redrawn.
					SyncHolder realHolder = FriendsBooksFragment.this.activity.syncManager.findHolder(holder.getId());
					if (realHolder != null) {
						openHolder(position, realHolder);
					}
					else {
						holder.setDownloaded(false);
						ToastHelper.show(FriendsBooksFragment.this.activity, "对不起,文件不存在了");
						adapter.notifyDataSetChanged();
					}
					menuDialog.dismiss();
				}
			});
			directDownloadView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuDialog.dismiss();
					//负责下载工作
					List<BaseFileInfo> infoList = new ArrayList<BaseFileInfo>(1);
					// A waiting state is set only when the item is not already downloading, so an
					// active download keeps its state.
					if (holder.getState() != TaskState.STATE_DOWNLOAD_DOWNLOADING) {
						holder.setState(TaskState.STATE_DOWNLOAD_WAITING);
					}
					infoList.add(new BaseFileInfo(holder));
					FriendsBooksFragment.this.activity.pushToDownloader(infoList);
				}

			});
			cancelDownloadView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuDialog.dismiss();
					FriendsBooksFragment.this.activity.cancelDownload(holder);
				}

			});
			// The dialog sits at x 0 and at a y equal to the screen height, and can be closed by
			// touching outside it.
			if (menuDialog == null) {
				menuDialog = new Dialog(FriendsBooksFragment.this.activity, R.style.main_menu_dialog);
				Window dialogWindow = menuDialog.getWindow();
				dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.x = 0;
				lp.y = FriendsBooksFragment.this.activity.getWindowManager().getDefaultDisplay().getHeight();
				menuDialog.onWindowAttributesChanged(lp);
				menuDialog.setCanceledOnTouchOutside(true);
			}
			// Screen width less 10 pixels; for example, 1080 gives 1070.
			int width = FriendsBooksFragment.this.activity.getWindowManager().getDefaultDisplay().getWidth() - 10;
			menuDialog.setContentView(contentView, new ViewGroup.LayoutParams(	width, ViewGroup.LayoutParams.WRAP_CONTENT));
			menuDialog.show();
		}

		public void setCheckboxesVisible(boolean visible) {
			int visibility = visible ? View.VISIBLE : View.GONE;
			for (SyncItemHolder item : itemHolders) {
				if (item.checkBox.getVisibility() != visibility) {
					item.checkBox.setVisibility(visibility);
				}
			}
		}

		public void showCheckboxes() {
			for (SyncItemHolder item : itemHolders) {
				if (item.checkBox.getVisibility() != View.VISIBLE) {
					item.checkBox.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * 尝试通过id寻找到对应的holder
		 * @param holderId
		 * @return 如果找到相应holder，返回holder，否则，如果没有找到，返回null
		 */
		public SyncItemHolder findItemByHolderId(long holderId) {
			// Returns the first registered row holder bound to this id, or null.
			for (SyncItemHolder item : itemHolders) {
				if (item.holderId == holderId) {
					return item;
				}
			}
			return null;
		}

		@Override
		public void handleItemClick(int position) {
			if (selectionMode) {
				// List position 1 maps to syncHolders index 0, so position 0 is ignored in
				// selection mode.
				if (position >= 1) {
					SyncHolder holder = 
							FriendsBooksFragment.this.syncHolders.get(position - 1);
					SyncItemHolder itemHolder = findItemByHolderId(holder.getId());
					itemHolder.toggleChecked();//反选中逻辑
				}				
			}
			else {
				// Same offset outside selection mode: position 3 opens index 2. Positions outside
				// the list are ignored.
				position -= 1;
				if (position >= 0 && position <= FriendsBooksFragment.this.syncHolders.size() - 1) {
					final SyncHolder syncHolder = FriendsBooksFragment.this.syncHolders.get(position);
					if (!FriendsBooksFragment.this.user.isFollowed) {
						showAddFriendDialog(FriendsBooksFragment.this.user);
					}
					else {
						showOperationMenu(syncHolder, position);
					}
				}			
			}
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated and themed once; after that it is reused through its tag
			// holder.
			SyncItemHolder holder = null;
			if (convertView == null) {			
				holder = new SyncItemHolder(FriendsBooksFragment.this.activity);
				convertView = FriendsBooksFragment.this.activity.getLayoutInflater().inflate(R.layout.sync_item, null);
				holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.downloadedTag = (ImageView) convertView.findViewById(R.id.iv_downloaded_tag);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
				holder.introView = (TextView) convertView.findViewById(R.id.tv_intro);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_cb_check);
				holder.downloadingTag = (TextView) convertView.findViewById(R.id.tv_downloading_tag);
				holder.waitTag = (TextView) convertView.findViewById(R.id.tv_download_wait_tag);
				ThemeManager.applyImageFilter(holder.iconView);
				ThemeManager.setGrayText(holder.titleView);
				ThemeManager.setDarkText(holder.introView);
				convertView.setTag(holder);			
			}
			else {
				holder = (SyncItemHolder) convertView.getTag();
			}
			// The row holder is registered only when no registered holder is already bound to this
			// item's id.
			if (position < FriendsBooksFragment.this.syncHolders.size()) {
				int id = (int)FriendsBooksFragment.this.syncHolders.get(position).getId();
				if (!containsHolder(id)) {
					itemHolders.add(holder);
				}
			}
			// Positions past the data list are returned without binding.
			if (position < FriendsBooksFragment.this.syncHolders.size()) {
				holder.bind(FriendsBooksFragment.this.syncHolders.get(position));
			}
			ThemeManager.applyItemBackground(FriendsBooksFragment.this.activity, convertView);
			return convertView;
		}

		boolean containsHolder(int id) {
			int size = itemHolders.size();
			for (int i = 0; i < size; i++) {
				if (itemHolders.get(i).holderId == id) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Searches the fragment's syncHolders directly, not the adapter's own items. It returns
		 * the first item with the id, or null.
		 */
		public SyncHolder findHolderById(long id) {
			SyncHolder holder = null;
			for (int i = 0; i < FriendsBooksFragment.this.syncHolders.size(); i++) {
				holder = FriendsBooksFragment.this.syncHolders.get(i);
				if (holder.getId() == id) {
					return holder;
				}
			}
			return null;
		}	

		/**
		 * 隐藏选框，刷新各项的状态
		 */
		public void resetItems() {
			// Every registered row loses its checkbox and redraws its download state from its
			// holder.
			for (SyncItemHolder item : itemHolders) {
				item.checkBox.setVisibility(View.GONE);
				item.updateStatus();
			}
		}
	}

	/**
	 * The only constructor that sets activity, which onCreateView and onActivityCreated both use.
	 */
	public FriendsBooksFragment(ADiskActivity mActivity) {
		this.activity = mActivity;
	}

	public FriendsBooksFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must hold a Parcelable User under "avrec"; without it a RuntimeException
		// is thrown before anything loads.
		Bundle bundle = getArguments();
		user = (User)bundle.getParcelable("avrec");
		if (user == null) {
			throw new RuntimeException("user  no allow be null");
		}
		userId = user.id;
		activity.setTitle(user.nickName + "-的A盘");
		// First load. lastUpdateTime is still 0 at this point.
		refreshFiles();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mark:
			hideControlPanel();
			break;
		case R.id.btn_download_bulk://批量下载按钮
			ArrayList<SyncHolder> selectedItems = adapter.selectedItems;
			// Items already downloading are skipped; with a friendship every other selected item is
			// set to state 1 before queuing.
			if (selectedItems.size() > 0) {
				// When the user is not followed, the loop queues nothing.
				List<BaseFileInfo> tasks = new ArrayList<BaseFileInfo>(selectedItems.size());
				for (SyncHolder item : selectedItems) {
					if (!item.isDownloading() && user.isFollowed) {
						item.setState(TaskState.STATE_DOWNLOAD_WAITING);
						BaseFileInfo task = new BaseFileInfo(item);
						tasks.add(task);
					}
				}
				// Without a friendship, the dialog is shown and the break skips the clearing
				// below, so the selection and the panel stay in place.
				if (!user.isFollowed) {
					showAddFriendDialog(user);
					break;
				}
				else {
					activity.pushToDownloader(tasks);					
				}
			}
			else {
				// An empty selection only redraws the rows.
				adapter.resetItems();
			}
			// Runs after the tasks are queued, so the next selection starts empty.
			adapter.selectedItems.clear();
			hideControlPanel();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sets up the views before onActivityCreated starts the first load, which relies on the
		// list and adapter existing.
		final View view = inflater.inflate(R.layout.myfriends_books, null);
		AppLog.logVerbose("-======================================oncreateView....");
		ThemeManager.setBackgroundAppBg(view);
		pullRefreshListView = (PullRefreshListView)view.findViewById(R.id.pullrefresh_listview);
		controlPanel = (RelativeLayout)view.findViewById(R.id.relate_ctrl_panel);
		downloadTipText = (TextView)view.findViewById(R.id.download_tip_text);
		ThemeManager.setBackgroundBgColor(controlPanel);
		ThemeManager.setGrayText(downloadTipText);
		markButton = (ImageView)view.findViewById(R.id.mark);
		bulkDownloadButton = (ImageView)view.findViewById(R.id.btn_download_bulk);
		bulkDownloadButton.setOnClickListener(this);
		markButton.setOnClickListener(this);
		updateSelectedCount(0);
		view.findViewById(R.id.view_download_ctrl).setBackgroundColor(ThemeManager.primaryColor);
		adapter = new SyncListAdapter(activity, R.layout.sync_item);
		adapter.bindList(pullRefreshListView);
		// Pull-to-load stays off until updateList sees that fewer than total_count files are held.
		pullRefreshListView.setPullLoadEnable(false);
		pullRefreshListView.setSelector(ThemeManager.createPressDrawable());
		pullRefreshListView.setPullRefreshEnable(true);
		pullRefreshListView.setPullRefreshListViewListener(this);//表示允许下拉刷新与上拉刷新功能
		ThemeManager.applyDivider(pullRefreshListView, activity);
		emptyView = (RelativeLayout) view.findViewById(R.id.emptyView);
		emptyIcon = (ImageView) emptyView.findViewById(R.id.iv_empty_icon);
		emptyText = (TextView) emptyView.findViewById(R.id.tv_empty_text);
		activity.setThreeTopBarTitle("批量");
		// The loading dialog created here is the one FriendRequestTask receives.
		loadingDialog = new LoadingDialog(activity);
		return view;
	}

	@Override
	public void onDestroyView() {
		// dismissNow runs before the view is torn down, so the dialog is not left on screen.
		if (loadingDialog != null) loadingDialog.dismissNow();
		super.onDestroyView();
	}

	void showLoading() {
		// Recreated from getActivity() if the field is ever null.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());		
		}

		loadingDialog.show();
	}

	void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRefresh() {
		// The page counter starts over, but syncHolders is kept; parseHolders drops ids already
		// held, so a refresh only adds new ones.
		currentPage = 1;
		refreshFiles();
	}

	@Override
	public void onLoadMore() {
		// For example, with totalPages 3, loads run while currentPage is 2 or 3; at 4 pull-to-load
		// is turned off.
		if (totalPages >= currentPage) {//表示加载以前的书籍的处理逻辑
			loadMoreFiles();
		}else {
		pullRefreshListView.setPullLoadEnable(false);
		}
	}
	/**
	 * 解析文件列表，并恢复已有holder的下载状态
	 */
	ArrayList<SyncHolder> parseHolders(JSONArray arrayItem) {
		ArrayList<SyncHolder> files = new ArrayList<SyncHolder>();
		SyncHolder holder = null;
		// One buffer formats every size in the page; fillHolder empties it after each use.
		final StringBuffer buffer = new StringBuffer();
		int size = arrayItem.length();
		for (int i = 0; i < size; i++) {
			// Each element is expected to be a JSON object, since fillHolder reads fields from
			// obj.
			JSONObject obj = arrayItem.optJSONObject(i);
			holder = new SyncHolder();
			fillHolder(obj, holder, buffer);
			// A file already listed keeps its item, with that item's real download state; the
			// copy a refresh brings back is not added again.
			if (adapter.findHolderById(holder.getId()) == null) {
				files.add(holder);
			}
		}
		return files;
	}

	/**
	 * Missing fields fall back to defaults: empty strings, type "channel", id 0, create time 0 and
	 * source type 2.
	 */
	void fillHolder(JSONObject obj, final SyncHolder holder, StringBuffer sb) {
		holder.setFilename(obj.optString("name", ""));
		// A file is private unless "is_public" is true, and a missing flag counts as private.
		holder.setPrivate(!obj.optBoolean("is_public", false));
		holder.setDescription(obj.optString("description", ""));
		long fileSize = obj.optLong("size", 0);
		// A size of 0 or below leaves the size text unset. Otherwise the size is formatted into
		// the shared buffer, copied out, and the buffer is cleared for the next file.
		if (fileSize > 0) {
			FileUtils.appendSize(sb, fileSize);
			holder.setSizeText(sb.toString());
			sb.delete(0, sb.length());
		}
		holder.setType(obj.optString("type", "channel"));
		// The id is read with optInt, so it is parsed as an int.
		holder.setId(obj.optInt("id", 0));
		holder.setCreateTime(obj.optLong("create_time", 0));
		holder.setFileUrl(obj.optString("file_url", ""));
		// 判断是否有原始url，如果有，则应该使用原始url
		String originUrl = obj.optString("origin_url", "");
		holder.setMd5(obj.optString("md5", ""));
		holder.setUrl(TextUtils.isEmpty(originUrl) ? obj.optString("url", "") : originUrl);
		holder.setIconUrl(obj.optString("icon", ""));
		holder.setSourceType(obj.optInt("source_type", 2));
		// Runs last, so it sees the id already set.
		restoreState(holder);
	}
}
