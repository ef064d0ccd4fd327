/*
 * Shows a paged, pull-to-refresh list of forum replies fetched from the "v1/forum/others-replies"
 * endpoint. setItemLayout does the setup: it reads intent extras, installs the adapter, wires the
 * pull listener and starts the first load through execute. loadReplies sends the request. The
 * success callback runs parseReplies, which appends to the shared posts list and advances page,
 * then posts updateList to the UI thread to redraw and turn load-more on or off from "has_more".
 * Refresh clears posts and resets page to 1 before fetching. Load-more fetches the current page
 * and appends it.
 */
package com.fenrora.bookclub.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BasePullRefreshListActivity;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.api.network.IntentHelper;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.library.BookClubBanner;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.view.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookClubAllReplyMePostsActivity extends
		BasePullRefreshListActivity<BookClubBanner.IPosts> implements
		PullRefreshListView.PullRefreshListener {
	public static final String TOPIC_ID = "topic_id";
	static final String TAG = "BookFriendClubActivity";
	public static final String ON_LOAD = "onLoad";
	static int count = 0;
	private String userId;
	private String title;
	private boolean hasMore = false;

	/**
	 * Accumulates replies across every page loaded so far; only reload empties it, so each
	 * updateList hands the adapter the whole history, not just the latest page.
	 */
	List<BookClubBanner.IPosts> posts = new ArrayList<BookClubBanner.IPosts>();

	/**
	 * One-based page requested next. It advances only when a response carries at least one reply,
	 * so an empty page is asked for again on the next load-more.
	 */
	private int page = 1;

	/**
	 * Holds the row's views and also receives async avatar loads. avatarUrl records which URL the
	 * row currently wants, so a late bitmap for a recycled row is dropped.
	 */
	class ReplyMeViewHolder implements BitmapTaskListener {
		ImageView icon;
		TextView nickName;
		TextView description;
		TextView time;
		TextView quotedContent;
		TextView content;
		private Activity activity;    
		private NetworkIconCache imageLoader;
		private String avatarUrl;
		public ReplyMeViewHolder(Activity activity) {
			this.activity = activity;
			imageLoader = NetworkIconCache.getInstance();
		}

		void bind(BookClubBanner.IPosts posts, int position) {
			nickName.setText(posts.getReply_Author_Nickname());	
			description.setText(posts.getReply_Author_Description());
			// The quoted reply text is preferred; when it is null or empty, the topic title fills
			// the quoted area instead.
			if (!TextUtils.isEmpty(posts.getReply_Quoted_Reply_Content())) {
				quotedContent.setText(posts.getReply_Quoted_Reply_Content());
			} else {
				quotedContent.setText(posts.getTopic_Title());
			}

			content.setText(posts.getReply_Content());
			// The timestamp is in seconds and timeAgo takes milliseconds; the 1000L factor makes
			// the product a long, e.g. 1500000000 becomes 1500000000000 without int overflow.
			time.setText(FileUtils.timeAgo(posts.getReply_Post_Time() * 1000L));
			avatarUrl = posts.getTopic_Avatar();
			// The holder passes itself as listener. When no bitmap comes back here, the
			// placeholder below shows until onBitmapLoaded supplies one.
			Bitmap b = imageLoader.getBitmap(this, AppPaths.REC_DIR,
					posts.getTopic_Avatar());
			User user = new User();
			user.id = posts.getReply_Id();
			user.nickName = posts.getReply_Author_Nickname();
			if (b != null) {
				icon.setImageBitmap(b);
			} else {
				icon.setImageResource(R.drawable.icon_user_reply_posts);
			}
			
		}

		@Override
		public void onBitmapLoaded(final String url, final Bitmap bitmap) {
			// The load callback may come off the UI thread, so the view update is posted to it.
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The row may have been rebound to another post since the request; only a
					// matching URL may change the icon.
					if (TextUtils.equals(url, avatarUrl)) {
						icon.setImageBitmap(bitmap);
					}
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

	@Override
	protected void setItemLayout(int layoutId) {
		// Used as the one-time setup hook: the layout id argument is not used, and the item layout
		// is fixed below.
		Intent i = getIntent();
		userId = i.getStringExtra("user_id");
		title = i.getStringExtra(BookClubIntent.ALL_POSTS_TITLE);
		// A missing or empty title extra falls back to the default, which showEmptyTip also checks
		// for.
		if (TextUtils.isEmpty(title)) {
			setTitle("回复我的");
		} else {
			setTitle(title);
		}
		adapter = new ReplyMeAdapter(this, R.layout.bookclub_all_reply_me_posts_item);

		pullRefreshListView.setPullRefreshEnable(true);
		// Load-more stays off until a response reports "has_more".
		pullRefreshListView.setPullLoadEnable(false);
		pullRefreshListView.setPullRefreshListViewListener(this);
		execute();
	}

	private class ReplyMeAdapter extends AbsBaseAdapter<BookClubBanner.IPosts> {

		public ReplyMeAdapter(AbsActivity activity, int layoutId) {
			super(activity, layoutId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReplyMeViewHolder viewHolder = null;
			// A recycled row already carries its holder in the tag, so views and theme are set up
			// only once per inflated row.
			if (convertView != null) {
				viewHolder = (ReplyMeViewHolder) convertView.getTag();
			} else {
				viewHolder = new ReplyMeViewHolder(activity);
				convertView = inflater.inflate(layoutId, null);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.reply_me_user_icon);
				viewHolder.nickName = (TextView) convertView
						.findViewById(R.id.reply_me_nick_name);
				viewHolder.description = (TextView) convertView
						.findViewById(R.id.description);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.reply_me_time);
				viewHolder.quotedContent = (TextView) convertView
						.findViewById(R.id.quoted_reply_content);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.reply_me_content);
				
				ThemeManager.applyImageFilter(viewHolder.icon);
				ThemeManager.setCardBackground(viewHolder.quotedContent);
				ThemeManager.setGrayText(viewHolder.nickName);
				ThemeManager.setGrayText(viewHolder.content);
				ThemeManager.setDarkText(viewHolder.description);
				ThemeManager.setDarkText(viewHolder.time);
				ThemeManager.setDarkText(viewHolder.quotedContent);
				
				convertView.setTag(viewHolder);
			}
			viewHolder.bind(items.get(position), position);
			// Applied on every bind, including recycled rows, so each row gets a fresh press
			// drawable.
			convertView.setBackgroundDrawable(ThemeManager.createPressDrawable());
			return convertView;
		}

		@Override
		public void handleItemClick(int position) {

			// Click positions at 1 or above are shifted down by one, so positions 0 and 1 both
			// open item 0 and position 3 opens item 2.
			int pos = position;
			if (pos >= 1) {
				--pos;
			}
			// The detail screen gets topic fields copied into a serializable BookClubIntent under
			// the "avrec" key.
			BookClubIntent record = new BookClubIntent(items.get(pos));
			Intent i = new Intent(activity, BookClubPostsDetailActivity.class);
			i.putExtra("avrec", record);
			activity.startActivity(i);
		}
	}

	void parseReplies(JSONObject jsonObject) {
		// A missing "has_more" reads as false, which ends paging.
		hasMore = jsonObject.optBoolean("has_more");
		// A missing or non-array "replies" leaves size at 0, so nothing is added and page stays
		// put.
		JSONArray jarray = jsonObject.optJSONArray("replies");
		int size = 0;
		if (jarray != null) {
			size = jarray.length();
		}
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				JSONObject o = jarray.optJSONObject(i);
				BookClubBanner.IPosts post = new BookClubBanner.PostsImpl(o);
				posts.add(post);
			}
			page++;
		}
	}

	public void updateList() {
		adapter.setItems(posts, true);
		adapter.notifyDataSetChanged();
		// Shows the empty view whenever the accumulated list is empty, including after a refresh
		// that returned nothing.
		if (posts.size() == 0) {
			showEmptyTip();
		}
		stopLoading();
		if (hasMore) {
			pullRefreshListView.setPullLoadEnable(true);
		} else {
			pullRefreshListView.setPullLoadEnable(false);
		}
	}

	/**
	 * Both spinners are stopped because the caller does not track whether a refresh or a load-more
	 * started the request.
	 */
	public void stopLoading() {
		pullRefreshListView.stopRefresh();
		pullRefreshListView.stopLoadMore();
	}

	@Override
	protected void execute() {
		loadReplies();
	}

	@Override
	public void showError(TaskStatus status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BookClubAllReplyMePostsActivity.this.stopLoading();
				FileUtils.showErrorToast(BookClubAllReplyMePostsActivity.this,
						status);
			}
		});
	}

	private void loadReplies() {
		// The page number goes in the query; after two non-empty pages it sends p=3.
		HttpHelper.getJson(this, SynchroApi.baseUrl + "v1/forum/others-replies?p=" + page,
				new HttpHelper.SuccessCallback() {

					@Override
					public void onSuccess(String responseJson) {
						JSONObject jsonObject = null;
						try {
							// An unparseable body is logged, and no posts are added.
							jsonObject = new JSONObject(responseJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (null != jsonObject) {
							parseReplies(jsonObject);
						}
						// Parsing happens on the callback's thread; only the adapter and list view
						// updates are moved to the UI thread.
						BookClubAllReplyMePostsActivity.this
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateList();
									}
								});
					}
				}, new HttpHelper.FailureCallback() {
					
					@Override
					public void onFailure(int status) {
						// Failure just stops the spinners; the list keeps whatever was loaded and
						// page is unchanged.
						stopLoading();
					}
				});
	}

	/*
	 * 初次数据未加载到时显示的內容
	 */
	public void showEmptyTip() {
		// The headline appears only for the default titles; any other title gets an empty headline
		// with the same subtext and a button that opens the book club.
		showEmptyView(
				R.drawable.empty_message,
				(TextUtils.isEmpty(title) || "回复我的".equals(title) || "我的回复".equals(title))
						? "还没有收到过回复" : "",
				"一定是我刷的存在感还不够", "书友吧", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.openBookClub(BookClubAllReplyMePostsActivity.this);
					}
				});
	}

	/**
	 * Clears the list and resets page before the request, so the response replaces the old rows
	 * instead of appending to them. Load-more is disabled until updateList decides again.
	 */
	private void reload() {
		pullRefreshListView.setPullLoadEnable(false);
		posts.clear();
		page = 1;
		loadReplies();
	}

	@Override
	public void onRefresh() {
		reload();
	}

	@Override
	public void onLoadMore() {
		// Load-more reuses execute, which requests the current page and appends it.
		execute();
	}

	@Override
	public void setViewColor() {
		
	}

}
