/*
 * Shows a three-tab file list (tab and list type 0 for downloaded files, 1 for the cloud list, 2
 * for friend shares), or a friend's shelf in FriendsBooksFragment when the intent carries a user
 * under "avrec". Each tab's adapter reads its rows on demand from the shared SyncProvider by type
 * and position, so changing the provider's lists and calling notifyDataSetChanged is how every
 * list is redrawn. Downloads are passed as BaseFileInfo batches to the bound download service
 * through IEventsController. Progress and state changes come back through TaskListener, which
 * updates the cached SyncHolder and the visible row, moving view work onto the UI thread. Batch
 * selection runs through CloudAdapter's selected list and the shared control panel, which the bulk
 * buttons in onClick act on.
 */
package com.fenrora.adisk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.error.NoDataWrapper;
import com.fenrora.R;
import com.fenrora.adisk.bean.ADisk;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.TaskState;
import com.fenrora.api.core.AbsDownloader;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.BaseDialog.Builder;
import com.fenrora.api.core.BaseDialog.EditActionListener;
import com.fenrora.api.core.BaseFileInfo;
import com.fenrora.api.core.IEventsController;
import com.fenrora.api.core.IStateCallback;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.api.core.ShareDialog;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.api.network.BookOpener;
import com.fenrora.bookclub.core.BookFriendClubActivity;
import com.fenrora.core.ADiskService;
import com.fenrora.core.SyncProgressDialog;
import com.fenrora.core.WebActivity;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.data.HistoryManager;
import com.fenrora.library.RemoteWrapper;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.ResManager;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.ShareInfo;
import com.fenrora.synchro.SyncHolder;
import com.fenrora.synchro.SyncProvider;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.synchro.TaskResult;
import com.fenrora.synchro.WeChatShare;
import com.fenrora.util.BitmapUtils;
import com.fenrora.util.FileUtils;
import com.fenrora.util.ImageLoader2;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ADiskActivity extends AbsDownloader implements ViewPager.OnPageChangeListener, PullRefreshListView.PullRefreshListener {

	/**
	 * Sizes every per-tab array; TAB_COUNT - 2 (1) is the cloud tab and TAB_COUNT - 1 (2) the
	 * friend-share tab, indexes used directly by the empty-view helpers.
	 */
	private static final int TAB_COUNT = 3;

	/**
	 * Static, so every instance of the activity sees the same list views; filled in loadView,
	 * where index i is both the pager page and the holder type its adapter reads.
	 */
	private static final PullRefreshListView[] listViews = new PullRefreshListView[TAB_COUNT];
	static ViewPager pager;
	private final View[] tabLines = new View[TAB_COUNT];
	/**
	 * Static, indexed by tab and filled only in onCreate's own-disk branch before loadView,
	 * because loadView hands adapters[i] to listViews[i].
	 */
	public static final BaseSyncAdapter[] adapters = new BaseSyncAdapter[TAB_COUNT];
	SyncProvider syncManager;
	private SyncProgressDialog dumpDialog;
	private SyncProgressDialog deleteDialog;
	private LoadingDialog loadingDialog;
	/**
	 * Tab whose underline is shown; onPageSelected still sees the old value when it closes the
	 * control panel, because setTabLine updates it afterwards.
	 */
	private int currentTab;
	/** The entry user to start this activity. */
	User user;
	TextView titleOne;
	TextView titleTwo;
	TextView titleThree;
	NoDataWrapper[] emptyWrappers = new NoDataWrapper[TAB_COUNT];
	/** Icon last set on the second top bar; -1 before the first update. */
	private int secondBarIndex = -1;
	private final TextView[] titleViews = new TextView[TAB_COUNT];

	static final String TAG = "ADiskActivity";
	private static final long TIMEOUT_MS = 60000L;
	/**
	 * True for the own three-tab disk, false while a friend's fragment is shown; back handling,
	 * TaskListener and pushToDownloader pick their branch by it.
	 */
	public boolean ownDisk;
	public FriendsBooksFragment friendsFragment;

	/**
	 * Created by startSyncTask; showPendingRequest later fills it with the returned link and
	 * expiry, so startSyncTask must have run first.
	 */
	ShareInfo pendingRequest;
	/**
	 * Created lazily by getRequestDialog and dismissed when a share result arrives, in
	 * showPendingRequest or showShareFailure.
	 */
	Dialog requestDialog;
	WeChatShare sessionHelper;
	List<ResolveInfo> resolveInfos;
	/**
	 * Set by the mark button in onClick and cleared again by CloudAdapter.clearSelection.
	 */
	boolean bulkMode = false;

	public boolean serviceBound;
	/** True if this activity was opened without a user, i.e. as the own disk. */
	public boolean rootEntry;

	@Override
	protected Class<?> getServiceClass() {
		return ADiskService.class;
	}

	/**
	 * Removes the entries selected on tab 0 from the download service's task list, then rebuilds
	 * the local list from the service, so the service stays the source of that list. The service
	 * is updated before getTasks is read, so the rebuilt list already lacks the removed ids.
	 */
	private void deleteSelectedFiles() {
		Builder builder = new Builder(this);
		final BaseDialog dialog = builder.getDialog();
		builder.setWaitingMessage(getString(R.string.pleasewait));
		builder.setCancelable(false);
		dialog.show();

		// The selection of tab 0 is read as it stands; its size fixes the length of the id array
		// passed to updateTaskList.
		final List<SyncHolder> holders = adapters[0].selected;
		int count = holders.size();
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = holders.get(i).getId();
		}
		updateTaskList(true, ids);

		dialog.dismiss();

		syncManager.replaceHolders(getTasks(true));
		// The removed holders are handed to the provider after the rebuild, and tabs 0 and 1 both
		// redraw because a removed download can change how its entry shows on the cloud tab.
		syncManager.unmarkSynchronized(holders);
		adapters[0].notifyDataSetChanged();
		adapters[1].notifyDataSetChanged();

		// Closes the panel and, through refreshAdapter, clears tab 0's selection so the removed
		// holders no longer sit in selected.
		hideControlPanel(0, false);
	}

	/**
	 * Asks before deleting local files; the positive slot carries Cancel and only dismisses, the
	 * negative slot carries OK and runs deleteSelectedFiles.
	 */
	private void confirmDeleteLocal() {
		Builder builder = new Builder(this);
		builder.setTitle(R.string.synchro_action_delete_local_file).setMessage(R.string.synchro_action_delete_sure).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteSelectedFiles();
			}
		});
		builder.show();
	}

	/**
	 * Ends both the pull-refresh and load-more animations of one tab; static because listViews is
	 * static, so view holders can call it while binding.
	 */
	private static void stopFirstTabRefresh() {
		listViews[0].stopRefresh();
		listViews[0].stopLoadMore();
	}

	private static void stopSecondTabRefresh() {
		listViews[1].stopRefresh();
		listViews[1].stopLoadMore();
	}

	private static void stopThirdTabRefresh() {
		listViews[2].stopRefresh();
		listViews[2].stopLoadMore();
	}

	/**
	 * Runs loadUserInfo on a worker thread; any exception is reported from the main thread, with
	 * "" + message giving the text "null" for a null message, and the activity is then finished.
	 */
	class LoadUserTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... v) {
			try {
				loadUserInfo();
			} catch (final Exception ex) {
				getHandler().post(new Runnable() {
					public void run() {
						ToastHelper.show(ADiskActivity.this, "" + ex.getMessage());
						finish();
					}
				});
			}
			return null;
		}

	}

	/**
	 * Can be called from any thread; the work is posted to the UI thread, which closes the waiting
	 * dialog and opens the share dialog for pendingRequest.
	 */
	public void showPendingRequest(final String link, final long validTime) {
		runOnUiThread(new Runnable() {

			public void run() {
				if (null != requestDialog) {
					requestDialog.dismiss();
				}
				// validTime is divided by 60 with integer division to give whole minutes: 3600
				// gives 60, and 3599 gives 59.
				pendingRequest.setTitleAndLink(link, "有效时间: " + (validTime / 60) + "分钟");
				ShareDialog shareDialog = new ShareDialog(ADiskActivity.this, pendingRequest);
				shareDialog.show();
			}
		});
	}

	/**
	 * Receives the avatar when NetworkIconCache loads it after getBitmap has returned; it resizes
	 * it to an ADisk.IMAGE_SIZE square on the UI thread and puts it on the first top bar.
	 */
	class TopBarBitmapCallback implements BitmapTaskListener {

		@Override
		public void onBitmapLoaded(String url, final Bitmap bmp) {
			// we are not in main thread now..
			runOnUiThread(new Runnable() {

				public void run() {
					Bitmap tmp = bmp;
					// The bitmap is set only when it is non-null and IMAGE_SIZE is positive; in
					// every other case the bar keeps what loadAvatar put there.
					if (null != bmp && ADisk.IMAGE_SIZE > 0) {
						tmp = BitmapUtils.resizeBitmap(bmp, ADisk.IMAGE_SIZE, ADisk.IMAGE_SIZE);
						setSrcForFirstTopBarBmp(tmp);
					}
				}
			});
		}

		@Override
		public void onStatus(TaskStatus status) {
		}

		@Override
		public Context getContext() {
			return ADiskActivity.this;
		}

	}

	/**
	 * Fetches the profile JSON synchronously, so it belongs on a worker thread; a missing "avatar"
	 * key gives "". A JSONException propagates to LoadUserTask, which finishes the activity.
	 */
	private void loadUserInfo() throws JSONException {
		String urlApi = SynchroApi.profileUrl;
		String response = HttpUtils2.getText(urlApi);
		JSONObject inst = new JSONObject(response);
		// This local User shadows the field, so the activity's user field is left unchanged.
		User user = new User();
		user.avatar = inst.optString("avatar", "");
		loadAvatar(user);
	}

	/**
	 * Queues a batch: holders already downloading are skipped, and the rest are tagged with the
	 * adapter type, set to waiting and wrapped. The batch is pushed even when every holder was
	 * skipped.
	 */
	private void queueDownloads(int adapterType, List<SyncHolder> holders) {
		List<BaseFileInfo> wrappers = new ArrayList<BaseFileInfo>(holders.size());

		for (SyncHolder holder : holders) {
			if (!holder.isDownloading()) {
				holder.setType(adapterType);
				holder.setState(TaskState.STATE_DOWNLOAD_WAITING);
				BaseFileInfo wrapper = new BaseFileInfo(holder);
				wrappers.add(wrapper);
			}
		}
		pushToDownloader(wrappers);
	}

	/**
	 * Posted to the handler; getBitmap returns either a cached bitmap at once or null, and in the
	 * null case TopBarBitmapCallback may set the real avatar later.
	 */
	private void loadAvatar(final User user) {
		getHandler().post(new Runnable() {

			public void run() {
				Bitmap bmp = NetworkIconCache.getInstance().getBitmap(new TopBarBitmapCallback(), user.avatar);
				if (null != bmp && ADisk.IMAGE_SIZE > 0) {
					bmp = BitmapUtils.resizeBitmap(bmp, ADisk.IMAGE_SIZE, ADisk.IMAGE_SIZE);
				}

				// A null bitmap shows the default reply icon, so the bar is filled even before the
				// download finishes or when it fails.
				if (null == bmp) {
					setSrcForFirstTopBar(R.drawable.icon_user_reply_posts);
				} else {
					setSrcForFirstTopBarBmp(bmp);
				}
			}
		});
	}

	/**
	 * Sends the rename to the server on a worker thread. applyRename has already put the new name
	 * on the holder, so the request carries it; a non-empty response shows a toast on the main
	 * thread, and an exception is only printed.
	 */
	class RenameTask extends AsyncTask<SyncHolder, Void, String> {

		@Override
		protected String doInBackground(SyncHolder... holders) {
			try {
				String urlApi = SynchroApi.changeFileAttributesUrl;
				// The URL template's {user_id} placeholder is replaced with the current session's
				// user id; the same is done for the public toggle.
				urlApi = urlApi.replace("{user_id}", "" + SynchroApi.getUserId());
				final JSONObject inst = new JSONObject();
				inst.put("file_id", holders[0].getId());
				inst.put("name", holders[0].getFilename());
				final String response = HttpUtils2.postBytesLogged(urlApi, inst.toString().getBytes("UTF-8"));

				if (!"".equals(response)) {
					mHandler.post(new Runnable() {

						public void run() {
							ToastHelper.show(ADiskActivity.this, "重命名成功");
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}

	}

	/**
	 * Validates the dialog's first input: an empty name or one equal to currName shows the failure
	 * toast and leaves the dialog open. For example, current "a.txt" and input "a.txt" gives the
	 * toast; input "b.txt" closes the dialog and starts RenameTask.
	 */
	private void applyRename(final BaseDialog dialog, String currName, final SyncHolder holder) {
		final String newName = dialog.getInputOne();
		if ("".equals(newName) || currName.equals(newName)) {
			// skip.
			Toast.makeText(ADiskActivity.this, R.string.rename_faild, Toast.LENGTH_SHORT).show();
		} else {
			dialog.hideSoftInput();
			dialog.dismiss();
			holder.setFilename(newName);
			new RenameTask().execute(holder);
		}
	}

	/**
	 * The input is prefilled with FileUtils.getFileName(..., true), but the keyboard action and
	 * the OK button both compare the input with the holder's full filename through applyRename.
	 */
	private void showRenameDialog(final SyncHolder holder) {
		Builder builder = new Builder(this);
		final BaseDialog dialog = builder.getDialog();

		String filename = FileUtils.getFileName(holder.getFilename(), true);
		dialog.setEditActionListener(new EditActionListener() {

			public void onEditAction(TextView inputOne, TextView inputTwo) {
				applyRename(dialog, holder.getFilename(), holder);
			}
		});

		builder.setTitle(R.string.rename).setItem(1, filename).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				applyRename(dialog, holder.getFilename(), holder);
			}
		});

		dialog.show();
		dialog.showSoftInput();
	}

	/**
	 * Posts is_public with the holder's current value to the attributes endpoint; on a non-empty
	 * response, toggleHolderPublic flips the matching entry of the cloud list on the main thread.
	 */
	class PublicToggleTask extends AsyncTask<SyncHolder, Void, String> {

		@Override
		protected String doInBackground(final SyncHolder... holders) {
			try {
				String urlApi = SynchroApi.changeFileAttributesUrl;
				urlApi = urlApi.replace("{user_id}", "" + SynchroApi.getUserId());
				JSONObject inst = new JSONObject();
				inst.put("file_id", holders[0].getId());
				inst.put("is_public", holders[0].isPublic());
				final String response = HttpUtils2.postBytesLogged(urlApi, inst.toString().getBytes("UTF-8"));

				if (!"".equals(response)) {
					mHandler.post(new Runnable() {

						public void run() {
							toggleHolderPublic(holders[0]);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}

	}

	/**
	 * Searches the cloud list (type 1) linearly for the first entry with the same id and inverts
	 * its public flag. A null list or holder skips the search, but the redraw is still posted.
	 */
	protected void toggleHolderPublic(final SyncHolder holder) {
		List<SyncHolder> holders = syncManager.getHolderList(1);
		for (int i = 0; null != holders && null != holder && i < holders.size(); i++) {
			SyncHolder t = holders.get(i);
			if (t.getId() == holder.getId()) {
				t.setPublic(t.isPublic() ? false : true);
				break;
			}
		}

		mHandler.post(new Runnable() {

			public void run() {
				adapters[1].notifyDataSetChanged();
			}
		});
	}

	/**
	 * The account title is the entry title string, two spaces, then the username.
	 */
	private void setAccountTitle(String username) {
		setTitle(getString(R.string.account_anyview_entry_title) + "  " + username);
	}

	/**
	 * Enable/disable pull refresh on "云端" and "好友分享".
	 * 
	 * @param enable
	 */
	private void setPullEnabled(boolean enable) {
		listViews[1].setPullRefreshEnable(enable);
		listViews[2].setPullRefreshEnable(enable);
	}

	/**
	 * Request code 10 is the login started by requsetLogin. On RESULT_OK it shows the returned
	 * username, reloads the provider, refreshes or re-enables the cloud tab, resets the download
	 * service and enables pull refresh on tabs 1 and 2. Every request code except 0xc9, 10
	 * included, also reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10: // returned from LoginActivity
			if (Activity.RESULT_OK == resultCode) {
				String user = data.getStringExtra("username");
				setAccountTitle(user);
				syncManager.reloadAll();
				// With data already loaded the cloud list is just redrawn; with none, pull refresh
				// is enabled so the user can fetch it.
				if (adapters[1].getCount() > 0) {
					refreshSyncedList();
				} else {
					listViews[1].setPullRefreshEnable(true);
				}
				IEventsController service = getService();
				if (null != service) {
					try {
						service.reset();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				setPullEnabled(true);
			}
			break;
		}

		if (requestCode != 0xc9) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * In friend mode an active selection is closed first. A root entry then pops the fragment and
	 * restores own-disk mode; otherwise the activity finishes. On the own disk, canLeave spends
	 * the tap on closing an open control panel.
	 */
	@Override
	protected boolean onTopBackBarClick() {
		if (!ownDisk) {
			if (friendsFragment.adapter.selectionMode) {
				friendsFragment.hideControlPanel();
				return false;
			}
			if (rootEntry) {
				getSupportFragmentManager().popBackStack();
				enterOwnDisk();
				return false;
			}
			finish();
			return false;
		}
		if (canLeave()) {
			return super.onTopBackBarClick();
		}
		return false;
	}

	/**
	 * Back key: in friend mode an active selection is closed and the key dropped. A root entry
	 * switches back to own-disk mode before super handles the key. On the own disk, returning true
	 * consumes the key when canLeave had to close the control panel.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!ownDisk) {
				if (friendsFragment.adapter.selectionMode) {
					friendsFragment.hideControlPanel();
					return false;
				}
				if (rootEntry) {
					enterOwnDisk();
				}
				return super.onKeyDown(keyCode, event);
			}
			if (!canLeave()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSecondTopBarClick(View v) {
		switch (pager.getCurrentItem()) {
		default:
			break;
		}
	}

	/**
	 * In friend mode the third top-bar button toggles the fragment's control panel. On tabs 0 and
	 * 1 it toggles editing, showing the panel with a count of 0 or closing it. On tab 2 it opens
	 * the permission screen with extras "avrec" = 1 and a title.
	 */
	@Override
	protected void onTopThreeBarClick(View v) {
		if (!ownDisk) {
			if (friendsFragment.adapter.selectionMode) {
				friendsFragment.hideControlPanel();
			} else {
				friendsFragment.showControlPanel();
			}
			return;
		}

		int idx = pager.getCurrentItem();

		switch (idx) {
		case 0:
		case 1:
			// The cast holds for both tabs, since adapters[0] is a CloudAdapter and adapters[1] a
			// DownloadedAdapter, which extends it.
			final CloudAdapter adapter = (CloudAdapter) adapters[idx];
			adapter.editing = !adapter.editing;
			if (adapter.editing) {
				adapter.showCheckboxes();
				showControlPanel(0);
			} else {
				adapter.hideCheckboxes();
				hideControlPanel(idx, true);
			}
			break;
		case 2:
			Intent intent = new Intent(this, UserPermissionActivity.class);
			intent.putExtra("avrec", 1);
			intent.putExtra("activity_title", "A盘权限管理");
			startActivity(intent);
			break;
		default:
			super.onTopThreeBarClick(v);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the own-disk mode has tab views, since loadView runs only in that branch of
		// onCreate, so theming is skipped for the friend fragment.
		if (ownDisk) {
			setViewColor();
		}
	};

	/**
	 * Reapplies theme colors to the tab underlines, the label texts (the current tab's label gets
	 * the accent), the control panel, the top line and the third label's background.
	 */
	@Override
	public void setViewColor() {
		for (int i = 0; i < tabLines.length; i++) {
			ThemeManager.setBackgroundPrimary(tabLines[i]);
		}
		updateTabIcons(pager.getCurrentItem());
		ThemeManager.setBackgroundPrimary(findViewById(R.id.view_download_ctrl));

		ThemeManager.setLineBackground(findViewById(R.id.top_line));

		ThemeManager.setBackgroundBg(findViewById(R.id.title_bar_three_label));
	}

	/**
	 * Implementation of OnPageChangeListener. Called on page switch.
	 */
	@Override
	public void onPageSelected(int idx) {
		switch (idx) {
		case 0:
			setThreeTopBarTitle("批量");
			break;
		case 1:
			setThreeTopBarTitle("批量");
			if (adapters[1].getCount() == 0) {
				onRefresh();
			}
			break;
		case 2:
			if (SynchroApi.hasSession()) {
				setThreeTopBarTitle("A盘权限");
				updateSecondTopBar(0);
				if (adapters[2].getCount() == 0) {
					// trigger update if no file friend-shared has been fetched.
					if (syncManager.requestRecommendations()) {
					}
				}
			} else {
				setThreeTopBarTitle("");
				stopThirdTabRefresh();
			}
			break;
		}

		// currentTab still holds the previous tab here; setTabLine updates it on the next line, so
		// the selection that is cleared is the one being left.
		hideControlPanel(currentTab, true);
		setTabLine(idx);
		updateTabIcons(idx);
		return;
	}

	/**
	 * Type matches tab index; values outside 0..2 are ignored.
	 */
	private static void stopTabRefresh(int type) {
		switch (type) {
		case 0:
			stopFirstTabRefresh();
			break;
		case 1:
			stopSecondTabRefresh();
			break;
		case 2:
			stopThirdTabRefresh();
			break;
		}
	}

	/**
	 * Caches the last icon type so repeated page changes do not reset the same drawable; the
	 * initial -1 makes the first call always set it.
	 */
	private void updateSecondTopBar(int type) {
		if (secondBarIndex != type) {
			setSrcForSecondTopBar(type);
			secondBarIndex = type;
		}
	}

	/**
	 * The label at idx gets the accent color and all others the dark color; an idx outside 0..2
	 * leaves every label dark.
	 */
	private void updateTabIcons(int idx) {
		for (int i = 0; i < titleViews.length; i++) {
			if (idx == i) {
				ThemeManager.setAccentText(titleViews[i]);
			} else {
				ThemeManager.setDarkText(titleViews[i]);
			}
		}
	}

	/** Disables pull refresh on the given tab when its request failed. */
	public void onRequestStatus(final int tab, TaskStatus status) {
		switch (status) {
		case FAILURE:
		case CODE_404:
		case TIMEOUT:
		case CODE_503:
		case INVALID_HTTP_URL:
		case NETWORK_UNAVAILABLE:
			// Only the listed failure statuses reach here, and the list view is changed on the UI
			// thread, so a request can report from any thread.
			runOnUiThread(new Runnable() {

				public void run() {
					listViews[tab].setPullRefreshEnable(false);
				}
			});
			break;
		default:
			break;
		}
	}

	/** The downloaded list (true) or the cloud list (false). */
	public ArrayList<SyncHolder> getSyncList(boolean downloaded) {
		return syncManager.getHolderList(downloaded ? 0 : 1);
	}

	/** Updates the empty views and paging of a tab after its list changed. */
	public void onListUpdated(int type, boolean success, int count, int page, long time) {
		adapters[type].notifyDataSetChanged();
		if (type == 1) {
			if (count == 0) {
				showEmptyState(true);
			} else {
				hideCloudEmpty();
			}
		} else if (type == 2) {
			if (count == 0) {
				showFriendEmpty();
			} else {
				hideFriendEmpty();
			}
		}
		if (type == 1 || type == 2) {
			stopTabRefresh(type);
			if (SynchroApi.hasSession()) {
				setPullEnabled(true);
			}
			// Load-more on the cloud tab stays on only while the server total exceeds the loaded
			// cloud entries: total 45 with 20 loaded enables it, and 45 of 45 disables it. For
			// type 2 this check changes nothing.
			if (syncManager.getTotalCount() > syncManager.getHolderList(1).size()) {
				if (type == 1) {
					listViews[1].setPullLoadEnable(true);
				}
			} else if (type == 1) {
				listViews[1].setPullLoadEnable(false);
			}
		}
	}

	/**
	 * Needs network, then a session; without network it shows a toast and returns, and without a
	 * session it starts login and returns. It then records the share details, asks the provider to
	 * share the given id and shows the waiting dialog until showPendingRequest or showShareFailure
	 * closes it.
	 */
	void startSyncTask(int borrowCount, boolean isEmail, String mail,
			String reason) {
		boolean isAva = NetworkUtil.isNetworkAvailable(this
				.getApplicationContext());
		if (!isAva) {
			Toast.makeText(this.getApplicationContext(),
					R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!SynchroApi.hasSession()) {
			requsetLogin();
			return;
		}
		pendingRequest = new ShareInfo(isEmail, mail, reason);
		syncManager.shareFile(borrowCount);
		getRequestDialog().show();
	}

	/**
	 * Once bound, the service's task list (getWrappers(true)) replaces the provider's holders on
	 * the UI thread; a RemoteException is only printed.
	 */
	@Override
	protected void onServiceReady(final IEventsController service) {
		super.onServiceReady(service);
		serviceBound = true;
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					syncManager.replaceHolders(service.getWrappers(true));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Confirms cancelling a download. OK removes the task flag in the service and the holder from
	 * the provider, with the ownDisk flag passed along, then redraws the cloud tab or the friend
	 * list, whichever is showing.
	 */
	public void cancelDownload(final SyncHolder holder) {
		Builder builder = new Builder(this);
		builder.setTitle("取消下载").setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppLog.logVerbose("要删除的任务的id是：" + holder.getId());
				updateTaskFlag(false, holder.getId(), true);
				syncManager.removeHolder(holder.getId(), ownDisk);
				if (ownDisk) {
					adapters[1].notifyDataSetChanged();
				} else {
					friendsFragment.adapter.notifyDataSetChanged();
				}
			}
		});
		BaseDialog dialog = builder.getDialog();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * resolveInfos is kept in a field so that a chosen label's index maps back to the same
	 * ResolveInfo; no matching activity gives an empty array.
	 */
	String[] getShareLabels(Intent intent) {
		PackageManager pm = getPackageManager();
		resolveInfos = pm.queryIntentActivities(intent, 0);
		int count = resolveInfos.size();
		String[] labels = new String[count];
		Log.v("ADiskActivity", "share items count: " + count);
		for (int i = 0; i < count; i++) {
			labels[i] = resolveInfos.get(i).loadLabel(pm).toString();
		}
		return labels;
	}

	/**
	 * Callback stub the download service calls through IStateCallback. View changes on the own
	 * disk are posted with runOnUiThread, while the provider cache is updated in step with each
	 * event.
	 */
	class TaskListener extends IStateCallback.Stub {

		@Override
		public void onUpdated(final RemoteWrapper wrapper) {
			// On the own disk only type 1 (cloud tab) entries report progress: the cached holder
			// gets the new percent, and the visible row is updated only if one is bound to that
			// id.
			if (ownDisk) {
				final int type = wrapper.getType();
				if (type == 1) {
					AppLog.logWarn("ADiskActivity", "progress: " + wrapper.getPercentString());

					final int progress = wrapper.getProgress();
					runOnUiThread(new Runnable() {

						public void run() {
							// sync the cached instance.
							syncManager.updateHolderInList(type, wrapper.getId(), progress);
							DownloadedAdapter adapter = (DownloadedAdapter) adapters[type];
							ItemViewHolder holder = adapter.findByHolderId(wrapper.getId());
							if (null != holder) {
								holder.setProgress(progress);
							}
						}
					});
				}
			} else {
				// In friend mode the cached holder and the fragment row are updated directly,
				// without posting to the UI thread.
				int progress = wrapper.getProgress();
				// sync the cached instance.
				syncManager.updateHolderInActivity(wrapper.getId(), progress);

				FriendsBooksFragment.SyncItemHolder holder = friendsFragment.adapter.findItemByHolderId(wrapper.getId());
				if (null != holder) {
					holder.setProgress(progress);
				}
			}

		}

		@Override
		public void onError(final RemoteWrapper wrapper) {
			switch (wrapper.getState()) {
			case TaskState.STATE_DOWNLOAD_FAIL:
				// A failed download on the cloud tab resets the cached progress to 0; the row
				// lookup happens on the calling thread, and the bar, tags and redraw are posted
				// together.
				int type = wrapper.getType();
				if (type == 1) {
					syncManager.updateHolderInList(type, wrapper.getId(), 0);

					final DownloadedAdapter adapter = (DownloadedAdapter) adapters[type];
					final ItemViewHolder holder = adapter.findByHolderId(wrapper.getId());

					if (null != holder) {
						runOnUiThread(new Runnable() {

							public void run() {
								holder.setProgress(0);
								holder.finishDownload(false);
								holder.hideDownloadControls();
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
				break;
			case TaskState.STATE_DOWNLOAD_COMPLETED:
				// In friend mode a completed download updates the fragment's cache, then on the UI
				// thread tags the row and marks the fragment's holders against the service's
				// current tasks.
				if (!ownDisk) {
					syncManager.applyRemoteWrapperToCache(wrapper);
					runOnUiThread(new Runnable() {

						public void run() {
							FriendsBooksFragment.SyncItemHolder holder = friendsFragment.adapter.findItemByHolderId(wrapper.getId());
							if (null != holder) {
								holder.resetProgress(true);
								holder.showDownloadedTag();
							}
							syncManager.markSynchronized(getTasks(true), friendsFragment.syncHolders);
							friendsFragment.adapter.notifyDataSetChanged();
						}
					});
					break;
				}
				AppLog.logWarn("ADiskActivity", "file path: " + wrapper.getFilepath());

				// On the own disk the completed wrapper updates the provider first, so the row
				// then shows the downloaded tag and tab 0 is rebuilt from the service's tasks to
				// include the new file.
				syncManager.applyRemoteWrapper(wrapper);
				runOnUiThread(new Runnable() {

					public void run() {
						int type = wrapper.getType();
						if (type == 1) {
							DownloadedAdapter adapter = (DownloadedAdapter) adapters[type];
							ItemViewHolder holder = adapter.findByHolderId(wrapper.getId());
							if (null != holder) {
								holder.finishDownload(true);
								holder.showDownloadedTag();
							}
							adapter.notifyDataSetChanged();
						}
						syncManager.replaceHolders(getTasks(true));
						adapters[0].notifyDataSetChanged();
					}
				});
				break;
			// Loaded cache means the service's task list is ready, so tab 0 is rebuilt from it.
			case TaskState.STATE_DOWNLOAD_LOADED_CACHE:
				runOnUiThread(new Runnable() {

					public void run() {
						AppLog.logVerbose("ADiskActivity", "TaskState.STATE_DOWNLOAD_LOADED_CACHE");
						syncManager.replaceHolders(getTasks(true));
						adapters[0].notifyDataSetChanged();
					}
				});
				break;
			// At download start the matching row's holder is set to downloading and the label is
			// shown, in the fragment or, on the own disk, on the cloud tab only.
			case TaskState.STATE_DOWNLOAD_BEGIN:
				if (!ownDisk) {
					runOnUiThread(new Runnable() {

						public void run() {
							FriendsBooksFragment.SyncItemHolder holder = friendsFragment.adapter.findItemByHolderId(wrapper.getId());
							if (null != holder && null != holder.holder) {
								holder.holder.setState(TaskState.STATE_DOWNLOAD_DOWNLOADING);
								holder.showDownloadingTag();
							}
						}
					});
					break;
				}
				runOnUiThread(new Runnable() {

					public void run() {
						int type = wrapper.getType();
						if (type == 1) {
							DownloadedAdapter adapter = (DownloadedAdapter) adapters[type];
							ItemViewHolder holder = adapter.findByHolderId(wrapper.getId());
							if (null != holder && null != holder.holder) {
								holder.holder.setState(TaskState.STATE_DOWNLOAD_DOWNLOADING);
								holder.showDownloadingLabel();
							}
						}
					}
				});
				break;
			default:
				break;
			}

		}

		@Override
		public void onStarted() {
			runOnUiThread(new Runnable() {

				public void run() {
					requsetLogin();
				}
			});
		}

		@Override
		public void onFinished() {
		}

	}

	@Override
	protected IStateCallback createListener() {
		return new TaskListener();
	}

	/** Hides the empty view of the cloud list. */
	public void hideCloudEmpty() {
		emptyWrappers[TAB_COUNT - 2].relative.setVisibility(View.GONE);
	}

	/**
	 * True shows the "no files" variant with the document icon and no button; false shows the
	 * login variant, whose visible button starts requsetLogin. Either way the wrapper becomes the
	 * cloud list's empty view, so it shows whenever the adapter has no rows.
	 */
	public void showEmptyState(boolean no_of_fileOrnot) {
		ImageView iv_empty_icon = (ImageView) emptyWrappers[TAB_COUNT - 2].relative.findViewById(R.id.iv_empty_icon);
		if (no_of_fileOrnot) {
			iv_empty_icon.setImageResource(R.drawable.empty_doc);
		} else {
			iv_empty_icon.setImageResource(R.drawable.empty_login);
		}
		ThemeManager.applyImageFilter(iv_empty_icon);
		TextView tv_empty_text = (TextView) emptyWrappers[TAB_COUNT - 2].relative.findViewById(R.id.tv_empty_text);
		TextView tv_empty_text1 = (TextView) emptyWrappers[TAB_COUNT - 2].relative.findViewById(R.id.tv_empty_text1);
		TextView tv_button1 = (TextView) emptyWrappers[TAB_COUNT - 2].relative.findViewById(R.id.tv_button1);
		tv_button1.setText("去登录");
		tv_button1.setBackgroundColor(ThemeManager.primaryColor);
		if (no_of_fileOrnot) {
			tv_empty_text.setText("空空如也的云端");
			tv_empty_text1.setText("登录disk.example上传书籍");
			if (tv_button1.getVisibility() != View.GONE) {
				tv_button1.setVisibility(View.GONE);
			}
		} else {
			if (tv_button1.getVisibility() != View.VISIBLE) {
				tv_button1.setVisibility(View.VISIBLE);
			}
			tv_empty_text.setText("您还未登录");
			if (tv_button1.getVisibility() != View.VISIBLE) {
				tv_button1.setVisibility(View.VISIBLE);
			}

			tv_button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ADiskActivity.this.requsetLogin();
				}
			});
		}

		listViews[TAB_COUNT - 2].setEmptyView(emptyWrappers[TAB_COUNT - 2].relative);

	}

	/**
	 * Fills tab 2's empty view with the user icon and a visible button that opens
	 * BookFriendClubActivity, then registers it as that list's empty view.
	 */
	public void showFriendEmpty() {
		ImageView iv_empty_icon = (ImageView) emptyWrappers[TAB_COUNT - 1].relative.findViewById(R.id.iv_empty_icon);
		iv_empty_icon.setImageResource(R.drawable.empty_user);
		ThemeManager.applyImageFilter(iv_empty_icon);
		TextView tv_empty_text = (TextView) emptyWrappers[TAB_COUNT - 1].relative.findViewById(R.id.tv_empty_text);
		tv_empty_text.setText("我的小伙伴在哪里");
		TextView tv_empty_text1 = (TextView) emptyWrappers[TAB_COUNT - 1].relative.findViewById(R.id.tv_empty_text1);
		tv_empty_text1.setText("去   \"书友吧\" 寻找志同道合的小伙伴");

		TextView tv_button2 = (TextView) emptyWrappers[TAB_COUNT - 1].relative.findViewById(R.id.tv_button2);
		tv_button2.setText("书友吧");
		if (tv_button2.getVisibility() != View.VISIBLE) {
			tv_button2.setVisibility(View.VISIBLE);
		}

		tv_button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ADiskActivity.this, BookFriendClubActivity.class);
				startActivity(intent);
			}
		});
		listViews[TAB_COUNT - 1].setEmptyView(emptyWrappers[TAB_COUNT - 1].relative);
	}

	public void hideFriendEmpty() {
		emptyWrappers[TAB_COUNT - 1].relative.setVisibility(View.GONE);
	}

	/**
	 * Fills tab 0's empty view with the document icon and hint texts, then registers it as that
	 * list's empty view.
	 */
	public void showDownloadedEmpty() {
		ImageView iv_empty_icon = (ImageView) emptyWrappers[0].relative.findViewById(R.id.iv_empty_icon);
		ThemeManager.applyImageFilter(iv_empty_icon);
		iv_empty_icon.setImageResource(R.drawable.empty_doc);
		TextView tv_empty_text = (TextView) emptyWrappers[0].relative.findViewById(R.id.tv_empty_text);
		tv_empty_text.setText("还没有下载的书籍");
		TextView tv_empty_text1 = (TextView) emptyWrappers[0].relative.findViewById(R.id.tv_empty_text1);
		tv_empty_text1.setText("到  \"云端\" 或者  \"好友分享\" 那里看看");
		listViews[0].setEmptyView(emptyWrappers[0].relative);
	}

	public void hideDownloadedEmpty() {
		emptyWrappers[0].relative.setVisibility(View.GONE);
	}

	public SyncProvider getSyncManager() {
		return syncManager;
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	/**
	 * Side effect: calls hideControlPanel, so if a panel was visible it is closed and false is
	 * returned, and the back press is spent closing it. With no pager (friend mode) it returns
	 * false.
	 */
	private boolean canLeave() {
		return pager == null ? false : (!hideControlPanel(pager.getCurrentItem(), true));
	}

	/**
	 * Hide the control panel of batch modes and clear the selection of the tab.
	 * 
	 * @param idx
	 * @param clear
	 * @return True if the panel was visible.
	 */
	boolean hideControlPanel(int idx, boolean clear) {
		if ((idx == 0) | (idx == TAB_COUNT - 2)) {
			CloudAdapter adapter = (CloudAdapter) adapters[idx];
			adapter.hideCheckboxes();
		}
		boolean result = false;
		View panel = findViewById(R.id.relate_ctrl_panel);
		if (panel.getVisibility() != View.GONE) {
			result = true;
			panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.top_out));
			panel.setVisibility(View.GONE);
		}

		refreshAdapter(idx);
		return result;
	}

	/**
	 * Only CloudAdapter tabs (0 and 1) keep a selection; the SharedAdapter on tab 2 is skipped.
	 */
	private void refreshAdapter(int index) {
		if (adapters[index] instanceof CloudAdapter) {
			CloudAdapter adapter = (CloudAdapter) adapters[index];
			adapter.clearSelection();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The panel is animated in only when it is not already visible, and the download button is
	 * shown or hidden by the current tab at that moment. The tip text is updated on every call, so
	 * later selection changes only refresh the count.
	 */
	void showControlPanel(int selectCount) {
		View panel = findViewById(R.id.relate_ctrl_panel);
		if (panel.getVisibility() != View.VISIBLE) {
			panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.top_in));
			panel.setVisibility(View.VISIBLE);

			View view = findViewById(R.id.btn_download_bulk);
			if (pager.getCurrentItem() == 0) {
				// 已下载列表隐藏下载按钮
				if (view.getVisibility() != View.GONE) {
					view.setVisibility(View.GONE);
				}
			} else {
				if (view.getVisibility() != View.VISIBLE) {
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		setDownloadTip(selectCount);
	}

	/**
	 * The tip is the prefix resource, the count, then the suffix resource; 3 selected gives prefix
	 * + "3" + suffix.
	 */
	void setDownloadTip(int selectCount) {
		TextView tip = (TextView) findViewById(R.id.download_tip_text);
		tip.setText(getString(R.string.sync_download_hint_fore) + selectCount + getString(R.string.sync_download_hint_back));
	}

	/**
	 * Without a session nothing changes and ownDisk stays false, so back handling keeps treating
	 * the screen as a friend's shelf.
	 */
	private void enterOwnDisk() {
		if (SynchroApi.hasSession()) {
			setAccountTitle(SynchroApi.getAccount());
			setThreeTopBarTitle("A盘权限管理");
			ownDisk = true;
		}
	}

	public void showShareFailure() {
		runOnUiThread(new Runnable() {

			public void run() {
				if (null != requestDialog) {
					requestDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), "share fail...", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Row view holder shared by all three adapters; its views are filled in each adapter's getView
	 * and its holder is replaced on every bind, as the list reuses row views. getHolderId returns
	 * 0 for an unbound row, so id lookups skip unbound rows unless an id is 0.
	 */
	abstract class ItemViewHolder {
		SyncHolder holder;
		ImageView icon;
		ImageView downloadedTag;
		ImageView checkBox;
		ProgressBar progressBar;
		TextView title;
		TextView intro;
		TextView downloadingTag;
		TextView waitTag;
		ADiskActivity owner;
		int slot;

		ItemViewHolder(ADiskActivity parent) {
			owner = parent;
		}

		long getHolderId() {
			return null == holder ? 0L : holder.getId();
		}

		/**
		 * Called to show the download process.
		 * 
		 * @param percent
		 */
		void setProgress(final int percent) {
			// Posted to the UI thread so the service callbacks can call it; the percent is also
			// copied into the bound SyncHolder, so a later rebind of this row shows the same
			// value.
			owner.runOnUiThread(new Runnable() {

				public void run() {
					if (progressBar.getVisibility() != View.VISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(percent);

					// Keeps the holder's own progress in sync.
					if (null != holder) {
						holder.setProgress(percent);
					}
				}
			});
		}

		/**
		 * Always hides the bar; with false the holder also goes back to progress 0 and the no-task
		 * state, so a later click queues the download again instead of offering to cancel it.
		 */
		void finishDownload(boolean showDownload) {
			if (null != progressBar && progressBar.getVisibility() != View.GONE) {
				progressBar.setVisibility(View.GONE);
			}
			if (!showDownload && null != holder) {
				holder.setProgress(0);
				holder.setState(TaskState.STATE_DOWNLOAD_NO_TASK);
			}
		}

		/**
		 * The title is set here for every subclass before bindHolder adds its own fields.
		 */
		void bind(SyncHolder fi, int position) {
			this.holder = fi;
			title.setText(FileUtils.getFileName(fi.getFilename(), false));

			bindHolder(fi);
		}

		abstract void bindHolder(SyncHolder wrapper);

		/**
		 * Two rows count as equal when their title and intro texts match, which is what
		 * holders.contains relies on in the adapters' getView.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ItemViewHolder) {
				ItemViewHolder holder = (ItemViewHolder) o;
				return holder.title.getText().toString().equals(title.getText().toString()) && holder.intro.getText().toString().equals(intro.getText().toString());
			}
			return super.equals(o);
		}

		protected void setChecked(boolean selected) {
			if (selected) {
				checkBox.setImageResource(R.drawable.icon_checkbox_press);
			} else {
				checkBox.setImageResource(R.drawable.icon_checkbox_normal);
			}
		}

		/**
		 * The waiting, downloading and downloaded markers are treated as exclusive: each show
		 * method turns one on and hides the others it touches.
		 */
		protected void showDownloadingLabel() {
			if (waitTag.getVisibility() != View.GONE) {
				waitTag.setVisibility(View.GONE);
			}
			downloadingTag.setVisibility(View.VISIBLE);
			if (downloadedTag.getVisibility() != View.GONE) {
				downloadedTag.setVisibility(View.GONE);
			}
		}

		protected void showDownloadedTag() {
			downloadedTag.setVisibility(View.VISIBLE);
			downloadingTag.setVisibility(View.GONE);
			if (waitTag.getVisibility() != View.GONE) {
				waitTag.setVisibility(View.GONE);
			}
		}

		protected void hideDownloadControls() {
			downloadedTag.setVisibility(View.GONE);
			if (waitTag.getVisibility() != View.GONE) {
				waitTag.setVisibility(View.GONE);
			}
		}

		protected void showWaitTag() {
			waitTag.setVisibility(View.VISIBLE);
			downloadingTag.setVisibility(View.GONE);
			downloadedTag.setVisibility(View.GONE);
		}

		protected void hideWaitTag() {
			if (waitTag.getVisibility() != View.GONE) {
				waitTag.setVisibility(View.GONE);
			}
		}

		protected void hideAllTags() {
			downloadedTag.setVisibility(View.GONE);
			downloadingTag.setVisibility(View.GONE);
		}

	}

	/**
	 * Row for the CloudAdapter lists; it copies the adapter's type at construction and adds the
	 * position it was last bound to.
	 */
	class TaskItemHolder extends ItemViewHolder {
		int position;
		CloudAdapter adapter;
		int adapterType;

		TaskItemHolder(ADiskActivity parent, CloudAdapter adapter) {
			super(parent);
			this.adapter = adapter;
			adapterType = adapter.type;
		}

		void updateControls() {
		}

		@Override
		void bindHolder(SyncHolder fi) {
			title.setText(FileUtils.getFileName(fi.getFilename(), false));

			icon.setImageBitmap(ResManager.getFileIcon(owner, fi.getFilename()));

			// getModifiedTime is in seconds and is multiplied by 1000 for Calendar; 1,500 seconds
			// become 1,500,000 ms.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(fi.getModifiedTime() * 1000L);
			String date = FileUtils.dateFormat.format(calendar.getTime());

			String text = fi.getAuthor() + "    " + date;
			if (!fi.isPublic() && adapterType == 1) {
				text = text + " [公开]";
			}
			intro.setText(text);

			if (fi.isChecked()) {
				setChecked(true);
			} else {
				setChecked(false);
			}
			// While editing the checkbox is shown; otherwise updateControls draws the download
			// state, which is empty here and filled in by DownloadingItemHolder.
			if (adapter.editing) {
				if (checkBox.getVisibility() != View.VISIBLE) {
					checkBox.setVisibility(View.VISIBLE);
				}
			} else {
				updateControls();
			}
		}

		/**
		 * Each bind also ends the pull animations on tabs 0 and 1, so a running refresh stops once
		 * rows are drawn.
		 */
		@Override
		void bind(SyncHolder fi, int position) {
			this.position = position;
			super.bind(fi, position);
			stopSecondTabRefresh();
			stopFirstTabRefresh();
		}

	}

	class DownloadingItemHolder extends TaskItemHolder {
		DownloadingItemHolder(ADiskActivity parent, CloudAdapter adapter) {
			super(parent, adapter);
		}

		/**
		 * Outside editing it draws one of three states: a downloaded file hides the bar and shows
		 * its tag, a running download shows the bar at the holder's stored progress, and anything
		 * else hides the bar and shows the wait tag only in the waiting state.
		 */
		@Override
		void updateControls() {
			if (adapter.editing) {
				// editing.
			} else {
				if (holder.isDownloaded()) {
					if (progressBar.getVisibility() != View.GONE) {
						progressBar.setVisibility(View.GONE);
					}
					showDownloadedTag();
				} else {
					hideAllTags();
					if (holder.isDownloading()) {
						if (progressBar.getVisibility() != View.VISIBLE) {
							progressBar.setVisibility(View.VISIBLE);
						}
						progressBar.setProgress(holder.getProgress());
					} else {
						if (holder.getState() == TaskState.STATE_DOWNLOAD_WAITING) {
							showWaitTag();
						} else {
							hideWaitTag();
						}
						if (progressBar.getVisibility() != View.GONE) {
							progressBar.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * Row used by SharedAdapter: filename, intro text and a cover loaded by ImageLoader2 into the
	 * icon.
	 */
	class DownloadedItemHolder extends ItemViewHolder {

		DownloadedItemHolder(ADiskActivity parent) {
			super(parent);
		}

		@Override
		void bindHolder(SyncHolder fi) {
			title.setText(fi.getFilename());
			intro.setText(fi.getIntro());
			ImageLoader2.loadImage(fi.getCoverUrl(), icon, owner);
		}

	}

	/**
	 * Base of the tab adapters: the row count is the provider's list size for this type, getItem
	 * and getItemId both return the position, and rows fetch their SyncHolder from the provider by
	 * position.
	 */
	public abstract class BaseSyncAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		/** Same as the type attribute of SyncHolder. */
		final int type;
		ADiskActivity activity;
		final ArrayList<SyncHolder> selected = new ArrayList<SyncHolder>();

		BaseSyncAdapter(ADiskActivity owner, int type) {
			this.type = type;
			activity = owner;
		}

		/**
		 * Each selected holder is unchecked before the list is cleared, so the holders' own flags
		 * match the now empty selection.
		 */
		void clearSelection() {
			for (SyncHolder fi : selected) {
				fi.setChecked(false);
			}
			selected.clear();
		}

		/**
		 * If the reading history has a record with the same md5 and a book name, the recorded full
		 * path is opened instead of the holder's path. isOriginFile is true when the holder has no
		 * origin URL.
		 */
		void openFile(final int position, final SyncHolder fi) {
			File f = new File(fi.getFilepath());
			boolean isOriginFile = TextUtils.isEmpty(fi.getOriginUrl());
			AppLog.logVerbose("==========================>md5" + fi);
			ReaderHistoryBean record = HistoryManager.getRecordByMd5(activity, fi.getMd5());
			if (null != record && !TextUtils.isEmpty(record.getBookName())) {
				BookOpener.openFileWithName(activity, new File(record.getFullpath()), FileUtils.getFileName(fi.getFilename(), false), isOriginFile);
			} else {
				BookOpener.openFileWithName(activity, f, FileUtils.getFileName(fi.getFilename(), false), isOriginFile);
			}
			// For adapters other than type 0, a file that does not exist after the open attempt
			// marks the holder as not locally available.
			if (type != 0 && !f.exists()) {
				// the local file has been deleted
				fi.setLocalAvailable(false);
			}
		}

		/**
		 * Opens the origin URL in WebActivity with the filename as the page title; with an empty
		 * URL nothing happens.
		 */
		void openWebPage(final SyncHolder holder) {
			AppLog.logWarn(TAG, "OriginUrl: " + holder.getOriginUrl());
			if (!TextUtils.isEmpty(holder.getOriginUrl())) {
				Intent intent = new Intent(activity, WebActivity.class);
				intent.putExtra("web_url", holder.getOriginUrl());
				intent.putExtra("web_title", holder.getFilename());
				activity.startActivity(intent);
			}
		}

		@Override
		public int getCount() {
			return activity.syncManager.getListSize(type);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return false;
		}

	}

	/**
	 * Adapter for list type 1, the cloud tab: its rows are DownloadingItemHolder, so they show
	 * download state, and a long press opens an action menu instead of toggling selection.
	 */
	class DownloadedAdapter extends CloudAdapter {
		DownloadedAdapter(ADiskActivity form) {
			super(form, 1);
		}

		DownloadedAdapter(ADiskActivity form, int type) {
			super(form, type);
		}

		boolean containsViewType(int slot, int position) {
			boolean contain = false;
			int size = holders.size();
			for (int i = 0; i < getCount(); i++) {
				if (position < size) {
					if (holders.get(position).slot == slot) {
						contain = true;
						break;
					}
				}
			}
			return contain;
		}

		/**
		 * Returns the first tracked row bound to this id, or null when no tracked row shows that
		 * item, in which case callers update only the cached holder.
		 */
		ItemViewHolder findByHolderId(long holderId) {
			for (ItemViewHolder ih : holders) {
				if (ih.getHolderId() == holderId) {
					return ih;
				}
			}
			return null;
		}

		void addHolder(SyncHolder fi, ItemViewHolder holder) {
			holders.add(holder);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SyncHolder fi = activity.syncManager.getHolderAt(type, position);
			ItemViewHolder holder = null;
			if (convertView == null) {
				holder = new DownloadingItemHolder(activity, this);
				convertView = activity.getLayoutInflater().inflate(R.layout.sync_item, null);

				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.downloadedTag = (ImageView) convertView.findViewById(R.id.iv_downloaded_tag);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);

				holder.intro = (TextView) convertView.findViewById(R.id.tv_intro);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_cb_check);

				holder.downloadingTag = (TextView) convertView.findViewById(R.id.tv_downloading_tag);
				holder.waitTag = (TextView) convertView.findViewById(R.id.tv_download_wait_tag);
				AppLog.logVerbose("===============================添加进入了holder list");
				ThemeManager.setGrayText(holder.title);
				ThemeManager.setDarkText(holder.intro);

				ThemeManager.applyImageFilter(holder.icon);

				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			if (!holders.contains(holder)) {
				holders.add(holder);
			}

			if (!containsViewType(holder.slot, position)) {
				holders.add(holder);
			}
			holder.bind(fi, position);
			ThemeManager.applyItemBackground(activity, convertView);
			return convertView;
		}

		/**
		 * Builds a menu of 5 entries when the holder has no origin URL and 6 when it has one.
		 * Without a URL: open or download, delete, share, public mark, rename. With a URL: open or
		 * download, delete, share, original page, public mark, rename.
		 */
		@Override
		void onHolderLongPress(final int position, final SyncHolder holder) {
			holder.getFilename();

			int len = 0;
			String[] items;
			final int arrayLen;
			if (TextUtils.isEmpty(holder.getOriginUrl())) {
				items = new String[hasEditRights() ? 5 : 2];
			} else {
				items = new String[hasEditRights() ? 6 : 2];
			}
			Builder builder;
			arrayLen = items.length;
			if (holder.isDownloaded()) {
				items[len++] = "打开图书";
			} else {
				items[len++] = "下载图书";
			}
			if (hasEditRights()) {
				items[len++] = "删除";
				items[len++] = "分享";
				if (TextUtils.isEmpty(holder.getOriginUrl())) {
					items[len++] = holder.isPublic() ? "标记为公开" : "标记为私有";
					items[len++] = "重命名";
				} else {
					items[len++] = "打开原始网页";
					items[len++] = holder.isPublic() ? "标记为公开" : "标记为私有";
					items[len++] = "重命名";
				}
			} else {
				if (TextUtils.isEmpty(holder.getOriginUrl())) {
					items[len++] = "转存到A盘";
				} else {
					items[len++] = "打开原始网页";
				}
			}

			builder = new Builder(activity);
			builder.setChoiceItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					// Entry 0 opens a downloaded file or queues the download under this adapter's
					// type.
					case 0:
						if (holder.isDownloaded()) {
							openFile(position, holder);
						} else {
							activity.queueDownload(getAdapterType(), holder);
						}
						break;
					case 1:
						// Delete reuses the selected list as a one-item batch: the progress dialog
						// shows 1, the provider deletes the batch, and the list is emptied again.
						if (hasEditRights()) {
							activity.showDeleteProgress(1);
							selected.add(holder);
							activity.syncManager.deleteHolders(selected);
							selected.clear();
						} else {
							if (!TextUtils.isEmpty(holder.getOriginUrl())) {
								openWebPage(holder);
							} else if (TextUtils.isEmpty(holder.getOriginUrl())) {
								List<SyncHolder> holders = new ArrayList<SyncHolder>();
								int count = holders.size();
								holders.add(holder);
								showDumpProgress(count);
								syncManager.saveToMe(holders);
							}
						}
						break;
					case 2:
						// Share passes the holder's id as the count argument and its filename and
						// intro as the share details.
						if (hasEditRights()) {
							activity.startSyncTask((int) holder.getId(), false, holder.getFilename(), holder.getIntro());
						} else {
							openWebPage(holder);
						}
						break;
					// Entry 3 is the original page when a URL exists, or the public toggle in the
					// 5-entry menu.
					case 3:
						if (!TextUtils.isEmpty(holder.getOriginUrl())) {
							openWebPage(holder);
						} else {
							togglePublic(holder);
						}
						break;
					// Entry 4 is rename in the 5-entry menu and the public toggle in the 6-entry
					// menu; entry 5 exists only in the 6-entry menu.
					case 4:
						if (5 == arrayLen) {
							// rename
							showRenameDialog(holder);
						} else {
							togglePublic(holder);
						}
						break;
					case 5:
						showRenameDialog(holder);
						break;
					}
				}
			});

			final BaseDialog popup = builder.getDialog();
			popup.setCanceledOnTouchOutside(true);
			builder.show();
		}

		boolean hasEditRights() {
			return true;
		}

		/**
		 * Starts PublicToggleTask through the outer activity, which redraws the cloud list when
		 * the server answers.
		 */
		protected void togglePublic(SyncHolder holder) {
			activity.new PublicToggleTask().execute(holder);
		}

		/**
		 * Open file, download file or do other operation when it is clicked.
		 */
		@Override
		void onHolderClick(int position, SyncHolder holder) {
			if (holder.isDownloaded()) {
				openFile(position, holder);
			} else {
				SyncHolder fi = activity.syncManager.findHolder(holder.getId());
				if (null != fi) {
					holder.setLocalAvailable(true);
					holder.setFilepath(fi.getFilepath());
					notifyDataSetChanged();

					openFile(position, holder);
				} else {
					if (holder.isDownloading()) {
						cancelDownload(holder);
					} else {
						if (holder.getState() != TaskState.STATE_DOWNLOAD_WAITING) {
							activity.queueDownload(getAdapterType(), holder);
						}
					}
				}
			}
		}

		int getAdapterType() {
			AppLog.logWarn(TAG, "which adapter: " + type);
			return type;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			super.onItemClick(parent, view, position, id);
		}

	}

	/**
	 * Without a bound service the batch is dropped silently; after sending, the list that is
	 * showing (cloud tab or friend list) is redrawn so waiting tags appear.
	 */
	void pushToDownloader(List<BaseFileInfo> wrappers) {
		IEventsController service = getService();
		if (null != service) {
			try {
				service.updateFileInfos(wrappers);
				if (ownDisk) {
					adapters[1].notifyDataSetChanged();
				} else {
					friendsFragment.adapter.notifyDataSetChanged();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Adapter with batch selection, used for the downloaded and cloud lists.
	 */
	class CloudAdapter extends BaseSyncAdapter {

		CloudAdapter(ADiskActivity form, int type) {
			super(form, type);
		}

		CloudAdapter(ADiskActivity form) {
			super(form, 0);
		}

		boolean editing = false;
		/**
		 * Every row view this adapter has bound; checkbox changes and id lookups walk this list
		 * rather than the ListView.
		 */
		public ArrayList<ItemViewHolder> holders = new ArrayList<ItemViewHolder>();

		void setCheckboxes(boolean checked) {
			for (ItemViewHolder v : holders) {
				if (checked) {
					v.checkBox.setImageResource(R.drawable.icon_checkbox_press);
				} else {
					v.checkBox.setImageResource(R.drawable.icon_checkbox_normal);
				}
			}
		}

		/**
		 * Matches on the bound holder's id directly, relying on getView binding each row right
		 * after adding it here.
		 */
		ItemViewHolder findHolderView(long holderId) {
			int size = holders.size();
			for (int i = 0; i < size; i++) {
				ItemViewHolder itemViewHolder = holders.get(i);
				if (holderId == itemViewHolder.holder.getId()) {
					return itemViewHolder;
				}
			}
			return null;
		}

		/**
		 * Flips the holder's checked flag and keeps selected and the row's checkbox in step. The
		 * first selection enters editing and shows the panel with the count; removing the last one
		 * leaves editing and closes the panel. Selecting two rows shows 2, and unselecting both
		 * closes the panel.
		 */
		void toggleSelection(SyncHolder fi, int position) {
			fi.toggleChecked();
			if (fi.isChecked()) {
				selected.add(fi);
				findHolderView(fi.getId()).setChecked(true);
			} else {
				selected.remove(fi);
				findHolderView(fi.getId()).setChecked(false);
			}
			int selectCount = selected.size();
			if (selectCount > 0) {
				if (!editing) {
					editing = true;
					showCheckboxes();
				}
				activity.showControlPanel(selectCount);
			} else {
				editing = false;
				hideCheckboxes();
				activity.hideControlPanel(type, false);
			}
		}

		void onHolderLongPress(int position, SyncHolder holder) {
			toggleSelection(holder, position);
		}

		/**
		 * Open file, download file or do other operation when it is clicked.
		 */
		void onHolderClick(int position, SyncHolder holder) {
			openFile(position, holder);
		}

		/**
		 * Hides the downloaded tag on every tracked row while its checkbox is visible.
		 */
		protected void showCheckboxes() {
			editing = true;

			int size = holders.size();
			for (int i = 0; i < size; i++) {
				ItemViewHolder holder = holders.get(i);
				holder.downloadedTag.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
			}
		}

		protected void hideCheckboxes() {
			editing = false;

			int size = holders.size();
			for (int i = 0; i < size; i++) {
				holders.get(i).checkBox.setVisibility(View.GONE);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SyncHolder fi = activity.syncManager.getHolderAt(type, position);
			ItemViewHolder holder = null;
			if (convertView == null) {
				holder = new TaskItemHolder(activity, this);
				convertView = activity.getLayoutInflater().inflate(R.layout.sync_item, null);

				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.downloadedTag = (ImageView) convertView.findViewById(R.id.iv_downloaded_tag);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);

				holder.intro = (TextView) convertView.findViewById(R.id.tv_intro);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_cb_check);

				holder.downloadingTag = (TextView) convertView.findViewById(R.id.tv_downloading_tag);
				holder.waitTag = (TextView) convertView.findViewById(R.id.tv_download_wait_tag);
				ThemeManager.setGrayText(holder.title);
				ThemeManager.setDarkText(holder.intro);
				ThemeManager.applyImageFilter(holder.icon);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			if (!holders.contains(holder)) {
				holders.add(holder);
			}

			holder.bind(fi, position);
			ThemeManager.applyItemBackground(activity, convertView);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int listPosition, long id) {
			// list positions are shifted by one against the data
			int position = listPosition - 1;
			if (position >= getCount()) {
				activity.loadNextPage();
				return;
			}
			SyncHolder fi = activity.syncManager.getHolderAt(type, position);
			AppLog.logVerbose("==========================0" + holders.size() + "个");
			if (!editing) {
				onHolderClick(position, fi);
			} else {
				toggleSelection(fi, position);
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			// Uses the same minus-one shift as onItemClick; returning true consumes the long press
			// so no normal click follows.
			onHolderLongPress(position - 1, activity.syncManager.getHolderAt(type, position - 1));
			return true;
		}

		/**
		 * Also leaves bulk mode, resets every tracked row's checkbox image and ends editing.
		 */
		@Override
		void clearSelection() {
			super.clearSelection();
			bulkMode = false;
			setCheckboxes(false);
			editing = false;
		}
	}

	/**
	 * Adapter for list type 2, the friend-share tab; its rows are DownloadedItemHolder and have no
	 * selection.
	 */
	class SharedAdapter extends BaseSyncAdapter {

		SharedAdapter(ADiskActivity form) {
			super(form, 2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if (null == convertView) {
				holder = new DownloadedItemHolder(activity);
				convertView = activity.getLayoutInflater().inflate(R.layout.sync_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				ThemeManager.applyImageFilter(holder.icon);
				holder.downloadedTag = (ImageView) convertView.findViewById(R.id.iv_downloaded_tag);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
				holder.intro = (TextView) convertView.findViewById(R.id.tv_intro);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_cb_check);
				holder.downloadingTag = (TextView) convertView.findViewById(R.id.tv_downloading_tag);
				holder.waitTag = (TextView) convertView.findViewById(R.id.tv_download_wait_tag);
				ThemeManager.setGrayText(holder.title);
				ThemeManager.setDarkText(holder.intro);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			holder.bind(activity.syncManager.getHolderAt(type, position), position);
			ThemeManager.applyItemBackground(activity, convertView);
			return convertView;
		}

		/**
		 * Opens the shelf of the user behind this item.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The pre-decrement applies the same one-row shift as CloudAdapter. The entry's
			// filename and id become the nickname and int id of a User, which is sent as "avrec"
			// to open this activity in friend mode.
			SyncHolder holder = activity.syncManager.getHolderAt(type, --position);
			Intent intent = new Intent(ADiskActivity.this, ADiskActivity.class);
			User user = new User();
			user.nickName = holder.getFilename();
			user.id = (int) holder.getId();
			user.isFollowed = true;
			intent.putExtra("avrec", user);
			ADiskActivity.this.startActivity(intent);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Put the color line under the label.
	 */
	@Override
	protected void setTabLine(int index) {
		tabLines[index].setVisibility(View.VISIBLE);
		if (currentTab != index) {
			tabLines[currentTab].setVisibility(View.INVISIBLE);
			currentTab = index;
		}
	}

	/**
	 * Pull-to-refresh, also called from onPageSelected. Tab 0 drops any selection and loads list
	 * 0's next page, tab 1 closes batch mode and runs a full sync, and tab 2 requests
	 * recommendations.
	 */
	@Override
	public void onRefresh() {
		switch (pager.getCurrentItem()) {
		case 0:
			CloudAdapter adapter = (CloudAdapter) adapters[0];
			if (adapter.editing) {
				adapter.clearSelection();
			}
			loadNextPage();
			break;
		case 1:
			if (((CloudAdapter) adapters[1]).editing) {
				hideControlPanel(1, true);
			}
			syncManager.startSync(true);
			break;
		case 2:
			syncManager.requestRecommendations();
			break;
		}
	}

	/**
	 * 加载下一页
	 */
	@Override
	public void onLoadMore() {

		switch (pager.getCurrentItem()) {
		case 1:
			syncManager.loadMore(1);
			break;
		case 2:
			loadNextPage();
			break;
		}

	}

	/**
	 * The pager's current index doubles as the provider list type to page.
	 */
	void loadNextPage() {
		int curr = pager.getCurrentItem();
		syncManager.loadMore(curr);
		Log.v("curr", "curr==" + curr);
	}

	/**
	 * Builds the three pager pages from the same layout and wires each list to adapters[i], so the
	 * adapters must exist first. Tab 0 starts with pull refresh off; tabs 1 and 2 have it on.
	 * Load-more starts off on every tab until onListUpdated turns it on for tab 1.
	 */
	@Override
	protected void loadView() {

		setContentView(R.layout.net_disk_page);
		pager = (ViewPager) findViewById(R.id.disk_page);
		PageAdapter adapter = new PageAdapter(TAB_COUNT);
		pager.setOnPageChangeListener(this);
		pager.setAdapter(adapter);
		tabLines[0] = findViewById(R.id.label_one_line);
		tabLines[1] = findViewById(R.id.label_two_line);
		tabLines[2] = findViewById(R.id.label_three_line);
		// get instances of tab labels
		TextView labelOne = (TextView) findViewById(R.id.title_bar_label_one);
		labelOne.setOnClickListener(this);
		labelOne.setText("已下载");
		titleOne = labelOne;

		TextView labelTwo = (TextView) findViewById(R.id.title_bar_label_two);
		labelTwo.setOnClickListener(this);
		labelTwo.setText("云端");
		titleTwo = labelTwo;

		TextView labelThree = (TextView) findViewById(R.id.title_bar_label_three);
		titleThree = labelThree;
		labelThree.setOnClickListener(this);
		labelThree.setText("好友分享");
		// put in array
		titleViews[0] = titleOne;
		titleViews[1] = titleTwo;
		titleViews[2] = titleThree;

		findViewById(R.id.mark).setOnClickListener(this);
		findViewById(R.id.sync_mask).setOnClickListener(this);

		findViewById(R.id.btn_delete_bulk).setOnClickListener(this);
		findViewById(R.id.relate_ctrl_panel).setOnClickListener(this);
		findViewById(R.id.btn_download_bulk).setOnClickListener(this);

		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < TAB_COUNT; i++) {
			View view = inflater.inflate(R.layout.pullrefresh_tab_disk_sync, null);
			listViews[i] = (PullRefreshListView) view.findViewById(R.id.Pullrefresh_listview_a_disk);
			PullRefreshListView list = listViews[i];
			emptyWrappers[i] = new NoDataWrapper();
			emptyWrappers[i].relative = (RelativeLayout) view.findViewById(R.id.emptyView);

			if (i == 0) {
				list.setPullRefreshEnable(false);
				list.setPullLoadEnable(false);
			}
			if (i == 1) {
				list.setPullRefreshEnable(true);
			}
			if (i == 2) {
				list.setPullRefreshEnable(true);
			}
			list.setPullLoadEnable(false);
			BaseSyncAdapter syncAdapter = adapters[i];
			list.setPullRefreshListViewListener(this);
			list.setAdapter(syncAdapter);
			list.setOnItemClickListener(syncAdapter);
			list.setOnItemLongClickListener(syncAdapter);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			ThemeManager.applyDivider(list, this);

			adapter.addPage(view);

		}
		adapter.notifyDataSetChanged();

		// A limit of 3 keeps all pages alive, so listViews and the empty views stay usable while
		// their tab is off screen.
		pager.setOffscreenPageLimit(3);
		listViews[0].setPullRefreshListViewListener(this);
		listViews[1].setPullRefreshListViewListener(this);
		listViews[2].setPullRefreshListViewListener(this);

	}

	/**
	 * Sets a loaded bitmap on its ImageView from the UI thread; getContext returns the application
	 * context.
	 */
	static class ImageLoadCallback implements BitmapTaskListener {
		Activity activity;
		ImageView imageView;

		ImageLoadCallback(Activity parent, ImageView cover) {
			activity = parent;
			imageView = cover;
		}

		@Override
		public void onBitmapLoaded(String url, final Bitmap bmp) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					imageView.setImageBitmap(bmp);
				}
			});
		}

		@Override
		public void onStatus(TaskStatus status) {
		}

		@Override
		public Context getContext() {
			return activity.getApplicationContext();
		}

	}

	/**
	 * The provider is created first because adapters read their counts from it. Without a user
	 * this is the own disk: adapters, views, refresh, then the starting tab. With no cache it
	 * opens the cloud tab; with a cache but an empty cloud list it opens tab 0 with a progress
	 * bar; otherwise it shows the cloud list. With a user it adds FriendsBooksFragment instead.
	 */
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		syncManager = new SyncProvider(this);
		user = getIntent().getParcelableExtra("avrec");

		if (null == user) {
			adapters[0] = new CloudAdapter(this);
			adapters[1] = new DownloadedAdapter(this);
			adapters[2] = new SharedAdapter(this);

			loadView();

			syncManager.refresh();

			rootEntry = true;
			ownDisk = true;
			setAccountTitle(SynchroApi.getAccount());
			syncManager.getLastSyncTime();

			if (!SyncProvider.hasCache()) {
				pager.setCurrentItem(1);
			} else if (adapters[1].getCount() == 0) {
				selectTab(0);
				showProgressBar();
			} else {
				refreshSyncedList();
				pager.setCurrentItem(1);
			}
		} else {
			// Friend mode sets up neither the adapters nor the tab views; code that reaches them
			// must check ownDisk first.
			ownDisk = false;

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			friendsFragment = new FriendsBooksFragment(this);
			Bundle bundle = new Bundle();
			bundle.putParcelable("avrec", user);
			friendsFragment.setArguments(bundle);
			transaction.add(R.id.container, friendsFragment);
			transaction.commit();
		}
		AppLog.logVerbose("================================================================adiskactivity oncreate");
		loadingDialog = new LoadingDialog(this);

		// The download service starts in both modes, since friend rows also download through it.
		startDownloadService();

	}

	@Override
	protected void onDestroy() {
		if (null != loadingDialog) {
			loadingDialog.dismissNow();
		}
		super.onDestroy();
	}

	/**
	 * A new intent always switches to friend mode. The fragment is added to the back stack, so
	 * back returns to what was shown before.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		user = intent.getParcelableExtra("avrec");
		ownDisk = false;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		friendsFragment = new FriendsBooksFragment(this);
		Bundle bundle = new Bundle();
		bundle.putParcelable("avrec", user);
		friendsFragment.setArguments(bundle);
		transaction.add(R.id.container, friendsFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Puts the cloud tab into its login empty state and fills the friend-share empty view.
	 */
	public void resetEmptyState() {
		showEmptyState(false);
		showFriendEmpty();
	}

	/**
	 * Posted to the UI thread so the service callbacks can call it; request code 10 is the one
	 * handled in onActivityResult.
	 */
	@Override
	public void requsetLogin() {
		runOnUiThread(new Runnable() {

			public void run() {
				Intent intent = new Intent(ADiskActivity.this, LoginActivity.class);
				startActivityForResult(intent, 10);
			}
		});
	}

	/**
	 * Releases the share helper when the activity comes back; getSessionHelper creates and
	 * registers a new one on the next use.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (null != sessionHelper) {
			sessionHelper.release();
			sessionHelper = null;
		}
	};

	/**
	 * Created once and reused for every share request.
	 */
	Dialog getRequestDialog() {
		if (null == requestDialog) {
			BaseDialog dialog = new BaseDialog(this);
			dialog.setWaitingText("请求中...");
			requestDialog = dialog;
		}
		return requestDialog;
	}

	WeChatShare getSessionHelper() {
		if (null == sessionHelper) {
			sessionHelper = new WeChatShare();
			sessionHelper.register(getApplicationContext());
		}
		return sessionHelper;
	}

	/**
	 * The mark button enters bulk mode and closes the panel. Bulk delete on the cloud tab deletes
	 * the selection on the server behind a progress dialog; on other tabs it asks before deleting
	 * local files. Bulk download queues the not yet downloaded cloud selection: 3 selected with 1
	 * already downloaded queues 2.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.mark:
			bulkMode = true;
			hideControlPanel(pager.getCurrentItem(), true);
			break;
		case R.id.btn_delete_bulk:
			int idx = pager.getCurrentItem();

			if (idx == 1) {
				final List<SyncHolder> holders = adapters[idx].selected;
				int count = holders.size();
				if (count > 0) {
					showDeleteProgress(count);
					// Skipped when nothing is selected, but the panel still closes.
					syncManager.deleteHolders(holders);
				}
				hideControlPanel(idx, false);
			} else {
				confirmDeleteLocal();
			}
			break;
		case R.id.btn_download_bulk:
			List<SyncHolder> selected = adapters[1].selected;
			List<SyncHolder> holders = new ArrayList<SyncHolder>(selected.size());
			for (SyncHolder holder : selected) {
				if (!holder.isDownloaded()) {
					holders.add(holder);
				}
			}
			if (holders.size() > 0) {
				queueDownloads(1, holders);
			}
			hideControlPanel(1, false);
			break;
		case R.id.no_account_tip:
			requsetLogin();
			break;
		// The panel has a listener set in loadView, so taps on its background are consumed here
		// instead of reaching the views behind it.
		case R.id.relate_ctrl_panel:
			// Do nothing
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * The dialog is created once and reused; it shows a fixed 50% because the save runs as one
	 * request.
	 */
	private void showDumpProgress(int selectSize) {
		if (null == dumpDialog) {
			dumpDialog = new SyncProgressDialog(this, SyncProgressDialog.TYPE_DUMP);
		}
		dumpDialog.setCancelable(false);
		dumpDialog.setTotalAndFileName(selectSize, "");
		dumpDialog.setCurrentFile(selectSize, getString(R.string.synchro_dump_dialog_progress_hint));
		dumpDialog.setProgressPercent(0.5);
		dumpDialog.show();
	}

	/**
	 * Same pattern as showDumpProgress, for deletes; applyNewHolders later reads this dialog, so
	 * showDeleteProgress has to run before it.
	 */
	void showDeleteProgress(int selectCount) {
		if (null == deleteDialog) {
			deleteDialog = new SyncProgressDialog(this, SyncProgressDialog.TYPE_DELETE);
		}
		deleteDialog.setCancelable(false);
		deleteDialog.setTotalAndFileName(selectCount, "");
		deleteDialog.setCurrentFile(selectCount, getString(R.string.synchro_delete_dialog_progress_hint));
		deleteDialog.setProgressPercent(0.5);
		deleteDialog.show();
	}

	/**
	 * Shows the delete results on the UI thread, then empties the passed list and redraws the
	 * cloud tab.
	 */
	public void applyNewHolders(final List<TaskResult> results) {
		runOnUiThread(new Runnable() {

			public void run() {
				deleteDialog.showResults(results);
				results.clear();
				adapters[1].notifyDataSetChanged();
			}
		});
	}

	/**
	 * Saves nothing: super is not called, so the framework stores no view or fragment state for
	 * this activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Single-item form of queueDownloads: a holder already downloading is ignored; otherwise it is
	 * tagged, set to waiting and pushed.
	 */
	void queueDownload(int type, SyncHolder fi) {
		if (fi.isDownloading()) {
			return;
		}

		List<BaseFileInfo> wrappers = new ArrayList<BaseFileInfo>(1);
		fi.setType(type);
		fi.setState(TaskState.STATE_DOWNLOAD_WAITING);
		BaseFileInfo wrapper = new BaseFileInfo(fi);
		wrappers.add(wrapper);
		pushToDownloader(wrappers);

	}

	@Override
	protected void onTabClick(int index) {
		// A valid index moves the pager with animation, and onPageSelected does the rest; the
		// label colors are updated even for an invalid index, which leaves them all dark.
		if (index >= 0 && index < TAB_COUNT) {
			pager.setCurrentItem(index, true);
		}
		updateTabIcons(index);
	}

	/**
	 * Sets the title for tabs 0 and 1, moves the pager, then sets the underline and label colors
	 * directly rather than relying on onPageSelected.
	 */
	private void selectTab(int which) {
		if (which == 0 || which == 1) {
			setThreeTopBarTitle("批量");
		}
		pager.setCurrentItem(which);

		setTabLine(which);
		updateTabIcons(which);

	}

	private void refreshSyncedList() {
		adapters[1].notifyDataSetChanged();
		hideCloudEmpty();
	}

	/**
	 * Posted so it can be called from any thread.
	 */
	public void refreshDownloadedAdapter() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapters[0].notifyDataSetChanged();
			}
		});
	}

	@Override
	public void saveWhenCrash() {
		// Clears the provider when the app saves state on a crash, as finish does.
		syncManager.reset();
	}

	@Override
	public void finish() {
		super.finish();
		syncManager.reset();
	}

	/**
	 * Deletes the followed item for this md5 behind the loading dialog; the quiet form only closes
	 * the dialog, while removeBookFile also reloads recommendations on success.
	 */
	protected void removeBookFileQuietly(String md5) {
		loadingDialog.show();
		new ImportQuietTask().execute(md5);
	}

	protected void removeBookFile(String md5) {
		loadingDialog.show();
		new ImportTask().execute(md5);
	}

	class ImportQuietTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... md5) {
			// The delete request runs on the worker thread; its result and the dialog dismissal go
			// to the main thread through mHandler.
			final boolean deleted = HttpUtils2.deleteRequest(SynchroApi.followingItemUrl + md5[0]);
			mHandler.post(new Runnable() {
				public void run() {
					if (deleted) {
					}
					loadingDialog.dismiss();
				}
			});

			return null;
		}

	}

	class ImportTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... md5) {
			final boolean deleted = HttpUtils2.deleteRequest(SynchroApi.followingItemUrl + md5[0]);
			mHandler.post(new Runnable() {
				public void run() {
					if (deleted) {
						syncManager.requestRecommendations();
					}
					loadingDialog.dismiss();
				}
			});

			return null;
		}

	}

}
