/*
 * Shows a paged, pull-to-refresh list of the forum replies posted by one user, fetched from
 * "v1/forum/users/{id}/replies". setItemLayout resolves which user to show from the intent,
 * installs the adapter, wires the pull listener and starts the first load. The success callback
 * parses the JSON into the shared posts list, advances page, and posts updateList to the UI
 * thread. Each row shows the user's reply under whatever it answered: the quoted reply when one is
 * present, otherwise the topic. Refresh resets posts and page to 1; load-more appends the current
 * page.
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

public final class BookClubAllUserReplyPostsActivity extends
		BasePullRefreshListActivity<BookClubBanner.IPosts> implements
		PullRefreshListView.PullRefreshListener {
	public static final String TOPIC_ID = "topic_id";
	static final String TAG = "BookFriendClubActivity";
	public static final String ON_LOAD = "onLoad";

	static int count = 0;
	private int userId;
	private String title;
	/**
	 * Shared by every row holder and overwritten on each bind, so it only holds the last bound
	 * row's cache lookup.
	 */
	public Bitmap avatarBitmap;
	private boolean hasMore = false;

	/**
	 * All replies loaded so far across pages; only reload clears it.
	 */
	List<BookClubBanner.IPosts> posts = new ArrayList<BookClubBanner.IPosts>();

	/**
	 * One-based page to request next; it advances only when a response has at least one reply.
	 */
	private int page = 1;

	/**
	 * Row view holder and async avatar listener. avatarUrl holds the URL this row last asked for,
	 * so stale loads for recycled rows are ignored.
	 */
	class UserReplyViewHolder implements BitmapTaskListener {
		ImageView avatar;
		TextView nickName;
		TextView time;
		TextView content;
		TextView replyContent;
		private Activity activity;
		private NetworkIconCache imageLoader;
		private String avatarUrl;

		public UserReplyViewHolder(Activity activity) {
			this.activity = activity;
			imageLoader = NetworkIconCache.getInstance();
		}

		void bind(BookClubBanner.IPosts posts, final int position) {
			JSONObject jObject;
			// The quoted reply arrives as a JSON string. If it fails to parse, jObject stays an
			// empty object, so optString yields "" and optLong yields 0, which timeAgo receives as
			// 0 ms.
			if (!TextUtils.isEmpty(posts.getReply_Quoted_Reply())) {
				jObject = new JSONObject();
				try {
					jObject = new JSONObject(posts.getReply_Quoted_Reply());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONObject author = jObject.optJSONObject("author");
				// A missing "author" becomes an empty object, so the nickname and avatar URL fall
				// back to "".
				if (author == null) {
					author = new JSONObject();
				}
				String url =author.optString("avatar");
				avatarUrl = url;
				
				avatarBitmap = imageLoader.getBitmap(this,AppPaths.REC_DIR,url);
				nickName.setText(author.optString(
						"nickname"));
				content.setText(jObject.optString("content"));
				// Seconds become milliseconds through a long product, e.g. 1500000000 becomes
				// 1500000000000.
				time.setText(FileUtils.timeAgo(jObject.optLong("post_time") * 1000L));

			} else {
				nickName.setText(posts.getTopic_Nickname());
				content.setText(posts.getTopic_Content());
				time.setText(FileUtils.timeAgo(posts.getTopic_Last_touched() * 1000L));
				avatarUrl = posts.getTopic_Avatar();
				avatarBitmap =imageLoader.getBitmap(this, AppPaths.REC_DIR,
						posts.getTopic_Avatar());
			}

			replyContent.setText(posts.getReply_Content());
			// When the cache gives no bitmap right away, the placeholder shows until
			// onBitmapLoaded swaps in the loaded avatar.
			if (avatarBitmap != null) {
				avatar.setImageBitmap(avatarBitmap);
			} else {
				avatar.setImageResource(R.drawable.icon_user_reply_posts);
			}
		
		}

		@Override
		public void onBitmapLoaded(final String url, final Bitmap bitmap) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only applied if the row still wants this URL; a recycled row may have moved
					// on.
					if (TextUtils.equals(url, avatarUrl))
						avatar.setImageBitmap(bitmap);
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
		Intent i = getIntent();
		// An absent extra gives -1, which is kept and sent in the URL as users/-1. Only an
		// explicit 0 is replaced by the signed-in user's id.
		userId = i.getIntExtra("user_id", -1);
		if (userId == 0) {
			userId = SynchroApi.currentUser.id;
		}
		// A missing or empty title falls back to the default; showEmptyTip compares against that
		// same default.
		title = i.getStringExtra(BookClubIntent.ALL_POSTS_TITLE);
		if (TextUtils.isEmpty(title)) {
			setTitle("我的回复");
		} else {
			setTitle(title);
		}

		adapter = new UserReplyAdapter(this, R.layout.bookclub_all_user_reply_posts_item);

		pullRefreshListView.setPullRefreshEnable(true);
		// Load-more stays off until a response reports "has_more".
		pullRefreshListView.setPullLoadEnable(false);
		pullRefreshListView.setPullRefreshListViewListener(this);
		execute();
	}

	private class UserReplyAdapter extends
			AbsBaseAdapter<BookClubBanner.IPosts> {

		public UserReplyAdapter(AbsActivity activity, int layoutId) {
			super(activity, layoutId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserReplyViewHolder viewHolder = null;
			if (convertView != null) {
				viewHolder = (UserReplyViewHolder) convertView.getTag();
			} else {
				viewHolder = new UserReplyViewHolder(activity);
				convertView = inflater
						.inflate(layoutId, null);
				// Theme and view lookups run only when a row is first inflated; recycled rows
				// reuse the holder stored in the tag.
				ThemeManager.applyItemBackground(activity, convertView.findViewById(R.id.rel_user_quoted_reply));

				viewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.user_quoted_reply_icon);
				viewHolder.nickName = (TextView) convertView
						.findViewById(R.id.user_quoted_reply_nickname);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.user_quoted_reply_post_time);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.user_quoted_reply_content);

				viewHolder.replyContent = (TextView) convertView
						.findViewById(R.id.user_reply_content);
				
				ThemeManager.applyImageFilter(viewHolder.avatar);
				ThemeManager.setCardBackground(viewHolder.content);
				ThemeManager.setGrayText(viewHolder.nickName);
				ThemeManager.setGrayText(viewHolder.replyContent);
				ThemeManager.setDarkText(viewHolder.time);
				ThemeManager.setDarkText(viewHolder.content);
				
				convertView.setTag(viewHolder);
			}
			viewHolder.bind(items.get(position), position);
			convertView.setBackgroundDrawable(ThemeManager.createPressDrawable());
			return convertView;
		}

		@Override
		public void handleItemClick(int position) {

			// Positions at 1 or above are shifted down by one, so positions 0 and 1 both open item
			// 0 and position 4 opens item 3.
			int pos = position;
			if (pos >= 1) {
				--pos;
			}
			// Only topic fields are copied into the serializable BookClubIntent, so the detail
			// screen opens the topic the reply belongs to.
			BookClubIntent record = new BookClubIntent(items.get(pos));
			Intent i = new Intent(activity, BookClubPostsDetailActivity.class);
			i.putExtra("avrec", record);
			activity.startActivity(i);
		}
	}

	void parseReplies(JSONObject jsonObject) {
		// A missing "has_more" is false, which disables load-more in updateList.
		hasMore = jsonObject.optBoolean("has_more");
		JSONArray jarray = jsonObject.optJSONArray("replies");
		// A missing "replies" array counts as zero items, leaving both posts and page unchanged.
		int size = jarray != null ? jarray.length() : 0;
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				JSONObject o = jarray.optJSONObject(i);
				BookClubBanner.IPosts reply = new BookClubBanner.PostsImpl(o);
				BookClubAllUserReplyPostsActivity.this.posts.add(reply);
			}
			page++;
		}
	}

	public void loadReplies() {
		// userId and page go into the path and query, e.g. user 7 on page 2 requests
		// users/7/replies?p=2.
		HttpHelper.getJson(this, SynchroApi.baseUrl 
				+ "v1/forum/users/" +userId+ "/replies?p=" +page,
				new HttpHelper.SuccessCallback() {

					@Override
					public void onSuccess(String responseJson) {
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(responseJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (null != jsonObject) {
							parseReplies(jsonObject);
						}
						// Parsing stays on the callback thread; only the view updates are posted
						// to the UI thread.
						BookClubAllUserReplyPostsActivity.this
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
						// On failure only the spinners stop; posts, page and the adapter are left
						// as they were.
						stopLoading();
					}
				});
	}

	/*
	 * 初次数据未加载到时显示的內容
	 */
	public void showEmptyTip() {
		// The headline shows only when the title is exactly the default; other titles get an empty
		// headline with the same subtext and book-club button.
		showEmptyView(R.drawable.empty_message,
				"我的回复".equals(title) ? "还没有发布过回复" : "",
				"老师说，回复是一种美德", "书友吧", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.openBookClub(BookClubAllUserReplyPostsActivity.this);
					}
				});
	}

	private void updateList() {
		// setItems is skipped when the list is empty, so the adapter keeps whatever items it
		// already holds.
		if (posts.size() > 0) {
			adapter.setItems(posts, true);
		}
		adapter.notifyDataSetChanged();
		stopLoading();
		if (hasMore) {
			pullRefreshListView.setPullLoadEnable(true);
		} else {
			pullRefreshListView.setPullLoadEnable(false);
		}
		// Pull-to-refresh is turned back on after every successful response.
		pullRefreshListView.setPullRefreshEnable(true);

	}

	/**
	 * The list is emptied and page reset before the request, so the response replaces the rows
	 * rather than appending. Load-more stays off until the response decides.
	 */
	private void reload() {
		pullRefreshListView.setPullLoadEnable(false);
		posts.clear();
		page = 1;
		loadReplies();
	}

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
				BookClubAllUserReplyPostsActivity.this.stopLoading();
				FileUtils.showErrorToast(BookClubAllUserReplyPostsActivity.this,
						status);
			}
		});
	}

	@Override
	public void onRefresh() {
		reload();
	}

	@Override
	public void onLoadMore() {
		// Load-more calls execute, which fetches the current page and appends it.
		execute();
	}

	@Override
	public void setViewColor() {
		
	}

}
