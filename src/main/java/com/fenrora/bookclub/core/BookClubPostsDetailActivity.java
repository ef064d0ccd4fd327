/*
 * Shows one forum topic and its replies in a pull-to-refresh list, with the topic at item 0 and
 * reply pages fetched from the forum replies endpoint. The topic comes either serialized in the
 * launching Intent or is fetched by id; execute() then sets the favorite icon and calls
 * loadReplies, parseReplies appends each page to the shared posts list, and onRepliesLoaded hands
 * that list to RepliesAdapter and decides whether pull-to-load stays on. currentPage, totalPages
 * and lordOnly are shared by the drop menu, the page dialog, the pull gestures and the publish
 * result, and the page-jumping paths reset posts to just the topic before reloading. Favorite,
 * unfavorite and report requests run in AsyncTasks and post their UI outcome through mHandler.
 */
package com.fenrora.bookclub.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.adisk.UriTemplate;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.ReaderHistoryAdapter;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.BitmapRecycler;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.library.HomeBanner.IPosts;
import com.fenrora.library.HomeBanner.PostsImpl;
import com.fenrora.library.HomeBanner.PostsImpl.Images;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.util.ImageLoader2;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list listener so a pull down calls onRefresh (reload page 1) and a pull up calls
 * onLoadMore (append the next page).
 */
public final class BookClubPostsDetailActivity extends AbsActivity implements
		PullRefreshListView.PullRefreshListViewListener {

	/**
	 * Static, so the AsyncTasks and URL builders read it without an instance; onCreate or
	 * loadTopic overwrites it each time a topic is opened.
	 */
	static int topicId;
	private BookClubIntent topic;
	private String starred;
	private LoadingDialog loadingDialog;
	private boolean scrollToEnd;
	private int authorId;
	/**
	 * Holds whichever choice dialog was built last, the reply menu or the report reasons, so the
	 * next one can hide it and onDestroy can dismiss it.
	 */
	BaseDialog reportDialog;
	RepliesAdapter repliesAdapter;

	PullRefreshListView repliesList;
	ImageView favoriteIcon;
	TextView pageText;
	RelativeLayout bottomBar;
	View titleBar;
	LinearLayout imageContainer;
	public static final String TOPIC_ID_KEY = "topic_id";
	static final String TAG = "BookFriendClubActivity";
	int pageSize = 40;
	/**
	 * Request code for the publish screen; login uses 10, which onActivityResult ignores.
	 */
	static int publishRequestCode = 0;
	/**
	 * 48dp in pixels, the slide distance of the bottom bar animations.
	 */
	int bottomBarHeight;
	TranslateAnimation showAnimation;
	TranslateAnimation hideAnimation;
	/**
	 * reportType and reportTargetId are joined as "type:id" in the report body, and reportReason
	 * is a numeric string parsed back to an int in ReportTask.
	 */
	String reportType;
	String reportTargetId;
	String reportReason;
	/**
	 * Taken from the response's "total_page"; 0 makes the page label unclickable and shows "0/0".
	 */
	int totalPages;
	Dialog pageDialog;

	/**
	 * When true, loadReplies adds author=authorId so only the topic author's replies are fetched.
	 */
	private boolean lordOnly = false;
	/**
	 * Index 0 holds the topic and reply pages follow in load order; the same list is passed to
	 * RepliesAdapter.setItems.
	 */
	List<IPosts> posts = new ArrayList<IPosts>();
	/**
	 * One-based page sent as the p parameter; parseReplies replaces it with the "page" value the
	 * server returns.
	 */
	private int currentPage = 1;

	/**
	 * Builds a popup under the top-bar button with an author-only toggle and a report entry; only
	 * the toggle that matches lordOnly is made visible.
	 */
	private void showDropMenu(View anchor) {
		final PopupWindow popup = new PopupWindow(anchor,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 120dp converted to pixels, e.g. 360 px at density 3.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				120, getResources().getDisplayMetrics());
		popup.setOutsideTouchable(true);
		// A background drawable is set with setOutsideTouchable so that a touch outside the popup
		// can dismiss it.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final View menuView = LayoutInflater.from(this).inflate(
				R.layout.bookclub_post_detail_dropmenu, null);

		TextView tv = null;
		if (lordOnly) {
			tv = (TextView) menuView.findViewById(R.id.tv_cancel_look_lord);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv = (TextView) menuView.findViewById(R.id.tv_look_lord);
			tv.setVisibility(View.VISIBLE);
		}
		TextView accusation = (TextView) menuView
				.findViewById(R.id.tv_accusation);
		accusation.setVisibility(View.VISIBLE);
		ThemeManager.setPrimaryText(tv);
		ThemeManager.setPrimaryText(accusation);
		// Both toggle listeners reset posts to the topic and page 1, turn pull-to-load off until
		// onRepliesLoaded decides again, and reload with the new filter.
		menuView.findViewById(R.id.tv_look_lord).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						popup.dismiss();
						loadingDialog.show();
						repliesList.setPullLoadEnable(false);
						lordOnly = true;
						posts.clear();
						posts.add(topic);
						currentPage = 1;
						loadReplies(true);
					}
				});
		menuView.findViewById(R.id.tv_cancel_look_lord).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						popup.dismiss();
						loadingDialog.show();
						repliesList.setPullLoadEnable(false);
						lordOnly = false;
						posts.clear();
						posts.add(topic);
						currentPage = 1;
						loadReplies(false);
					}
				});
		accusation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				// A true result from tryLoadSession is handled as not logged in: the login screen
				// opens and a toast asks the user to log in.
				if (SynchroApi.tryLoadSession()) {
					requsetLogin();
					Toast.makeText(BookClubPostsDetailActivity.this, "请您先登录",
							Toast.LENGTH_SHORT).show();
				} else {
					// Becomes "forum:topics:<topicId>" in the report body.
					reportType = "forum:topics";
					reportTargetId = String.valueOf(topicId);
					showReportDialog();
				}
			}
		});

		popup.setContentView(menuView);
		popup.setWidth(width);
		popup.showAsDropDown(anchor);
		popup.setFocusable(true);

	}

	/**
	 * 收藏当前帖子
	 */
	class FavoriteAddTask extends AsyncTask<String, Integer, String> {

		/**
		 * Runs on the AsyncTask's background thread: fills topicId into starredTopicUrl and sends
		 * an empty PUT. The outcome is posted to mHandler so the spinner, the toast and the icon
		 * change on the UI thread; the returned null is not used.
		 */
		protected String requestFavorite(String... params) {
			String url = SynchroApi.starredTopicUrl.replace("{topic_id}", ""
					+ topicId);
			final boolean success = HttpUtils2.putEmpty(url);

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					loadingDialog.dismiss();
					if (success) {
						ToastHelper.show(BookClubPostsDetailActivity.this,
								"收藏成功～");
						// Stored as the string "true" because execute and onClick compare against
						// that literal.
						starred = "true";
						setFavoriteIcon(true);
					} else
						ToastHelper.show(BookClubPostsDetailActivity.this,
								"请求发送失败，请重试～");
				}
			});
			return null;
		}

		@Override
		protected String doInBackground(String... names) {
			return requestFavorite(names);
		}
	}

	/**
	 * Builds the page URL and appends the parsed replies to posts. Example: topicId 57, authorId
	 * 9, page 2 with onlyLord gives baseUrl + "v1/forum/replies/57?author=9&p=2"; without it the
	 * URL is "...57?p=2".
	 */
	private void loadReplies(boolean onlyLord) {
		String url = "";
		if (onlyLord) {
			url = SynchroApi.baseUrl + "v1/forum/replies/" + topicId
					+ "?author=" + authorId + "&p=" + currentPage;
		} else {
			url = SynchroApi.baseUrl + "v1/forum/replies/" + topicId + "?p="
					+ currentPage;
		}
		HttpHelper.getJson(this, url, new HttpHelper.SuccessCallback() {

			@Override
			public void onSuccess(String json) {
				// On a parse error jo stays null, so the indicators are closed here and nothing is
				// appended.
				JSONObject jo = null;
				try {
					jo = new JSONObject(json);

				} catch (JSONException e) {

					e.printStackTrace();
					if (loadingDialog != null)
						loadingDialog.dismiss();
					finishLoading();
					ToastHelper.show(BookClubPostsDetailActivity.this,
							"请求发送失败，请重试～");
				}
				if (jo != null) {
					// parseReplies appends to posts and updates the page state; onRepliesLoaded
					// then refreshes the adapter.
					int replyCount = parseReplies(jo);
					onRepliesLoaded(replyCount);
				}
			}
		}, new HttpHelper.FailureCallback() {

			@Override
			public void onFailure(int status) {

				// On failure only the indicators close; posts keeps whatever the caller left in
				// it.
				finishLoading();
				if (loadingDialog != null)
					loadingDialog.dismiss();

			}
		});
	}

	/**
	 * Used when the Intent carries no topic: fetches it by topicId, replaces topicId with the id
	 * in the response, seeds posts with the topic and then runs execute to load replies.
	 */
	private void loadTopic() {
		HttpHelper.getJson(this, SynchroApi.forumTopicItemUrl + topicId,
				new HttpHelper.SuccessCallback() {

					@Override
					public void onSuccess(String json) {
						JSONObject jo = null;
						try {
							jo = new JSONObject(json);

						} catch (JSONException e) {

							e.printStackTrace();
						}
						if (jo != null) {
							PostsImpl posts = new PostsImpl(jo);

							topicId = posts.getPostsid();
							topic = new BookClubIntent(posts);
							starred = topic.getStarred();
							authorId = topic.getUserId();
							BookClubPostsDetailActivity.this.posts.add(topic);
							execute();

						}
					}
				}, new HttpHelper.FailureCallback() {

					@Override
					public void onFailure(int status) {
						// The failure callback is moved to the UI thread before it touches the
						// list and the dialog.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								finishLoading();
								if (loadingDialog != null
										&& loadingDialog.isShowing())
									loadingDialog.dismiss();

							}
						});
					}
				});
	}

	/**
	 * Sends the topic as the record being answered plus its id; the result comes back in
	 * onActivityResult under publishRequestCode.
	 */
	private void openPublish() {
		Intent intent = new Intent(BookClubPostsDetailActivity.this,
				PublishTopicsActivity.class);

		intent.putExtra("avrec", topic);
		intent.putExtra(TOPIC_ID_KEY, topic.getPostsid());

		startActivityForResult(intent, publishRequestCode);
	}

	/**
	 * Shows the spinner first; the task's posted Runnable dismisses it.
	 */
	private void removeFavorite() {
		loadingDialog.show();
		new FavoriteRemoveTask().execute();

	}

	private void addFavorite() {

		loadingDialog.show();
		new FavoriteAddTask().execute();

	}

	class FavoriteRemoveTask extends AsyncTask<String, Integer, String> {

		/**
		 * Same template as the favorite task but sends DELETE; the result is posted to mHandler
		 * for UI updates.
		 */
		protected String requestUnfavorite(String... params) {
			String url = SynchroApi.starredTopicUrl.replace("{topic_id}", ""
					+ topicId);

			final boolean success = HttpUtils2.deleteRequest(url);

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					loadingDialog.dismiss();
					if (success) {
						ToastHelper.show(BookClubPostsDetailActivity.this,
								"取消收藏成功～");
						// Any value other than "true" makes the next tap on the icon take the add
						// path.
						starred = "flase";
						setFavoriteIcon(false);
					} else
						ToastHelper.show(BookClubPostsDetailActivity.this,
								"请求发送失败，请重试～");
				}
			});
			return null;
		}

		@Override
		protected String doInBackground(String... names) {
			return requestUnfavorite(names);
		}
	}

	/**
	 * Holds the views of one list row, which contains both the topic layout used at position 0 and
	 * the reply layout used elsewhere. It is the BitmapTaskListener for reply avatar loads.
	 */
	class PostsViewHolder implements BitmapTaskListener {
		ImageView avatarOne;
		TextView dateOne;
		public LinearLayout headerLayout;

		TextView nickNameOne;
		TextView signOne;
		TextView contentOne;
		TextView floorText;
		TextView referenceText;
		ImageView avatar;

		TextView nickName;
		TextView sign;
		TextView content;
		TextView date;
		TextView title;
		LinearLayout imageContainer;
		TextView replyCount;
		ImageView stickyIcon;
		RelativeLayout postsLayout;
		RelativeLayout commentLayout;
		/**
		 * Screen width minus 12dp; topic images wider than this are scaled down.
		 */
		private int imageMaxWidth = 0;
		private Activity activity;
		private NetworkIconCache imageLoader;
		private String avatarUrl;
		@Override
		public Context getContext() {
			// Returns the application context so loaders holding the listener need not keep the
			// activity.
			return activity.getApplicationContext();
		}
		public PostsViewHolder(Activity activity) {
			this.activity = activity;
			imageLoader=NetworkIconCache.getInstance();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			float density = this.activity.getResources()
					.getDisplayMetrics().density;
			// Example: 1080 px wide at density 3 gives 1080 - (int)(36.5) = 1044.
			imageMaxWidth = dm.widthPixels - (int) (12f *density + 0.5f);
		}
		/**
		 * Position 0 is filled from the activity's topic field and only its image list comes from
		 * p; other positions are filled from p and switch to the comment layout.
		 */
		void bindPosts(IPosts p, int position) {

			if (position == 0) {
				if (!ThemeManager.nightMode)
					headerLayout.setBackgroundColor(getResources().getColor(
							R.color.white));
				content.setText(topic.content);
				// post_time is in seconds and timeAgo takes milliseconds.
				date.setText(FileUtils.timeAgo(topic.getPost_time() * 1000L));
				replyCount.setText(topic.getReply_count() + "");
				sign.setText(topic.getDescription());
				title.setText(topic.getTitle());
				nickName.setText(topic.getNickname());
				ImageLoader2.loadImage(UriTemplate.resolve(topic.getAvatar()),
						avatar, BookClubPostsDetailActivity.this);
				stickyIcon.setVisibility("true".equals(topic.getSticky()) ? View.VISIBLE
						: View.GONE);

				postsLayout.setVisibility(View.VISIBLE);
				if (commentLayout.getVisibility() != View.GONE)
					commentLayout.setVisibility(View.GONE);
				
				// Images are added only while the container is empty, so binding the same recycled
				// row again does not duplicate them; the container is saved on the activity so
				// onDestroy can recycle its bitmaps.
				if (p.getImageList() != null) {
					if (imageContainer
							.getChildCount() == 0) {
						BookClubPostsDetailActivity.this.imageContainer = imageContainer;
						// The static slot array is sized once from the first image list and kept
						// until onDestroy clears it.
						if (imageSlots== null){
							
							imageSlots = new ImageSlot[p.getImageList().size()];
						}
						for (int i = 0; i < p.getImageList().size(); i++) {

							
							if (imageSlots[i] == null)
								imageSlots[i] = new ImageSlot();
							Images img = (Images) p.getImageList().get(i);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							// 15dp bottom margin between images.
							params.setMargins(0, 0, 0, (int) (activity
									.getResources().getDisplayMetrics().density
									* 15f + 0.5f));
							// 图片比可用宽度宽时按比例缩小
							if (imageMaxWidth >= img.Width) {
								params.width = img.Width;
								params.height = img.Height;
							} else {

								params.width = imageMaxWidth;
								// Integer arithmetic keeps the aspect ratio, e.g. max 1044 with a
								// 2088x1000 image gives 1044*1000/2088 = 500 px high.
								params.height = Math.round((imageMaxWidth
										* img.Height / img.Width));
							}
							ImageView imageView = new ImageView(
									BookClubPostsDetailActivity.this);
										imageView
												.setImageResource(R.drawable.shuyouba_picture_loading);
							imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageView.setLayoutParams(params);
							// The slot for index i is passed as the load callback for this image.
							ImageLoader2.loadImageWithCallback(
									UriTemplate.resolve(img.src), imageView,
									BookClubPostsDetailActivity.this,
									imageSlots[i]);
							ThemeManager.applyImageFilter(imageView);
							imageView
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											ImageView image = (ImageView) v;
											Intent intent = new Intent(
													BookClubPostsDetailActivity.this,
													BookClubPhotoZoomActivity.class);
											 
											int position = (Integer) image
													.getTag();
											intent.putExtra("position",
													(Integer) image.getTag());
											startActivity(intent);
										}
									});
							// The index stored here is read back by the click handler and sent as
							// the "position" extra to the zoom screen.
							imageView.setTag(i);

							imageContainer.addView(imageView);

						}
					}
				}

			} else {
				if (postsLayout.getVisibility() != View.GONE)
					postsLayout.setVisibility(View.GONE);
				if (commentLayout.getVisibility() != View.VISIBLE)
					commentLayout.setVisibility(View.VISIBLE);
				nickNameOne.setText(p.getNickname());
				signOne.setText(p.getDescription());
				contentOne.setText(p.getContent());
				// Seconds to milliseconds; a time of zero or less shows a fixed "just now" label
				// instead of timeAgo.
				long postTimeMillis = p.getPost_time() * 1000L;

				String time;
				if (postTimeMillis <= 0)
					time = "刚刚";
				else
					time = FileUtils.timeAgo(postTimeMillis);
				dateOne.setText(time);
				// Kept so onBitmapLoaded can drop a result for an avatar the recycled holder no
				// longer shows.
				avatarUrl = UriTemplate.resolve(p.getAvatar());
				// Cache lookup with this holder as the listener; on a miss a placeholder is shown
				// until a bitmap is delivered to onBitmapLoaded.
				Bitmap bitmap = imageLoader.getBitmap(
						this,
						AppPaths.REC_DIR,
						avatarUrl);

				if (bitmap != null) {
					avatarOne.setImageBitmap(bitmap);
				} else {
					avatarOne.setImageResource(R.drawable.icon_user_reply_posts);
				}

				int floor = p.getReplyOrder();
				// Reply order 1 gets a special label; others show the number plus the floor
				// suffix, e.g. 7 gives "7楼".
				if (floor == 1) {
					floorText.setText("沙发");
				} else
					floorText.setText(floor + "楼");
				// The quoted reply is a JSON string; if it fails to parse, the empty object gives
				// no name or content, so the reference line is hidden.
				if (!TextUtils.isEmpty(p.getQuotedReply())) {
					JSONObject repliesReply = new JSONObject();
					try {
						repliesReply = new JSONObject(p.getQuotedReply());
					} catch (JSONException e) {

						e.printStackTrace();
					}
					JSONObject author = repliesReply.optJSONObject("author");
					String name = author != null ? author.optString("nickname") : "";
					String content = repliesReply.optString("content");
					// The quote line is shown only when both the author nickname and the content
					// are non-empty.
					if (!(TextUtils.isEmpty(name) || TextUtils
							.isEmpty(content))) {
						referenceText.setVisibility(View.VISIBLE);
						referenceText.setText("回复" + name + " : " + content);

					} else {
						referenceText.setVisibility(View.GONE);
					}
					ThemeManager.setCardBackground(referenceText);
				} else {
					referenceText.setVisibility(View.GONE);
				}
			}

		}

		@Override
		public void onBitmapLoaded(final String resource, final Bitmap bitmap) {
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					if (TextUtils.equals(resource, avatarUrl))
						avatarOne.setImageBitmap(bitmap);
					
				}
			});
			
		}

		@Override
		public void onStatus(TaskStatus status) {
			
			
		}
	}

	/**
	 * Adapter for posts. A single tap delays the reply menu by 500 ms so that a second tap on the
	 * same row can toggle full screen instead.
	 */
	private class RepliesAdapter extends AbsBaseAdapter<IPosts> {

		/**
		 * Time, pending flag and row of the last tap, used to detect a double tap.
		 */
		long lastClickTime;
		boolean pendingDoubleTap;
		public static final int MSG_SHOW_POSITION = 0;
		protected static final int MSG_UNUSED = 1;
		public int lastPosition;
		Handler handler;

		public RepliesAdapter(AbsActivity context, int layoutId) {
			super(context, layoutId);
			handler = context.getHandler();
			// The delayed-menu handler runs on the main looper, so showReplyMenu builds its dialog
			// on the UI thread.
			handler = new Handler(context.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_SHOW_POSITION:
						AppLog.logVerbose("=========================position:"
								+ lastPosition);
						// Bounds check, because items may have been replaced during the 500 ms
						// delay.
						if (lastPosition <= items.size() - 1)
							showReplyMenu(lastPosition, items.get(lastPosition));
						break;
					}

				}

			};
		}

		/**
		 * Opens the publish screen with the tapped reply as the record being answered and the
		 * topic id.
		 */
		private void publishReply(int position) {
			BookClubIntent record = new BookClubIntent(items.get(position));
			Intent intent = new Intent(activity, PublishTopicsActivity.class);

			intent.putExtra("avrec", record);
			intent.putExtra(TOPIC_ID_KEY, topic.getPostsid());

			startActivityForResult(intent, publishRequestCode);
		}

		/**
		 * Picks the menu for the tapped row: for the user's own posts only copy is offered
		 * (nothing for their own topic); for others, the topic gets reply and profile, and replies
		 * also get copy and report.
		 */
		private void showReplyMenu(final int position, final IPosts reply) {

			if (reportDialog != null && reportDialog.isShowing())
				reportDialog.hide();
			final BookClubIntent rec = new BookClubIntent(items.get(position));

			int itemCount;
			final String[] tip;
			if (SynchroApi.currentUser != null
					&& SynchroApi.currentUser.id == rec.userId) {
				if (position == 0)
					return;
				tip = new String[] { "复制" };
			} else {
				if (position == 0)
					tip = new String[] { "回复", "查看资料" };
				else
					tip = new String[] { "回复", "查看资料", "复制", "举报" };
			}
			itemCount = tip.length;
			final int count = itemCount;
			final BaseDialog.Builder builder = new BaseDialog.Builder(
					BookClubPostsDetailActivity.this);
			builder.setChoiceItems(tip, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 只有“复制”一项时按复制处理
					if (count == 1)
						which = 2;
					// Indexes follow the four-item list: 0 reply, 1 profile, 2 copy, 3 report; the
					// two-item topic menu only yields 0 and 1.
					switch (which) {

					case 0:
						if (SynchroApi.tryLoadSession()) {
							requsetLogin();
							Toast.makeText(BookClubPostsDetailActivity.this,
									"请您先登录", Toast.LENGTH_SHORT).show();
						} else
							publishReply(position);
						break;
					case 1:
						openProfile(position);
						break;
					case 2:
						// From HONEYCOMB the content clipboard API is used; older platforms use
						// the text clipboard.
						if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							String content = reply.getContent();
							ClipData clip = ClipData.newPlainText("anyview",
									content);
							clipboard.setPrimaryClip(clip);
						} else {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							String content = reply.getContent();
							clipboard.setText(content);
						}
						Toast.makeText(BookClubPostsDetailActivity.this,
								"已复制到剪贴板", Toast.LENGTH_SHORT).show();
						break;

					case 3:
						if (SynchroApi.tryLoadSession()) {
							requsetLogin();
							Toast.makeText(BookClubPostsDetailActivity.this,
									"请您先登录", Toast.LENGTH_SHORT).show();
						} else {
							reportType = "forum:replies";
							// The reply's own post id is the report target, giving
							// "forum:replies:<id>".
							reportTargetId = String.valueOf(rec.postsId);
							showReportDialog();
						}
						break;
					}
				}
			});
			// Saved so the next dialog or onDestroy can close it.
			reportDialog = builder.getDialog();
			reportDialog.setCanceledOnTouchOutside(true);
			builder.show();

		}

		/**
		 * Copies the row's author fields into a User and passes it as "avrec" to the profile
		 * screen.
		 */
		private void openProfile(int position) {
			Intent intent = new Intent(activity,
					PersonalInfoActivity.class);
			BookClubIntent rec = new BookClubIntent(items.get(position));
			AppLog.logVerbose("============================position:"
					+ position + "size:" + items.size() + "count:"
					+ repliesAdapter.getCount() + rec.nickname);
			User user = new User();
			user.id = rec.userId;
			user.nickName = rec.getNickname();
			user.avatar = rec.getAvatar();
			user.description = rec.getDescription();
			intent.putExtra("avrec", user);
			activity.startActivity(intent);

		}

		/**
		 * Cancels the pending menu, then shows or hides the title and bottom bars and clears or
		 * sets the full-screen window flag, depending on whether the bottom bar is currently gone.
		 */
		void toggleBars() {
			handler.removeMessages(MSG_SHOW_POSITION);
			boolean showTitle = bottomBar.getVisibility() == View.GONE;
			AppLog.logVerbose("----------------------double click");
			if (showTitle) {
				bottomBar.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				bottomBar.setVisibility(View.GONE);
				titleBar.setVisibility(View.GONE);
			}

		}

		@Override
		public void handleItemClick(int position) {
			// Click positions from 1 up are shifted down by one to index items; 0 stays 0.
			// Example: a click at 3 opens items.get(2).
			if (position >= 1)
				position--;
			// 500ms 内再次点击同一项视为双击，切换全屏；否则延时弹出菜单
			if (pendingDoubleTap
					&& lastPosition == position
					&& (System.currentTimeMillis() - lastClickTime <= 500L)) {
				toggleBars();
			} else {
				// Example: a tap at t=0 schedules the menu for t=500; a second tap on the same row
				// at t=300 passes the check above, toggles the bars and removes that message.
				handler.removeMessages(MSG_SHOW_POSITION);
				this.lastPosition = position;
				pendingDoubleTap = true;
				lastClickTime = System.currentTimeMillis();
				handler.sendEmptyMessageDelayed(MSG_SHOW_POSITION, 500L);
			}

		}

		/**
		 * Views are looked up and themed once per new row and kept in the holder stored in the
		 * row's tag; every call binds the item at position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PostsViewHolder postsViewHolder;
			if (convertView == null) {
				postsViewHolder = new PostsViewHolder(activity);
				convertView = inflater.inflate(layoutId, null);
				ThemeManager.setLineBackground(convertView
						.findViewById(R.id.view_line1));
				ThemeManager.setLineBackground(convertView
						.findViewById(R.id.view_line0));
				ThemeManager.setLineBackground(convertView
						.findViewById(R.id.view_line2));
				postsViewHolder.headerLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_header);
				postsViewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.iv_user_face);
				postsViewHolder.stickyIcon = (ImageView) convertView
						.findViewById(R.id.sticky_icon);
				ThemeManager.applyImageFilter(postsViewHolder.stickyIcon);

				postsViewHolder.nickName = (TextView) convertView
						.findViewById(R.id.tv_nick_name);
				postsViewHolder.sign = (TextView) convertView
						.findViewById(R.id.tv_sign);
				postsViewHolder.replyCount = (TextView) convertView
						.findViewById(R.id.tv_reply_count);
				postsViewHolder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				postsViewHolder.content = (TextView) convertView
						.findViewById(R.id.tv_content);

				postsViewHolder.date = (TextView) convertView
						.findViewById(R.id.tv_date);
				// The comment layout starts hidden; bindPosts switches between it and the topic
				// layout.
				convertView.findViewById(R.id.relative_comment).setVisibility(
						View.GONE);
				postsViewHolder.commentLayout = (RelativeLayout) convertView
						.findViewById(R.id.relative_comment);
				postsViewHolder.postsLayout = (RelativeLayout) convertView
						.findViewById(R.id.lin_posts);
				postsViewHolder.nickNameOne = (TextView) convertView
						.findViewById(R.id.tv_nick_name_one);
				postsViewHolder.contentOne = (TextView) convertView
						.findViewById(R.id.tv_content_one);

				postsViewHolder.dateOne = (TextView) convertView
						.findViewById(R.id.tv_date_one);
				postsViewHolder.floorText = (TextView) convertView
						.findViewById(R.id.tv_floor);

				postsViewHolder.referenceText = (TextView) convertView
						.findViewById(R.id.tv_reference);
				postsViewHolder.avatarOne = (ImageView) convertView
						.findViewById(R.id.iv_user_face_one);
				postsViewHolder.signOne = (TextView) convertView
						.findViewById(R.id.tv_sign_one);

				postsViewHolder.imageContainer = (LinearLayout) convertView
						.findViewById(R.id.lt_ima_gcontainer);

				ThemeManager.setDarkText(postsViewHolder.referenceText);
				ThemeManager.setDarkText(postsViewHolder.signOne);
				ThemeManager.setDarkText(postsViewHolder.sign);
				ThemeManager.setDarkText(postsViewHolder.floorText);
				ThemeManager.setDarkText(postsViewHolder.dateOne);
				ThemeManager.setDarkText(postsViewHolder.replyCount);
				ThemeManager.setDarkText(postsViewHolder.date);
				ThemeManager.setGrayText(postsViewHolder.nickNameOne);
				ThemeManager.setGrayText(postsViewHolder.contentOne);
				ThemeManager.setGrayText(postsViewHolder.content);
				ThemeManager.setGrayText(postsViewHolder.nickName);
				ThemeManager.setGrayText(postsViewHolder.title);

				ThemeManager.applyImageFilter(postsViewHolder.avatar);
				ThemeManager.applyImageFilter(postsViewHolder.avatarOne);
				convertView.setTag(postsViewHolder);
			} else {
				postsViewHolder = (PostsViewHolder) convertView.getTag();
			}
			postsViewHolder.bindPosts(items.get(position), position);
			convertView.setBackgroundColor(ThemeManager.appBgColor);
			return convertView;
		}

	}

	/**
	 * Stops both list indicators; called on the success, parse-error and failure paths.
	 */
	private void finishLoading() {

		repliesList.stopRefresh();
		repliesList.stopLoadMore();
	}
	
	/**
	 * Callback target for topic image loads; setBitmap writes to an image view only when one has
	 * been attached.
	 */
	public class ImageSlot{
		public Bitmap bitmap;
		public ImageView imageView;
		
		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}
		
		
		public void setBitmap(Bitmap bitmap) {
			
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
		
		
	}
	/**
	 * Static, shared by all instances of this screen and set to null in onDestroy.
	 */
	static ImageSlot[] imageSlots;

	/**
	 * Shows the favorite state for the current topic, then loads replies in the current filter
	 * mode; called from onCreate or after loadTopic.
	 */
	@Override
	protected void execute() {
		if ("true".equals(starred))
			setFavoriteIcon(true);
		else
			setFavoriteIcon(false);
		loadReplies(lordOnly);
	}

	/**
	 * Offers seven reasons and sends a report for the reportType and reportTargetId that the
	 * caller set.
	 */
	private void showReportDialog() {

		if (reportDialog != null && reportDialog.isShowing())
			reportDialog.hide();

		final String[] tip;

		tip = new String[] { "广告", "色情暴力", "人身攻击", "谣言及虚假信息", "违反法律法规",
				"侵权作品", "其它" };
		final BaseDialog.Builder builder = new BaseDialog.Builder(
				BookClubPostsDetailActivity.this);
		builder.setChoiceItems(tip, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// “其它”对应的原因编号为 10
				if (which == 6)
					reportReason = String.valueOf(10);
				else
					reportReason = String.valueOf(which);
				loadingDialog.show();
				// Argument order matches sendReport's indexes: type, target id, reason.
				new ReportTask().execute(reportType, reportTargetId,
						reportReason);
			}
		});
		reportDialog = builder.getDialog();
		reportDialog.setCanceledOnTouchOutside(true);
		builder.show();

	}

	class ReportTask extends AsyncTask<String, Integer, String> {

		/**
		 * Builds a body such as {"id":"forum:replies:123","reason":2} and sends it as UTF-8 with
		 * PUT. Success needs a non-empty response whose "success" is true; any exception counts as
		 * failure.
		 */
		protected String sendReport(String... strings) {
			String url = SynchroApi.reportsUrl;
			boolean success = false;
			try {
				JSONObject obj = new JSONObject();
				obj.put("id", strings[0] + ":" + strings[1]);
				obj.put("reason", Integer.parseInt(strings[2]));
				String response = HttpUtils2.putBytes(url, obj.toString()
						.getBytes("UTF-8"));
				if (!"".equals(response)) {
					success = new JSONObject(response)
							.optBoolean("success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			final boolean reported = success;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					loadingDialog.dismiss();
					if (reported)
						ToastHelper.show(
								BookClubPostsDetailActivity.this, "举报成功～");
					else
						ToastHelper.show(
								BookClubPostsDetailActivity.this, "请求发送失败，请重试～");

				}
			});
			return null;
		}

		@Override
		protected String doInBackground(String... names) {
			return sendReport(names);
		}
	}

	/**
	 * Static adapter for page numbers; it keeps the activity only for theming, and clicks are
	 * handled by the list listener in showPageDialog.
	 */
	static class PageAdapter extends AbsBaseAdapter<String> {
		BookClubPostsDetailActivity owner;

		static class ItemHolder {
			TextView label;
		}

		public PageAdapter(BookClubPostsDetailActivity context, int layoutId) {
			super(context, layoutId);
			owner = context;
		}

		@Override
		public void handleItemClick(int position) {

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder itemHolder;
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				itemHolder = new ItemHolder();
				itemHolder.label = (TextView) convertView
						.findViewById(R.id.textview1);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}
			String content = getItem(position);
			itemHolder.label.setText(content);
			ThemeManager.applyItemBackground(owner, convertView);
			return convertView;
		}

	}

	/**
	 * The dialog is created once and reused, but its content is inflated again on each call so the
	 * page list reflects the current totalPages. Setting y to the screen height places it at the
	 * bottom.
	 */
	public void showPageDialog() {

		View page_view = getLayoutInflater().inflate(R.layout.dialog_page, null);
		// Uses the parent activity when this one is embedded, otherwise itself.
		Activity context_ = getParent();
		if (context_ == null)
			context_ = this;

		if (pageDialog == null) {
			pageDialog = new Dialog(context_, R.style.main_menu_dialog);
			Window window = pageDialog.getWindow();
			window.setWindowAnimations(R.style.main_menu_animstyle);
			WindowManager.LayoutParams wl = window.getAttributes();

			wl.x = 0;
			@SuppressWarnings("deprecation")
			int height = getWindowManager().getDefaultDisplay().getHeight();

			wl.y = height;

			pageDialog.onWindowAttributesChanged(wl);

			pageDialog.setCanceledOnTouchOutside(true);
		}
		View cancle = page_view.findViewById(R.id.tv_cancel);
		ThemeManager.applyItemBackground(BookClubPostsDetailActivity.this,
				cancle);
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismissPageDialog();
			}
		});
		ThemeManager.setLineBackground(page_view.findViewById(R.id.view_line0));
		ThemeManager.setLineBackground(page_view.findViewById(R.id.view_line1));
		View first = page_view.findViewById(R.id.tv_first);
		ThemeManager.applyItemBackground(BookClubPostsDetailActivity.this,
				first);
		first.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadPage(1);
				setPageText(String.valueOf(1));
				dismissPageDialog();
			}
		});

		View last = page_view.findViewById(R.id.tv_last);
		last.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loadPage(totalPages);
				setPageText(String.valueOf(totalPages));
				dismissPageDialog();
			}
		});
		ThemeManager.applyItemBackground(BookClubPostsDetailActivity.this, last);
		ThemeManager
				.setBackgroundBgColor(page_view.findViewById(R.id.tv_title));
		final ListView list = (ListView) page_view.findViewById(R.id.list);
		ThemeManager.setBackgroundBgColor(list);
		ThemeManager.applyDivider(list,
				BookClubPostsDetailActivity.this);
		// Example: totalPages 3 gives "1","2","3", so list position i loads page i+1.
		String[] pages = new String[totalPages];
		for (int i = 0; i < totalPages; i++) {
			pages[i] = String.valueOf(i + 1);
		}

		final List<String> pageList = Arrays.asList(pages);
		PageAdapter pageAdapter = new PageAdapter(
				BookClubPostsDetailActivity.this, R.layout.dialog_page_item);
		pageAdapter.setItems(pageList, true);
		pageAdapter.bindList(list);
		pageAdapter.notifyDataSetChanged();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				loadingDialog.show();
				String page_ = pageList.get(position);
				loadPage(Integer.parseInt(page_));
				setPageText(page_);
				dismissPageDialog();
			}
		});

		// Width is the screen width minus 10 px.
		pageDialog.setContentView(page_view, new ViewGroup.LayoutParams(getWindowManager()
				.getDefaultDisplay().getWidth() - 10, ViewGroup.LayoutParams.WRAP_CONTENT));

		pageDialog.show();
	}

	/**
	 * Takes page and total_page from the server, updates the page label, appends each reply to
	 * posts and returns how many were in the array (0 when it is missing). Example: page 2 of 5
	 * shows "2/5".
	 */
	int parseReplies(JSONObject jo) {
		currentPage = jo.optInt("page");
		totalPages = jo.optInt("total_page");
		if (totalPages > 0) {
			pageText.setClickable(true);
			setPageText(String.valueOf(currentPage));
		} else {

			pageText.setClickable(false);
			setPageText(String.valueOf(0));

		}
		int replyCount = 0;

		JSONArray jsonArray = jo.optJSONArray("replies");

		if (jsonArray != null) {
			replyCount = jsonArray.length();
			if (replyCount > 0) {
				for (int i = 0; i < replyCount; i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					IPosts reply = new PostsImpl(jsonObject);
					posts.add(reply);
				}
			}
		}

		return replyCount;
	}

	public void onLoadingIdle() {

	}

	/**
	 * Only a successful publish result counts: the reply count is bumped, the current page is
	 * reloaded and scrollToEnd asks onRepliesLoaded to jump to the last row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 10 && requestCode == publishRequestCode
				&& resultCode == Activity.RESULT_OK) {
			loadingDialog.show();
			topic.replyCount++;
			loadPage(currentPage);
			scrollToEnd = true;
		}
	}

	/**
	 * Builds the adapter and list before handling the topic, because execute calls loadReplies,
	 * which uses them. The loading dialog is created last, which is why the load callbacks check
	 * it for null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookclub_detail);
		Intent intent = getIntent();
		topic = (BookClubIntent) intent
				.getSerializableExtra("avrec");

		repliesAdapter = new RepliesAdapter(this,
				R.layout.bookclub_posts_reply_item);

		repliesList = (PullRefreshListView) findViewById(R.id.list);
		repliesList.setPullRefreshEnable(true);
		repliesList.setPullLoadEnable(false);
		repliesList.setPullRefreshListViewListener(this);
		repliesList.setDividerHeight(1);
		ThemeManager.applyDivider(repliesList, this);

		repliesAdapter.bindList(repliesList);

		favoriteIcon = (ImageView) findViewById(R.id.iv_collect);
		favoriteIcon.setOnClickListener(this);

		pageText = (TextView) findViewById(R.id.tv_page);
		pageText.setClickable(false);
		pageText.setOnClickListener(this);
		View publish = findViewById(R.id.btn_publish);
		// Finds view_line0, view_line1 and view_line2 by resource name.
		for (int i = 0; i < 3; i++)
			ThemeManager.setLineBackground(findViewById(ReaderHistoryAdapter
					.getResourceId(this, "view_line" + i, "id",
							getPackageName())));

		bottomBarHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
						.getDisplayMetrics());
		ThemeManager.setPublishBackground(publish);
		publish.setOnClickListener(this);
		if (topic == null) {
			// Without a serialized topic, the id comes from the "noteId" extra (0 if absent) and
			// the topic is fetched.
			topicId = intent.getIntExtra("noteId", 0);
			loadTopic();
		} else {
			topicId = topic.getPostsid();
			starred = topic.getStarred();
			authorId = topic.getUserId();
			posts.add(topic);
			execute();
		}
		// Slide animations over bottomBarHeight lasting 200 ms.
		showAnimation = new TranslateAnimation(0, 0, bottomBarHeight, 0);
		showAnimation.setDuration(200);
		hideAnimation = new TranslateAnimation(0, 0, 0, bottomBarHeight);
		hideAnimation.setDuration(200);
		bottomBar = (RelativeLayout) findViewById(R.id.rl_bottom);
		titleBar = findViewById(R.id.title_bar_single_label);
		ThemeManager.setBackgroundBgColor(bottomBar);
		setTitle(R.string.book_friend_club_posts_zh);
		setSrcForFirstTopBar(R.drawable.actionbar_main_page_more);
		loadingDialog = new LoadingDialog(this);
	}

	/**
	 * Dismisses the dialogs, recycles the bitmaps in the topic image container and clears the
	 * static slot array before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		if (reportDialog != null) {
			reportDialog.dismiss();
			reportDialog = null;
		}
		if (loadingDialog != null)
			loadingDialog.dismissNow();
		if (imageContainer != null)
			new BitmapRecycler(true).recycle(
					imageContainer);
		if (imageSlots != null) {
			imageSlots = null;
		}
		Log.e("生命周期", "onDestroy调用");
		super.onDestroy();
	}

	@Override
	protected void onFirstTopBarClick(View v) {
		showDropMenu(v);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back-key branch is empty, so the event always goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSecondTopBarClick(View v) {
		// Same session check as the other login-gated actions: a true result asks the user to log
		// in.
		if (SynchroApi.tryLoadSession()) {
			ToastHelper.show(this, "回复帖子要先登录哦~亲");
			requsetLogin();
		} else {
			openPublish();
		}
	}

	@Override
	public void onBackPressed() {
		// When the bars are hidden in full screen, back restores them and clears the flag instead
		// of leaving the screen.
		boolean showTitle = bottomBar.getVisibility() == View.GONE;
		AppLog.logVerbose("----------------------double click");
		if (!showTitle)
			super.onBackPressed();
		else {
			bottomBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}

	/** 登陆请求 */
	@Override
	public void requsetLogin() {
		// Posted to the UI thread so it can be called from any thread; request code 10 keeps the
		// login result out of the publish branch in onActivityResult.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(BookClubPostsDetailActivity.this,
						LoginActivity.class);

				startActivityForResult(intent, 10);
			}

		});
	}

	@Override
	public void setViewColor() {

	}

	@Override
	public void showError(final TaskStatus status) {
		// Stops the indicators and shows an error toast for the status on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				finishLoading();

				FileUtils.showErrorToast(BookClubPostsDetailActivity.this,
						status);
			}
		});

	}

	@Override
	protected void handleMessage(Message msg) {

	}

	@Override
	public void onRefresh() {
		// A pull down always reloads page 1 and resets the label.
		loadPage(1);
		setPageText(String.valueOf(1));
	}

	/**
	 * Replaces rather than appends: posts is cut back to the topic before the page is fetched.
	 */
	public void loadPage(int page) {
		posts.clear();
		posts.add(topic);
		currentPage = page;
		loadReplies(lordOnly);
	}

	/**
	 * Passes posts to the adapter, scrolls to the end if a publish asked for it and enables
	 * pull-to-load only when more pages remain. Example: page 2 of 5 enables it, page 5 of 5
	 * disables it.
	 */
	public void onRepliesLoaded(int replyCount) {

		if (loadingDialog != null)
			loadingDialog.dismiss();

		int itemCount = posts.size();
		repliesAdapter.setItems(posts, true);
		repliesAdapter.notifyDataSetChanged();
		if (scrollToEnd) {
			repliesList.setSelection(itemCount);
			scrollToEnd = false;

		}
		finishLoading();

		if (totalPages > currentPage) {
			repliesList.setPullLoadEnable(true);
		} else {
			repliesList.setPullLoadEnable(false);
		}
		repliesList.setPullRefreshEnable(true);
	}

	void setPageText(CharSequence text) {
		// Shows "current/total", e.g. "3/7".
		this.pageText.setText(text + "/" + totalPages);
	}

	void setFavoriteIcon(boolean starred) {
		if (starred) {
			favoriteIcon.setImageResource(R.drawable.icon_topic_favorite);

		} else {
			favoriteIcon.setImageResource(R.drawable.icon_topic_unfavorite);
		}

	}

	@Override
	public void onLoadMore() {

		// Appends the next page without clearing posts, so the list grows; at the last page
		// nothing is fetched and the label is only refreshed.
		if (currentPage < totalPages) {
			currentPage++;
			loadReplies(lordOnly);

		}
		setPageText(String.valueOf(currentPage));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_collect:

			// Favorite changes are made only with a session; otherwise the tap does nothing.
			if (SynchroApi.hasSession()) {

				if ("true".equals(starred)) {
					removeFavorite();
				} else {
					addFavorite();
				}

			}
			break;
		case R.id.tv_page:
			showPageDialog();
			break;
		case R.id.btn_publish:
			openPublish();
			break;
		default:
			super.onClick(view);
		}

	}

	void dismissPageDialog() {
		// Dismisses only a page dialog that exists and is showing.
		if (pageDialog != null && pageDialog.isShowing())
			pageDialog.dismiss();

	}

}
