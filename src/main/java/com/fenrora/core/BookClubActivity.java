/*
 * Lists book club posts and lets the user open, refresh or publish them. createAdapter builds an
 * AllPostsImpl with this activity as its banner callback, installs PostsAdapter and asks for the
 * first page. onUpdate then moves the posts into the adapter on the UI thread. The first top bar
 * button leads to login or publishing and the second to a refresh. onActivityResult tells the
 * login and publish results apart by request code and refreshes the list after a successful
 * publish.
 */
package com.fenrora.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseListActivity;
import com.fenrora.library.AllPostsImpl;
import com.fenrora.library.HomeBanner;
import com.fenrora.res.SkinBuilder;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.util.Utility;

public final class BookClubActivity extends BaseListActivity<HomeBanner.IPosts> implements HomeBanner.BannerCallback {
	
	static final String TAG = "BookFriendClubActivity";
	
	static final int BOOKCLUBACTIVITY_REQUEST_CODE = 0;
	
	AllPostsImpl mPostsImpl;
	
	public BookClubActivity() {
		super();
		// Refresh is switched on in the constructor, before any lifecycle callback runs.
		super.setRefreshable(true);
	}

	@Override
	protected void createAdapter(int resid) {
		mPostsImpl = new AllPostsImpl(this);
		
		setTitle(R.string.book_friend_club_zh);
		
		if(ADiskPort.checkAccount()){
			setSrcForFirstTopBar(R.drawable.talk);
		}else {
			setSrcForFirstTopBar(R.drawable.talk);
		}
		setSrcForSecondTopBar(R.drawable.webactivity_bottombar_refresh);
		
		mAdapter = new PostsAdapter(this, R.layout.bookclub_posts_item);
		// mPostsImpl must be assigned above before this call, because execute calls its next().
		execute();
	}

	private static class PostsAdapter extends AbsBaseAdapter<HomeBanner.IPosts> {

		public PostsAdapter(AbsActivity context, int resid) {
			super(context, resid);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        // A recycled row already carries its ViewHolder as a tag, so the view lookups and the
	        // title colour are done only when a row is first inflated.
	        if (convertView != null) {
	        	holder = (ViewHolder)convertView.getTag();
	        } else {
	        	holder = new ViewHolder(mActivity);
	        	
	            convertView = mInflater.inflate(resid, null);
	            holder.ivStickyIcon = (ImageView)convertView.findViewById(R.id.sticky_icon);
	            holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
	            holder.tvTitle.setTextColor(SkinBuilder.mColorTextAppFirBG);
	            holder.tvNickName = (TextView)convertView.findViewById(R.id.nick_name);
	            holder.tvPostTime = (TextView)convertView.findViewById(R.id.post_time);
	            holder.tvReplyCount = (TextView)convertView.findViewById(R.id.reply_count);
	            
	            convertView.setTag(holder);
	        }
	        holder.update(mDataHolders.get(position));
			return convertView;
		}

		@Override
		public void open(int position) {
			// The chosen post is wrapped in a BookClubIntent and sent to the detail screen as the
			// "avrec" extra.
			BookClubIntent boolClubIntent = new BookClubIntent(mDataHolders.get(position));
			Intent intent = new Intent(mActivity, BookClubPostsDetailActivity.class);
	        intent.putExtra("avrec", boolClubIntent);
            mActivity.startActivity(intent);
		}
		
	}
	
	static class ViewHolder {
		ImageView ivStickyIcon;
		TextView tvTitle;
		TextView tvNickName;
		TextView tvPostTime;
		TextView tvReplyCount;
        private Activity activity;
        public ViewHolder(Activity context) {
        	activity = context;
        }
        void update(HomeBanner.IPosts banner) {
        	// Comparing against the literal means a null sticky value hides the icon instead of
        	// throwing. Only exactly "true" shows it. The post time must be non-null, since
        	// longValue unboxes it.
        	ivStickyIcon.setVisibility("true".equals(banner.getSticky()) ? View.VISIBLE : View.GONE); 
        	tvTitle.setText(banner.getTitle());
        	tvNickName.setText(banner.getNickname());
        	tvPostTime.setText(Utility.timestring_along(banner.getPost_time().longValue()));
        	tvReplyCount.setText(banner.getReply_count());
        }
	}

	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}
	
	@Override
	protected void execute() {
		mPostsImpl.next();
	}

	@Override
	protected void handleMessage(Message msg) {
		
	}

	@Override
	public void onUpdate() {
		// Adapter changes are posted to the UI thread, because list adapters may only be changed
		// there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideProgressBar();
				mAdapter.addHolders(mPostsImpl.getAllPosts(), true);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onFirstTopBarClick(View view) {
		// When checkAccount returns true, a toast appears and the login screen opens. Otherwise
		// the publish screen opens, and its result returns under request code 0.
		if(ADiskPort.checkAccount()){
			Toast.makeText(this, "发布帖子要先登录哦~亲", Toast.LENGTH_LONG).show();
			//登录
			requsetLogin();
		}else {
			//发帖子
			Intent intent = new Intent(this, PublishTopicsActivity.class);
			startActivityForResult(intent,BOOKCLUBACTIVITY_REQUEST_CODE);
		}
	}

	@Override
	protected void onSecondTopBarClick(View v) {
		updateData();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.no_account_tip:
			requsetLogin();
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	public void requsetLogin() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(BookClubActivity.this, com.fenrora.adisk.LoginActivity.class);
				// onActivityResult checks code 10 to tell a return from login apart from a return
				// from publishing.
				startActivityForResult(intent, 10);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10: returning from the login screen
		if(requestCode == 10){
			if(resultCode == RESULT_OK){
				if(ADiskPort.checkAccount()){
					setSrcForFirstTopBar(R.drawable.talk);
				}else {
					setSrcForFirstTopBar(R.drawable.talk);
				}
			}
		}
		if(requestCode == BOOKCLUBACTIVITY_REQUEST_CODE){
			//或者发表成功
			if(resultCode == RESULT_OK){
				updateData();
			}
		}
	}

	private void updateData() {
		showProgressBar();
		// The posts source and the adapter are both emptied, so an empty list shows under the
		// progress bar until refreshList brings fresh posts.
		mPostsImpl.getAllPosts().clear();
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		mPostsImpl.refreshList();
	}
}
