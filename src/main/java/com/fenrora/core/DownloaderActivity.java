/*
 * Download manager screen with two swipeable pages: page 0 lists tasks still downloading and page
 * 1 lists finished ones. Each page is backed by a TaskAdapter that reloads its rows from getTasks
 * on every notifyDataSetChanged. Service callbacks come in through TaskCallback and are moved onto
 * the UI thread, either as RefreshTask runs that reload lists or as ProgressAdapter updates that
 * patch a single visible row. Each adapter keeps its own selectedItems for checked rows, and the
 * top tip shows that count until a bulk delete or a clear empties it.
 */
package com.fenrora.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.AbsDownloader;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.IEventsController;
import com.fenrora.api.core.IStateCallback;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.api.network.BookOpener;
import com.fenrora.library.RemoteWrapper;
import com.fenrora.core.util.DownloadHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DownloaderActivity extends AbsDownloader implements ViewPager.OnPageChangeListener {

	static final String TAG="DownloaderActivity";

	/**
	 * Underline views for the two tabs, indexed by page position; setTabLine shows one of them and
	 * hides the one at currentPage.
	 */
	private final View[] tabLines=new View[2];
	// 已完成的和正在下载的页
	private AbsBaseAdapter<RemoteWrapper> downloadingAdapter,finishedAdapter;
	private DownloaderActivity.RefreshTask refreshTask=new DownloaderActivity.RefreshTask();
	private int currentPage;
	
	private ViewPager viewPager;
	private boolean resumed;
	
	/**
	 * Unchecks every wrapper and then empties the list, which is an adapter's own selectedItems.
	 * Without clear() the old entries would still be counted by the tip and sent again by the next
	 * bulk delete.
	 */
	private void clearSelection(final List<RemoteWrapper> selection) {
		for (RemoteWrapper wrapper : selection) {
			wrapper.setCheck(false);
		}
		selection.clear();  // important
	}

	/**
	 * Page 0 is the downloading list and page 1 the finished list, matching the order loadView
	 * adds them. Both adapters are TaskAdapter instances (ProgressAdapter extends it), so the cast
	 * holds.
	 */
	private DownloaderActivity.TaskAdapter currentAdapter() {
		return viewPager.getCurrentItem()==0? (DownloaderActivity.TaskAdapter)downloadingAdapter:(DownloaderActivity.TaskAdapter)finishedAdapter;
	}
	
	@Override
	protected Class<?> getServiceClass() {
		return LibraryService.class;
	}

	/**
	 * Shows the tip with the selection count: count 3 gives the fore string, then 3, then the back
	 * string. The slide-in animation runs only when the tip was not yet visible, and a count of 0
	 * or less slides it out if it is showing.
	 */
	void showDeleteTip(int count) {
		View item=findViewById(R.id.item_delete_tip);
		if (count>0){
			if (item.getVisibility()!=View.VISIBLE){
				item.setAnimation(AnimationUtils.loadAnimation(this, R.anim.top_in));
				item.setVisibility(View.VISIBLE);
			}
			TextView title=(TextView)findViewById(R.id.delete_tip_text);
			title.setText(getString(R.string.sync_download_hint_fore)+count
					+getString(R.string.sync_download_hint_back));
			return;
		}
		if (item.getVisibility()!=View.GONE){
			item.setAnimation(AnimationUtils.loadAnimation(this, R.anim.top_out));
			item.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onServiceReady(IEventsController controller) {
		if (downloadingAdapter!=null) downloadingAdapter.notifyDataSetChanged();
		if (finishedAdapter!=null) finishedAdapter.notifyDataSetChanged();
		if (downloadingAdapter.getCount()>0){
			viewPager.setCurrentItem(0, true);
		}else {
			viewPager.setCurrentItem(1, true);
		}
	}

	@Override
	protected IStateCallback createListener() {
		return new TaskCallback();
	}
	
	/**
	 * Returns whether the tip was showing before the call; onKeyDown uses this to decide whether
	 * Back is consumed.
	 */
	boolean hideDeleteTip(){
		View item=findViewById(R.id.item_delete_tip);
		boolean wasShowing=item.getVisibility()!=View.GONE;
		if (wasShowing){
			item.setAnimation(AnimationUtils.loadAnimation(this, R.anim.top_out));
			item.setVisibility(View.GONE);
		}
		return wasShowing;
	}
	
	@Override
	protected int getExitAnim() {
		int cnt=AnyviewApp.takePendingCount();
		int exitAniId=-1;
		switch (cnt){
		case 2:
			exitAniId=R.anim.bottom_center_exit;
			break;
		case 3:
			exitAniId=R.anim.bottom_right_exit;
			break;
		default:
			exitAniId=super.getExitAnim();
			break;
		}
		return exitAniId;
	}
	
	@Override
	protected void loadView() {
		setContentView(R.layout.download_manager_layout);
		tabLines[0] = findViewById(R.id.label_one_line);
		tabLines[1] = findViewById(R.id.label_two_line);
		findViewById(R.id.mark).setOnClickListener(this);
		findViewById(R.id.btn_delete_bulk).setOnClickListener(this);
		// item delete tip
		findViewById(R.id.item_delete_tip).setOnClickListener(this);
        // setup view pages
		viewPager = (ViewPager) findViewById(R.id.download_manager_view);
		PageAdapter adapter=new PageAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		// 先加载下载中的TAB
		LayoutInflater inflater=getLayoutInflater();
		View pagerView=inflater.inflate(R.layout.listview_single, null);
		ListView downloadList= (ListView) pagerView.findViewById(R.id.listview);
		downloadList.setSelector(R.color.transparent);
		downloadingAdapter=new ProgressAdapter(this, R.layout.download_item, false);
		downloadingAdapter.bindList(downloadList);
		adapter.addPage(pagerView);
		// 加载下载完成的TAB
		pagerView=inflater.inflate(R.layout.listview_single, null);
		downloadList= (ListView) pagerView.findViewById(R.id.listview);
		downloadList.setSelector(R.color.transparent);
        finishedAdapter=new DownloaderActivity.TaskAdapter(this, R.layout.download_item, true);
        finishedAdapter.bindList(downloadList);
        adapter.addPage(pagerView);
	}

	@Override
	public void onClick(View view) {
		int id=view.getId();
		if (id==R.id.mark){
			onSecondTopBarClick(view);
		}else if (id==R.id.btn_delete_bulk){
			onFirstTopBarClick(view);
		}else if (id==R.id.item_delete_tip){
			
		}else{
			super.onClick(view);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.download_manager);
		loadView();
		startDownloadService();		
	}
	
	@Override
	protected void onFirstTopBarClick(View view) {
		DownloaderActivity.TaskAdapter adapter = currentAdapter();
		List<RemoteWrapper> list = adapter.selectedItems;
		long[] ids = new long[list.size()];
		for (int x =0; x < ids.length; x++) {
			ids[x] = list.get(x).getTaskId();
		}
		DownloaderActivity.this.updateTaskList(adapter.isCompletedTab, ids);
		clearSelection(list);
		adapter.notifyDataSetChanged();
		hideDeleteTip();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int kc = event.getKeyCode();
		if (kc == KeyEvent.KEYCODE_BACK && hideDeleteTip()) {
			onSecondTopBarClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setTabLine(position);
		currentPage=position;
		showDeleteTip(((DownloaderActivity.TaskAdapter)(position==0?downloadingAdapter:finishedAdapter)).selectedItems.size());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		finishedAdapter.notifyDataSetChanged();
		downloadingAdapter.notifyDataSetChanged();
		if (downloadingAdapter.getCount()>0){
			viewPager.setCurrentItem(0, true);
		}else {
			viewPager.setCurrentItem(1, true);
		}
	}
	
	@Override
	protected void onSecondTopBarClick(View view) {
		DownloaderActivity.TaskAdapter adapter = currentAdapter();
		clearSelection(adapter.selectedItems);
		adapter.notifyDataSetChanged();
		hideDeleteTip();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
	}
	
	@Override
	protected void onTabClick(int i) {
		if (i==0 || i==1){
			viewPager.setCurrentItem(i, true);
		}
	}
	
	@Override
	protected void setTabLine(int position) {
		tabLines[position].setVisibility(View.VISIBLE);
		if (currentPage!=position){
			tabLines[currentPage].setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setViewColor() {
		
	}
	
	/**
	 * Adapter for one tab. isCompletedTab picks which task list getTasks returns, what a row click
	 * does and whether the progress bar is shown. selectedItems holds the wrappers whose checkbox
	 * is on and is maintained by TaskViewHolder.onClick.
	 */
	class TaskAdapter extends AbsBaseAdapter<RemoteWrapper> {
		private final boolean isCompletedTab;
		LinkedList<RemoteWrapper> selectedItems = new LinkedList<RemoteWrapper>();
		
		TaskAdapter(AbsActivity activity, int layoutId,
				boolean isCompletedTab) {
			super(activity, layoutId);
			this.isCompletedTab = isCompletedTab;
		}
		
		/**
		 * Hook called once for each newly created row holder; only ProgressAdapter keeps the
		 * holders.
		 */
		void registerHolder(TaskViewHolder holder) {
			// do nothing
		};
		
		@Override
		public void handleItemClick(int position) {
			RemoteWrapper wrapper = items.get(position);
			if (isCompletedTab) {
				BookOpener.openPath(activity, wrapper.getFilepath());
			}else {
				updateTask(isCompletedTab, wrapper.getTaskId());
			}
		}
		
		@Override
		protected void setSelectedPosition(int position) {
			this.selectedPosition = position;
			String[] labels ={ 
					activity.getString(R.string.delete),	
					activity.getString(R.string.property)};
			BaseDialog.Builder builder = new BaseDialog.Builder(activity);
			builder.setChoiceItems(labels,this);
			BaseDialog dlg = builder.getDialog();
			dlg.setCanceledOnTouchOutside(true);
			builder.show();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TaskViewHolder holder;
			if (convertView != null) {
				holder = (TaskViewHolder) convertView.getTag();
			} else {
				holder = new TaskViewHolder(this);
				convertView = inflater.inflate(layoutId, null);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.delete_check);
				holder.nameText = (TextView)convertView.findViewById(R.id.down_book_name);
				holder.statusIcon=(ImageView) convertView.findViewById(R.id.down_status);
				holder.statusText = (TextView) convertView.findViewById(R.id.down_status_text);
				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.down_progress_size);
				holder.sizeText = (TextView) convertView.findViewById(R.id.downloaded_size);
				holder.checkBox.setOnClickListener(holder);
				if (isCompletedTab){
					holder.progressBar.setVisibility(View.GONE);
				}
				convertView.setTag(holder);
				registerHolder(holder);
			}
			RemoteWrapper item = items.get(position);
			holder.bindTask(item);
			holder.bindWrapper(isCompletedTab,item);
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			List<RemoteWrapper> list = DownloaderActivity.this.getTasks(isCompletedTab);
			setItems(list, true);
			super.notifyDataSetChanged();
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final RemoteWrapper wrapper = items.get(selectedPosition);
			final BaseDialog.Builder builder = new BaseDialog.Builder(activity);
			if (which == 0) {
				// 删除
				String delete_sure = activity.getString(R.string.delete_sure);
				// The positive button is labelled cancel and only dismisses. The ok label sits on
				// the negative button, whose handler reads the dialog checkbox, passes it as the
				// delete flag to updateTaskFlag and then reloads the list.
				builder.setTitle(delete_sure)
				.setMessage(delete_sure+ ": " + wrapper.getFilename()+ "?")
				.setCheckTip(activity.getString(R.string.delete_and_delete_file))
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CheckBox cb = builder.getDialog().getCheckBox();
						boolean delete = cb.isChecked();
						DownloaderActivity.this.updateTaskFlag(isCompletedTab, wrapper.getTaskId(),delete);
						notifyDataSetChanged();
					}
				});
			}else {
				// 属性
				String info = DownloadHelper.formatInfo(wrapper);
				builder.setTitle(R.string.property).setMessage(info);
			}
			BaseDialog dlg = builder.getDialog();
			dlg.setCanceledOnTouchOutside(true);
			builder.show();
		}
	}

	/**
	 * Service callback stub whose methods can be invoked off the main thread, so list and view
	 * changes are posted with runOnUiThread or handed to updateProgressOnUi.
	 */
	class TaskCallback extends IStateCallback.Stub {

		@Override
		public void onFinished() {
			DownloaderActivity.RefreshTask task=new DownloaderActivity.RefreshTask();
			task.setPendingState(8);
			runOnUiThread(task);
		}

		@Override
		public void onUpdated(RemoteWrapper t) {
			if (downloadingAdapter!=null){
				((ProgressAdapter)downloadingAdapter).updateProgressOnUi(t, resumed);
			}
		}

		@Override
		public void onStarted() {
		}


		@Override
		public void onError(RemoteWrapper wrapper) {
			DownloaderActivity.RefreshTask task=new DownloaderActivity.RefreshTask();
			task.setPendingState(wrapper.getState());
			runOnUiThread(task);
		}
		
	}
	
	/**
	 * Each post uses its own instance, so a later state does not replace an earlier one, and
	 * run() resets it to 2 afterwards.
	 */
	class RefreshTask implements Runnable {
		/**
		 * The default of 2 falls to the default branch and refreshes only the downloading list.
		 */
		int pendingState = 2;
		void setPendingState(int state) {
			this.pendingState = state;
		}

		public void run() {
			switch (pendingState) {
			case 5:
				finishedAdapter.notifyDataSetChanged();
				downloadingAdapter.notifyDataSetChanged();
				break;
			// 8 is posted when a download finishes
			case 8:
				finishedAdapter.notifyDataSetChanged();
				downloadingAdapter.notifyDataSetChanged();
				// Switches to the finished page only if it is not already shown.
				if (viewPager.getCurrentItem()!=1){
					viewPager.setCurrentItem(1);
				}
				break;
			default:
				downloadingAdapter.notifyDataSetChanged();
				break;
			}
			pendingState = 2;
		}
	}
	

	/**
	 * Row holder; taskId is cached at bind time so ProgressAdapter can match incoming updates to
	 * the row currently showing that task.
	 */
	class TaskViewHolder implements View.OnClickListener{
		RemoteWrapper wrapper;
		long taskId;
		ImageView statusIcon,checkBox;
		TextView nameText,statusText,sizeText;
		ProgressBar progressBar;
		TaskAdapter owner;
		
		public TaskViewHolder(TaskAdapter adapter) {
			this.owner=adapter;
		}
		
		/**
		 * Patches only the bar and the size text, leaving name, status and icon as last bound.
		 */
		void updateProgress(int progress, String percentText) {
			progressBar.setProgress(progress);
			sizeText.setText(percentText);
		}
		
		void bindTask(RemoteWrapper wrapper){
			this.wrapper=wrapper;
			taskId=wrapper.getTaskId();
		}

		void setCheckIcon(boolean check) {
			int iconId=check?R.drawable.checkbox_on_normal:R.drawable.checkbox_off_normal;
			checkBox.setImageResource(iconId);
		}
		
		/**
		 * Progress is set only on the downloading tab, since the finished tab's bar is hidden in
		 * getView.
		 */
		void bindWrapper(boolean isCompletedTab, RemoteWrapper item){
			   int state=item.getState();
				nameText.setText(item.getFilename());
				statusText.setText(getString(DownloadHelper.getStatusText(state)));
				if (!isCompletedTab){
					progressBar.setProgress(item.getProgress());
				}
				sizeText.setText(item.getPercentString());
				statusIcon.setImageResource(DownloadHelper.getDownloadIcon(state));
				setCheckIcon(item.isChecked());
		}
	
		@Override
		public void onClick(View view) {
			if (view instanceof ImageView){
				boolean check=wrapper.toggle();
				setCheckIcon(check);
				if (wrapper.isChecked()){
					owner.selectedItems.add(wrapper);
				}else {
					owner.selectedItems.remove(wrapper);
				}
				showDeleteTip(owner.selectedItems.size());
			}
		}
	}
	
	/**
	 * Downloading-tab adapter that keeps every row holder it creates, so progress callbacks can
	 * update a row in place without reloading the list.
	 */
	class ProgressAdapter extends TaskAdapter {
		final ArrayList<TaskViewHolder> holders=new ArrayList<TaskViewHolder>();

		ProgressAdapter(AbsActivity a,int ly, boolean isCompletedTab) {
			super(a, ly, isCompletedTab);
		}
		
		/**
		 * Linear scan for the first holder bound to the same task id; returns null when no current
		 * row shows that task.
		 */
		private TaskViewHolder findHolder(RemoteWrapper wrapper) {
			for (TaskViewHolder holder:holders){
				if (holder.taskId==wrapper.getTaskId()){
					return holder;
				}
			}
			return null;
		}
		
		@Override
		void registerHolder(DownloaderActivity.TaskViewHolder holder) {
			holders.add(holder);
		}
		
		/**
		 * When not resumed the update is dropped, and onResume's reload brings the rows up to date
		 * instead. Otherwise the lookup and update run on the UI thread, skipping a null wrapper
		 * or a task with no visible row.
		 */
		void updateProgressOnUi(final RemoteWrapper wrapper, boolean resumed) {
			if (resumed){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (wrapper != null) {
							TaskViewHolder holder = findHolder(wrapper);
							if (holder!= null) {
								holder.updateProgress(wrapper.getProgress(), wrapper.getPercentString());
							}
						}
					}
				});
			}
		}

	}

}
