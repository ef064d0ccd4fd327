/*
 * Shows a book-club member's profile screen, built from the BookClubIntent passed under the
 * "avrec" extra. While the views are built, the member's profile is fetched over the network into
 * `user`. A two-page ViewPager holds the member's public cloud files at index 0 and their posts at
 * index 1. onPublicFileAdapterUpdate and onUpdate copy each loader's results into its adapter on
 * the UI thread. Tapping a public file reads the fetched follow flags to choose between a follow
 * menu, a friend-request dialog and opening ADiskActivity. onResume relies on loadView having
 * already created the pager and both adapters.
 */
package com.fenrora.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.AddUser;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.util.Conn;
import com.fenrora.adisk.view.MessageDlg;
import com.fenrora.adisk.view.ProcessDlg;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.TabController;
import com.fenrora.api.net.OnImageReadyListener;
import com.fenrora.api.net.OnRequestStatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.core.util.PathHolder;
import com.fenrora.library.AllCloudPublicFileImpl;
import com.fenrora.library.AllPostsByUserImpl;
import com.fenrora.library.HomeBanner;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.NetworkTaskBuilder;
import com.fenrora.networks.TaskCache;
import com.fenrora.res.Res;
import com.fenrora.res.SkinBuilder;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.synchro.SyncHolder;
import com.fenrora.util.Utility;
import com.fenrora.view.IconTextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BookClubInformationActivity extends AbsActivity implements
		ViewPager.OnPageChangeListener,OnImageReadyListener {
	static final String TAG = "BookClubInformationActivity";
	/**
	 * Static and replaced on every loadView; both the follow menu and AddFriends show and dismiss
	 * this same instance.
	 */
	private static ProcessDlg dlg;
	/**
	 * Tab indicator lines; the index matches the pager page, so setTabLine only accepts 0 or 1.
	 */
	private final View[] mLines = new View[2];
	private ViewPager mViewPager;
	/**
	 * Starts at 0, matching the first page, and is updated only after setTabLine has used the old
	 * value.
	 */
	private int mPreviousTab;
	private AbsBaseAdapter<SyncHolder> mPublicFileAdapter;
	private AbsBaseAdapter<HomeBanner.IPosts> mPostsAdapter;
	AllCloudPublicFileImpl mCloudPublicFileImp;
	/**
	 * Static and replaced on every loadView; onUpdate reads whichever instance was created last.
	 */
	static AllPostsByUserImpl mPostsByUserImpl;
	private TextView tvNoPublicFileTip;
	private View bar;
	private BookClubIntent bookClub;
	private String mUserId;
	/**
	 * Stays null until UserInfoCallback parses a profile response; while it is null, tapping a
	 * public file does nothing.
	 */
	private User user;

	static final int DIALOG_APPLY = 0;
	static final int DIALOG_TO_ADISK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.book_friend_club_info_zh);
		// The extra must be present, because the next line dereferences it straight away.
		bookClub = (BookClubIntent) getIntent().getSerializableExtra("avrec");
		mUserId = bookClub.getUserId();
		
		// mUserId must be set before this call because the URL is built from it; the response
		// arrives asynchronously, so `user` may still be null after loadView.
		getUserInfo();
		
		loadView();
	}
	
	private void getUserInfo() {
		// The {user_id} placeholder is replaced with the member id taken from the intent.
		String url = "https://api.readerapp.example/v1/apan/u/{user_id}/profile".
				replace("{user_id}", mUserId);

		NetworkTask task = NetworkTaskBuilder.create(url, new UserInfoCallback());
		
		ArrayList<BasicNameValuePair> headerList = new ArrayList<BasicNameValuePair>();
		headerList.add(new BasicNameValuePair("Cookie", ADiskPort.getCookie()));
		task.addHeaders(headerList);
		
		// The task is queued rather than run here; its result reaches
		// UserInfoCallback.onStatusChanged.
		TaskCache.pushTask(task);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks the files page when it has rows and otherwise the posts page; for example, a count
		// of 0 opens page 1.
		mPublicFileAdapter.notifyDataSetChanged();
		mPostsAdapter.notifyDataSetChanged();
		if (mPublicFileAdapter.getCount() > 0)
			mViewPager.setCurrentItem(0, true);
		else
			mViewPager.setCurrentItem(1, true);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void loadView() {
		Res.checkSkinEnv(getApplicationContext());

		setContentView(R.layout.book_club_info_manager_layout);
		
		tvNoPublicFileTip = (TextView)findViewById(R.id.tv_nopublicfile_tip);
		
		bar = findViewById(R.id.progressbar);
		// Stays visible until one of the loader callbacks hides it.
		showProgressBar();
		dlg = new ProcessDlg(this);
		NetworkIconCache iconCache = NetworkIconCache.getInstance();
		if (bookClub != null) {
			Bitmap bitmap = iconCache.getImage(this, PathHolder.BEFORE_REC,
					bookClub.getAvatar());
			// Uses the cached avatar if one is available, otherwise a bundled placeholder
			// drawable.
			if (bitmap != null) {
				((ImageView) findViewById(R.id.user_icon))
						.setImageBitmap(bitmap);
			} else {
				((ImageView) findViewById(R.id.user_icon))
						.setImageResource(R.drawable.icon_user_reply_posts);
			}
			((TextView) findViewById(R.id.nick_name)).setText(bookClub
					.getNickname());
			((TextView) findViewById(R.id.description)).setText(bookClub
					.getDescription());
		}
		
		mLines[0] = findViewById(R.id.label_one_line);
		mLines[1] = findViewById(R.id.label_two_line);
		
		for (View stateLine : mLines) {
			stateLine.setBackgroundColor(SkinBuilder.mColorTabStateLine);
		}

		findViewById(R.id.tab_separator_one).setBackgroundColor(SkinBuilder.mColorTabSeparator);

		TextView tabText = (TextView)findViewById(R.id.title_bar_label_one);
		tabText.setBackgroundColor(SkinBuilder.mColorTabBG);
		tabText.setTextColor(SkinBuilder.mColorTabText);
		tabText.setOnClickListener(this);
		
		tabText = (TextView)findViewById(R.id.title_bar_label_two);
		tabText.setBackgroundColor(SkinBuilder.mColorTabBG);
		tabText.setTextColor(SkinBuilder.mColorTabText);
		tabText.setOnClickListener(this);
		
		// 标题对应的View
		mViewPager = (ViewPager) findViewById(R.id.bookclubinfo_manager_view);
		// Pages are added in order, public files first and posts second; onPageSelected, onResume
		// and onTabClick all rely on those indices.
		TabController tabController = new TabController();
		mViewPager.setAdapter(tabController);
		mViewPager.setOnPageChangeListener(this);
		
		LayoutInflater factory = getLayoutInflater();
		
		//ADISK 公开内容
		View publicFileList = factory.inflate(R.layout.listview_single, null);
		ListView publicFileListView = (ListView) publicFileList.findViewById(R.id.listview);
		publicFileListView.setSelector(R.drawable.list_selector);
		// An inner (non-static) adapter, because its open() reads `user` and calls methods of this
		// activity.
		mPublicFileAdapter = new publicFileAdapter(this,R.layout.sync_item);
		mCloudPublicFileImp = new AllCloudPublicFileImpl(
				BookClubInformationActivity.this);
		mPublicFileAdapter.initializedSetters(publicFileListView);
		tabController.addView(publicFileList);

		// 获取云端公开内容
		getADISKPublicFile();
		
		//发表内容
		View hisPosts = factory.inflate(R.layout.listview_single, null);
		ListView postsListView = (ListView) hisPosts.findViewById(R.id.listview);
		postsListView.setSelector(R.drawable.list_selector);
		mPostsAdapter = new PostsAdapter(this,R.layout.bookclub_posts_item);
		mPostsByUserImpl = new AllPostsByUserImpl(
				BookClubInformationActivity.this);
		mPostsAdapter.initializedSetters(postsListView);
		tabController.addView(hisPosts);
		
		// Runs after mPostsAdapter exists, so onUpdate always has an adapter to fill.
		getHisPosts();

	}

	/**
	 * Delegates to the loader with this member's id; the list is read back through
	 * getAllPublicFile in onPublicFileAdapterUpdate and onPageSelected.
	 */
	public void getADISKPublicFile() {
		mCloudPublicFileImp.next(mUserId);
	}
	
	public void getHisPosts() {
		mPostsByUserImpl.next(mUserId);
	}
	
	@Override
	public void showProgressBar() {
		// Checking first avoids a needless setVisibility call when the bar is already shown.
		if (bar.getVisibility() != View.VISIBLE) {
			bar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideProgressBar() {
		if (bar.getVisibility() != View.GONE) {
			bar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Only the bulk-delete button is handled here; every other id, including the two tab
		// labels, goes to the superclass.
		switch (v.getId()) {
		case R.id.btn_delete_bulk: {
			onFirstTopBarClick(v);
			break;
		}
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onFirstTopBarClick(View view) {
		
	}

	@Override
	protected void setTabLine(int index) {
		// state line for the tab bar
		mLines[index].setVisibility(View.VISIBLE);
		if (mPreviousTab != index)
			mLines[mPreviousTab].setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onTabClick(int label) {
		// Labels 0 and 1 map directly to pager pages; label 2 has no page and is ignored.
		switch (label) {
		case 0:
			mViewPager.setCurrentItem(label, true);
			break;
		case 1:
			mViewPager.setCurrentItem(label, true);
			break; 
		case 2:break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int index) {
		// The empty tip belongs to the files list, so it is shown only on page 0 when nothing
		// loaded and is hidden on page 1.
		switch (index) {
		case 0:
			if (mCloudPublicFileImp.getAllPublicFile().size() == 0) {
				showNoPublicFileTip(R.string.book_club_info_no_public_file);
			}
			break;
		case 1:
			hideNoPublicFileTip();
			break;
		}
		// Must run before mPreviousTab is overwritten, because setTabLine uses the old value to
		// hide the previous line.
		setTabLine(index);
		mPreviousTab = index;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	} 
	
	private void addFriendDialog(){
		// Item 0 shows the progress dialog and starts the follow request; item 1 only closes the
		// menu.
		String[] items = {"关注","取消"};
		BaseDialog.Builder builder = new BaseDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch(which){
				case 0:
				    dlg.show();
				    addFriends();
					break;
				case 1:
					
					break;
				}

			}
		});
		BaseDialog dialog  = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		builder.show();
	}
	
	public void addFriends(){
		new AddFriends().execute();
	}
	
	@Override
	public void onImageReady(String md5, final Bitmap bitmap) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				((ImageView)findViewById(R.id.user_icon)).setImageBitmap(bitmap); 
			}
		});
	}

	@Override
	public void onImageFailure(TaskStatus status) {
		
	}

	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}
	
	/**
	 * Called when the posts loader has a result; it hides the progress bar and tip and loads
	 * getUserAllPosts into the posts adapter on the UI thread.
	 */
	public void onUpdate() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hideNoPublicFileTip();
				hideProgressBar();
				mPostsAdapter.addHolders(
						mPostsByUserImpl.getUserAllPosts(),		
						true);
				mPostsAdapter.notifyDataSetChanged(); 
			}
			
		});
	}
	
	/**
	 * Called when the files loader has a result; the tip is shown only if the list is empty and
	 * page 0 is current.
	 */
	public void onPublicFileAdapterUpdate() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty result shows the tip on page 0 but still fills the adapter, so the list
				// clears.
				if (mCloudPublicFileImp.getAllPublicFile().size() == 0
						&& mViewPager.getCurrentItem() == 0) {
					showNoPublicFileTip(R.string.book_club_info_no_public_file);
				}
				hideProgressBar();
				mPublicFileAdapter.addHolders(
						mCloudPublicFileImp.getAllPublicFile(),
						true);
				mPublicFileAdapter.notifyDataSetChanged();
				// Moves to the files page only when rows arrived, so an empty result leaves the
				// user where they are.
				if (mPublicFileAdapter.getCount() > 0)
					mViewPager.setCurrentItem(0, true);
			}
		});		
	}
	
	public void showNoPublicFileTip(int resid) {
		// The text is set on every call, even when the tip is already visible, so a different
		// message can replace the current one.
		if (tvNoPublicFileTip.getVisibility() != View.VISIBLE) {
			tvNoPublicFileTip.setVisibility(View.VISIBLE);
		}
		
		tvNoPublicFileTip.setText(resid);
	}
	
	public void hideNoPublicFileTip() {
		if (tvNoPublicFileTip.getVisibility() != View.GONE) {
			tvNoPublicFileTip.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		BaseDialog.Builder builder = new BaseDialog.Builder(BookClubInformationActivity.this);
		switch (id) {
		case DIALOG_APPLY:
			builder.setTitle(R.string.apply_add_friend)
	        .setMessage(R.string.apply_add_friend_tips)
	        .setPositiveButton(R.string.go_apply_add_friend, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                //跳转到申请加好友界面
	                Intent intent = new Intent(BookClubInformationActivity.this,AddUser.class);
	                // `user` is non-null here, because open() only reaches this dialog after
	                // checking it.
	                intent.putExtra("user", user);
	    			startActivity(intent);
	    			dialog.dismiss();
	            }
	        })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        });
			builder.show();
			break;
		case DIALOG_TO_ADISK:
			builder.setTitle(R.string.go_adisk)
	        .setMessage(R.string.go_adisk_tips)
	        .setPositiveButton(R.string.go_adisk_btn, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // 启动ADisk;
	                Intent intent = new Intent();
	                // Opens ADiskActivity; this is the path for a member who is already followed.
	                intent.setClass(BookClubInformationActivity.this, ADiskActivity.class);
	    			startActivity(intent);
	    			dialog.dismiss();
	            }
	        })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        });
			builder.show();
			break;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Parses the profile only when the status is WAITING_HANDLE; the body is decoded as UTF-8
	 * JSON.
	 */
	class UserInfoCallback implements OnRequestStatusListener {

		@Override
		public void onStatusChanged(NetworkTask task, TaskStatus status) {
			if (status == TaskStatus.WAITING_HANDLE) {
				try {
					String str = new String(task.getResponseBody(), "UTF-8");
					JSONObject obj = new JSONObject(str);
					
					// The existing object is reused, so a refetch after following updates the
					// flags in place.
					if (user == null) {
						user = new User();
					}
					
					// Missing keys fall back to 0, "" or false; for example, without
					// "already_followed" the member counts as not followed.
					user.setId(obj.optInt("id", 0));
					user.setAccount(obj.optString("account", ""));
					user.setNickname(obj.optString("nickname", ""));
					user.setAvatar(obj.optString("avatar", ""));
					user.setDescription(obj.optString("description", ""));
					user.setCandirectlyfollow(obj.optBoolean("can_directly_follow", false));
					user.setFollowed(obj.optBoolean("already_followed", false));
					
				} catch (Exception e) {
					// A parse or decode failure is only logged; `user` may be left null or partly
					// updated.
					e.printStackTrace();
				}
			}
		}

		@Override
		public Context getContext() {
			return BookClubInformationActivity.this.getApplicationContext();
		}
	}

	static class PostsViewHolder {
		ImageView ivStickyIcon;
		TextView tvTitle;
		TextView tvNickName;
		TextView tvPostTime;
		TextView tvReplyCount;
 
		private Activity activity;

		public PostsViewHolder(Activity context) {
			activity = context;
		}

		void update(HomeBanner.IPosts banner) {
			// The sticky icon appears only for the exact string "true"; any other value, including
			// null, hides it.
			ivStickyIcon.setVisibility("true".equals(banner.getSticky()) ? View.VISIBLE : View.GONE);
			tvTitle.setText(banner.getTitle());
			tvNickName.setText(banner.getNickname());
			// The post time is turned into display text by Utility.timestring_along.
			tvPostTime.setText(Utility.timestring_along(banner.getPost_time()));
			tvReplyCount.setText(banner.getReply_count());
		}
	}
	
	/**
	 * Uses mActivity, mInflater, resid and mDataHolders inherited from AbsBaseAdapter.
	 */
	private static class PostsAdapter extends AbsBaseAdapter<HomeBanner.IPosts> {

		public PostsAdapter(AbsActivity context, int resid) {
			super(context, resid);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PostsViewHolder holder;
			
			// Recycled rows keep their holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView != null) {
				holder = (PostsViewHolder) convertView.getTag();
			} else {
				holder = new PostsViewHolder(mActivity);
				convertView = mInflater.inflate(resid, null);
				holder.ivStickyIcon = (ImageView) convertView.findViewById(R.id.sticky_icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				// The skin colour is set only when the row is created; recycled rows keep it.
				holder.tvTitle.setTextColor(SkinBuilder.mColorTextAppFirBG); 
				holder.tvNickName = (TextView) convertView.findViewById(R.id.nick_name);
				holder.tvPostTime = (TextView) convertView.findViewById(R.id.post_time);
				holder.tvReplyCount = (TextView) convertView.findViewById(R.id.reply_count);
				convertView.setTag(holder);
			}
			
			holder.update(mDataHolders.get(position));
			
			return convertView;
		}
		
		@Override
		public void open(int position) {
			// Wraps the post in a serializable BookClubIntent under "avrec", the same key this
			// activity reads in onCreate.
			BookClubIntent bookClubIntent = new BookClubIntent(mDataHolders.get(position));
			Intent intent = new Intent(mActivity, BookClubPostsDetailActivity.class);
			intent.putExtra("avrec", bookClubIntent);
			mActivity.startActivity(intent);
		}
	}
	
	static class PublicFileViewHolder {
		IconTextView tvFileName;
		TextView tvDateOrIntro;

		private Activity activity;

		public PublicFileViewHolder(Activity context) {
			activity = context;
		}

		void update(SyncHolder holder) {
			tvFileName.setText(holder.getFilename());
			Calendar calendar = Calendar.getInstance();
			// The date is in seconds; the cast applies before the multiplication, so 1,700,000,000
			// becomes 1,700,000,000,000 ms without overflowing an int.
			calendar.setTimeInMillis((long) holder.getDate() * 1000);
			String intro = Utility.DATE_FORMAT.format(calendar.getTime());
			// The row text has a fixed "[公开] " prefix, then the size and the formatted date
			// separated by four spaces.
			String str = "[公开] " + holder.getSize() + "    " + intro;
			
			tvDateOrIntro.setText(str);
		}
	}
	
	private class publicFileAdapter extends AbsBaseAdapter<SyncHolder>{

		public publicFileAdapter(AbsActivity context, int resid) {
			super(context, resid);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PublicFileViewHolder holder;

			if (convertView != null) {
				holder = (PublicFileViewHolder) convertView.getTag();
			} else {
				holder = new PublicFileViewHolder(mActivity);
				convertView = mInflater.inflate(resid, null);
				holder.tvFileName = (IconTextView) convertView.findViewById(R.id.name);
				holder.tvDateOrIntro = (TextView) convertView.findViewById(R.id.intro);
				// The arrow is hidden for these rows.
				convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
				convertView.setTag(holder);
			}

			holder.update(mDataHolders.get(position));

			return convertView;
		}

		@Override
		public void open(int position) {
			// The tapped position is ignored. A followed member leads to the ADisk dialog, a
			// directly followable one to the follow menu, and anyone else to the friend-request
			// dialog.
			if (user != null) {
				if (!user.isFollowed()) {
					if (user.isCandirectlyfollow()) {
						addFriendDialog();
					} else {
						onCreateDialog(DIALOG_APPLY);
					}
				}else {
					onCreateDialog(DIALOG_TO_ADISK);
				}
			}
		}
		
	}
	
	/**
	 * Sends a PUT to the following endpoint for mUserId on a background thread and posts the
	 * outcome to mHandler for the UI work.
	 */
	class AddFriends extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			String url = "https://api.readerapp.example/v1/apan/following/" + mUserId;
			final boolean success = Conn.put(url);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					dlg.dismiss();
					if(success){
						// On success the profile is fetched again, so `user` picks up the new
						// follow state for later taps.
						getUserInfo();
						new MessageDlg(BookClubInformationActivity.this).setText("请求已发送～")
						.show(); 
					}else {
						new MessageDlg(BookClubInformationActivity.this).setText("请求发送失败，请重试～")
						.show();
					}
				}
			});			
			// The result is delivered through the posted Runnable, so nothing is returned for
			// onPostExecute.
			return null;
		}
		
	}

}
