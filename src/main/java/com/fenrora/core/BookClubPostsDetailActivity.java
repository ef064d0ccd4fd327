/*
 * Shows one book-club post followed by its replies in a refreshable list. createAdapter reads the
 * post from the "avrec" intent extra, seeds AllPostsReplyImpl with it and calls execute, which
 * asks the loader for the replies of postsId. The loader reports back through onUpdate, which
 * copies getAllPostsReply() into the adapter on the UI thread. Row 0 is styled as the post header
 * and later rows as replies. The top-bar buttons open the login screen or PublishTopicsActivity,
 * and a RESULT_OK from the publish screen triggers updateData, which clears the list and reloads
 * it.
 */
package com.fenrora.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseListActivity;
import com.fenrora.api.net.OnImageReadyListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.core.util.PathHolder;
import com.fenrora.library.AllPostsReplyImpl;
import com.fenrora.library.HomeBanner;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.util.Utility;

import java.util.ArrayList;
import java.util.List;

public final class BookClubPostsDetailActivity extends
		BaseListActivity<HomeBanner.IPosts> implements
		HomeBanner.BannerCallback {
	static final String TAG = "BookFriendClubActivity";
	/**
	 * Static, so every instance shares the id of the most recently opened post; execute and
	 * updateData both read it.
	 */
	static String postsId;
	/**
	 * Request code for the publish screen; onActivityResult uses it to tell that result apart from
	 * the login result, which uses 10.
	 */
	static int POSTSDETAILACTIVITY_REQUEST_CODE = 0;

	BookClubIntent bookClub;
	AllPostsReplyImpl mPostsReplyImpl;
	/**
	 * Seed list handed to the loader through setRecslist; createAdapter starts it with the opened
	 * post.
	 */
	List<HomeBanner.IPosts> postslist = new ArrayList<HomeBanner.IPosts>();

	public BookClubPostsDetailActivity() {
		setRefreshable(true);
	}

	@Override
	protected void createAdapter(int resid) {
		bookClub = (BookClubIntent) getIntent().getSerializableExtra("avrec");
		// Without the extra there is no post to show, so the activity finishes before the loader
		// or adapter are created.
		if (bookClub == null) {
			this.finish();
			return;
		}
		postsId = bookClub.getPostsid();
		postslist.add(bookClub);
		mPostsReplyImpl = new AllPostsReplyImpl(this);
		setTitle(R.string.book_friend_club_posts_zh);
		// The same account test in onActivityResult picks this icon again after a login returns.
		if(ADiskPort.checkAccount()) {
			setSrcForFirstTopBar(R.drawable.liuyan);
		} else {
			setSrcForFirstTopBar(R.drawable.talk);
		}
		setSrcForSecondTopBar(R.drawable.webactivity_bottombar_refresh);
		mAdapter = new PostsAdapter(this, R.layout.bookclub_posts_reply_item);

		// The seed has to be set before execute so the loader starts from the opened post.
		mPostsReplyImpl.setRecslist(postslist);
		execute();
	}

	@Override
	public void onUpdate() {
		// Posted to the UI thread because the progress bar and adapter are views, and onUpdate may
		// be called from elsewhere.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressBar();
				mAdapter.addHolders(mPostsReplyImpl.getAllPostsReply(), true);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}

	@Override
	protected void execute() {
		mPostsReplyImpl.next(postsId);
	}

	@Override
	protected void onFirstTopBarClick(View view) {
		// When checkAccount() returns true, the user gets a toast and the login screen instead of
		// the reply screen.
		if(ADiskPort.checkAccount()) {
			Toast.makeText(BookClubPostsDetailActivity.this, "回复帖子要先登录哦~亲", Toast.LENGTH_LONG).show();
			requsetLogin();
		} else {
			// Expects the loader's list to be non-empty; entry 0 is wrapped as the post being
			// replied to.
			BookClubIntent bookClubIntent = new BookClubIntent((HomeBanner.IPosts) mPostsReplyImpl.getAllPostsReply().get(0));
			Intent intent = new Intent(this, PublishTopicsActivity.class);
			intent.putExtra("avrec", bookClubIntent);
			this.startActivityForResult(intent, POSTSDETAILACTIVITY_REQUEST_CODE);
		}
	}
	
	@Override
	protected void onSecondTopBarClick(View v) {
		updateData();
	}
	
	/**
	 * Posted through runOnUiThread so adapter and click handlers can call it; request code 10 is
	 * the one onActivityResult checks for login.
	 */
	public void requsetLogin() {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(BookClubPostsDetailActivity.this, com.fenrora.adisk.LoginActivity.class);
				startActivityForResult(intent, 10);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_account_tip:
			requsetLogin();
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful login the first top-bar icon is chosen again from the account state.
		if (requestCode == 10) { // 当前没有授权
			if (resultCode == Activity.RESULT_OK) {
				if(ADiskPort.checkAccount()) {
					setSrcForFirstTopBar(R.drawable.liuyan);
				} else {
					setSrcForFirstTopBar(R.drawable.talk);
				}

			}
		} else if (requestCode == POSTSDETAILACTIVITY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				updateData();
			}
		}
	}

	/**
	 * Clears the loader list and the adapter and notifies first, so old rows vanish while the
	 * progress bar shows. It then reseeds the loader and calls refreshList rather than next.
	 */
	private void updateData() {
		showProgressBar();
		mPostsReplyImpl.getAllPostsReply().clear();
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		postslist.add(bookClub);
		mPostsReplyImpl.setRecslist(postslist);
		mPostsReplyImpl.refreshList(postsId);
	}

	@Override
	protected void handleMessage(Message msg) {

	}

	/**
	 * Binds mDataHolders to rows and opens BookClubInformationActivity for a tapped row, behind
	 * the same account check as the top bar.
	 */
	private class PostsAdapter extends AbsBaseAdapter<HomeBanner.IPosts> {

		public PostsAdapter(AbsActivity context, int resid) {
			super(context, resid);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A recycled view keeps its ViewHolder in its tag, so the findViewById lookups run
			// only once per inflated row.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder(mActivity);
				convertView = mInflater.inflate(resid, null);
				holder.linPosts = (LinearLayout) convertView
						.findViewById(R.id.lin_posts);
				holder.lineUnderPosts = convertView
						.findViewById(R.id.line_under_posts);
				holder.tvPostsTitle = (TextView) convertView
						.findViewById(R.id.posts_title);
				holder.relPostsExplain = (RelativeLayout) convertView
						.findViewById(R.id.rel_posts_explain);
				holder.ivUserIcon = (ImageView) convertView
						.findViewById(R.id.user_icon);
				holder.tvNickName = (TextView) convertView
						.findViewById(R.id.nick_name);
				holder.tvReplyTime = (TextView) convertView
						.findViewById(R.id.reply_time);
				holder.tvDescription = (TextView) convertView
						.findViewById(R.id.description);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.reply_content);
				holder.tvPostTIme = (TextView) convertView
						.findViewById(R.id.post_time);
				convertView.setTag(holder);
			}

			// Background and divider are set on every bind because a recycled view may last have
			// shown row 0.
			holder.linPosts.setBackgroundResource(position == 0 ?
					R.color.posts_explain_bg
					:
					android.R.color.transparent);
			holder.lineUnderPosts.setVisibility(position == 0 ? View.VISIBLE
					: View.GONE);

			holder.update(mDataHolders.get(position), position);
			return convertView;
		}

		@Override
		public void open(int position) {
			if(ADiskPort.checkAccount()) {
				requsetLogin();
			} else {
				BookClubIntent bookClubIntent = new BookClubIntent(
						mDataHolders.get(position));
				Intent intent = new Intent(mActivity,
						BookClubInformationActivity.class);
				intent.putExtra("avrec", bookClubIntent);
				mActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Holds one row's views and binds a post into them; it is also the listener NetworkIconCache
	 * calls back with avatar bitmaps.
	 */
	class ViewHolder implements OnImageReadyListener {

		private NetworkIconCache imageQue;
		LinearLayout linPosts;
		View lineUnderPosts;
		TextView tvPostsTitle;
		RelativeLayout relPostsExplain;
		ImageView ivUserIcon;
		TextView tvNickName;
		TextView tvReplyTime;
		TextView tvDescription;
		TextView tvContent;
		TextView tvPostTIme;
		/**
		 * URL last bound to this row; onImageReady compares against it so a late image for an
		 * earlier post is dropped.
		 */
		String avatarUrl;

		private Activity activity;

		public ViewHolder(Activity context) {
			this.activity = context;
			imageQue = NetworkIconCache.getInstance();
		}

		void update(HomeBanner.IPosts banner, int position) {
			// Row 0 shows the title and post time and hides the reply time; other rows do the
			// reverse, and every bind resets all three.
			if (position == 0) {
				tvPostsTitle.setText(banner.getTitle());
				tvPostsTitle.setVisibility(View.VISIBLE);
				tvPostTIme.setText(Utility.timestring_along(banner
						.getPost_time()));
				tvPostTIme.setVisibility(View.VISIBLE);
				tvReplyTime.setVisibility(View.GONE);
			} else {
				tvPostsTitle.setVisibility(View.GONE);
				tvPostTIme.setVisibility(View.GONE);
				tvReplyTime.setVisibility(View.VISIBLE);
				tvReplyTime.setText(Utility.timestring_along(banner
						.getPost_time()));
			}
			tvNickName.setText(banner.getNickname());
			tvDescription.setText(banner.getDescription());
			tvContent.setText(banner.getContent());

			avatarUrl = banner.getAvatar();
			// A cached bitmap is shown at once; on null a placeholder is shown, and the holder,
			// passed as listener, may later receive onImageReady.
			Bitmap bit = imageQue.getImage(this, PathHolder.BEFORE_REC,
					banner.getAvatar());
			if (bit == null) {
				ivUserIcon.setImageResource(R.drawable.icon_user_reply_posts);
			} else {
				ivUserIcon.setImageBitmap(bit);
			}
		}

		@Override
		public void onImageReady(final String url, final Bitmap bitmap) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Example: a recycled row rebound from avatar A to avatar B ignores a late
					// callback for A, because avatarUrl is now B.
					if (url == null || !url.equals(avatarUrl))
						return;
					ivUserIcon.setImageBitmap(bitmap);
				}
			});
		}

		@Override
		public void onImageFailure(TaskStatus status) {
		}

		@Override
		public Context getContext() {
			return activity.getApplicationContext();
		}
	}
}
