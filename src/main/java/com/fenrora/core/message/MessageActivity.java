/*
 * Shows the signed-in user's notifications on three swipeable pages: notice (page 0), reply (page
 * 1) and like (page 2). Each page is a pull-to-refresh list backed by its own ArrayList and
 * adapter. A page fills first from a per-user serialized file through loadCache, or from the
 * server through loadNewer, and pages backward with loadOlder; responses pass through
 * parseNotifications and parseItems into NotificationBean objects that carry a typed rich payload.
 * refreshList keeps each list sorted newest first and saveCache writes it back to disk. Read state
 * goes to the server per item or per group, and friend requests are answered from a bottom dialog
 * through NotificationViewHolder.sendFollowResponse.
 */
package com.fenrora.core.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.error.NoDataWrapper;
import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.api.network.IntentHelper;
import com.fenrora.bookclub.core.BookClubIntent;
import com.fenrora.bookclub.core.BookClubPostsDetailActivity;
import com.fenrora.bookclub.core.PublishTopicsActivity;
import com.fenrora.core.ReaderHistoryAdapter;
import com.fenrora.core.message.bean.AddPoint;
import com.fenrora.core.message.bean.Comment;
import com.fenrora.core.message.bean.FollowAuthorization;
import com.fenrora.core.message.bean.MsgType;
import com.fenrora.core.message.bean.NotificationBean;
import com.fenrora.core.message.bean.QuotedReply;
import com.fenrora.core.message.bean.RichObject;
import com.fenrora.core.message.bean.TopicComment;
import com.fenrora.core.util.AppPaths;
import com.fenrora.reader.booknote.BookNoteSquareActivity;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;
import com.iainconnor.objectcache.CacheManager;
import com.iainconnor.objectcache.DiskCache;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pager and pull-refresh listener interfaces itself, so swipes, pulls and load-more
 * gestures all come back here and are routed by the pager's current page index.
 */
@SuppressLint("NewApi")
public class MessageActivity extends AbsActivity implements
		ViewPager.OnPageChangeListener, PullRefreshListView.PullRefreshListener {
	/**
	 * Used only when loading older items on the reply and like pages: a page of fewer than 10
	 * items turns pull-to-load off, so 7 returned items end paging while 10 keep it on.
	 */
	public static final int PAGE_SIZE = 10;
	/**
	 * Each tab string does three jobs: it is appended to notificationGroupUrl as the group path,
	 * sent as "group" in the mark-read body, and chooses the cache file suffix.
	 */
	public static final String TYPE_REPLY = "reply";
	public static final String TYPE_LIKE = "like";
	public static final String TYPE_NOTICE = "notice";

	/**
	 * Header labels for pages 0, 1 and 2; loadView also copies them into tabTitles so
	 * updateTabStyle can highlight them by index.
	 */
	public TextView noticeTab, commentTab, likeTab;
	private ViewPager viewPager;

	private PullRefreshListView replyList, likeList, noticeList;

	private NotificationListAdapter replyAdapter, likeAdapter, noticeAdapter;

	/**
	 * Indexed by page number, so slot 0 is the notice list; disableLoading and showEmptyView reach
	 * the lists through this array rather than the named fields.
	 */
	PullRefreshListView[] listViews;

	CacheManager cacheManager;

	/**
	 * Page selected before the current change; setTabLine reads it to hide the old underline, so
	 * onPageSelected must update it only after calling setTabLine.
	 */
	private int currentTab;

	private final static int TAB_COUNT=3;
	private final View[] tabLines = new View[TAB_COUNT];

	/**
	 * These three lists are the same objects handed to the adapters in loadView, so appending here
	 * and calling notifyDataSetChanged is how rows reach the screen.
	 */
	ArrayList<NotificationBean> likeItems = new ArrayList<NotificationBean>();

	ArrayList<NotificationBean> replyItems = new ArrayList<NotificationBean>();

	ArrayList<NotificationBean> noticeItems = new ArrayList<NotificationBean>();

	Dialog actionDialog;
	/**
	 * Empty-state views per page index, filled in loadView from each page's emptyView layout.
	 */
	NoDataWrapper[] noDataWrappers=new NoDataWrapper[TAB_COUNT];

	/**
	 * List position of the last tapped row, with the header row already subtracted;
	 * sendFollowResponse later uses it to find the bean in noticeItems.
	 */
	private int openedPosition;

	private final	TextView[] tabTitles=new TextView[TAB_COUNT];

	/**
	 * A single flag for all three pages: only loadCache calls made before the first disk read
	 * finishes read from disk, and after that every call goes straight to loadNewer.
	 */
	private boolean firstLoad = true;

	/**
	 * Orders newest first: for times 150 and 200 the 200 item sorts ahead, because compare returns
	 * 200 - 150 = 50. loadNewer relies on index 0 being newest and loadOlder on the last index
	 * being oldest.
	 */
	private Comparator<NotificationBean> timeComparator = new Comparator<NotificationBean>() {

		@Override
		public int compare(NotificationBean msg1, NotificationBean msg2) {
			return (int) (msg2.time - msg1.time);
		}

	};


	/**
	 * Sets hasMore on the adapter that matches the tab from "has_more", which reads as false when
	 * the key is missing, and then parses the "notifications" array. The types are matched by
	 * substring, not by enum name.
	 */
	private ArrayList<NotificationBean> parseNotifications(JSONObject response,String tab) {
		final ArrayList<NotificationBean> items = new ArrayList<NotificationBean>();

		if (TYPE_REPLY.equals(tab)) {
			replyAdapter.hasMore = response.optBoolean("has_more");
		} else if (TYPE_LIKE.equals(tab)) {

			likeAdapter.hasMore = response.optBoolean("has_more");
		}else if(TYPE_NOTICE.equals(tab)){
			noticeAdapter.hasMore = response.optBoolean("has_more");
		}

		final JSONArray notifications = response
				.optJSONArray("notifications");

		parseItems(items, notifications, false);

		return items;
	}

	/**
	 * The id passed in is the head of the list, which is its newest item, so "equal_or_older_than"
	 * covers every item currently shown on that page.
	 */
	private void markGroupRead(String tab,final View btn,int id) {
		String postUrl="";
		JSONObject data=null;
		try {
			data = new JSONObject();
			data.put("group", tab);
			data.put("equal_or_older_than", id);

			 postUrl=SynchroApi.markNotificationsReadUrl+"group";
		} catch (JSONException e) {
		}

		// postMarkRead reads "group" back out of this body to decide which local list to flag as
		// read.
		postMarkRead(postUrl, data,btn);
	}

	/**
	 * Any value that is not reply or like maps to 0, the notice page, so the notice string and
	 * unknown strings resolve the same way.
	 */
	private int tabIndexOf(String tab) {
		if (TYPE_REPLY.equals(tab)) {
			return 1;
		} else if (TYPE_LIKE.equals(tab)) {
			return 2;
		}
		return 0;
	}

	/**
	 * Fetches a page and merges it into the list of the given tab. tabIndex is derived from the
	 * tab argument (0 notice, 1 reply, 2 like), so the callback routes to that tab's list.
	 */
	private void loadNotifications(final String url, final String tab,
			final boolean refresh) {
		final int tabIndex;

		// Captured once here so that both callbacks route to the page that asked for the data,
		// even if the user has swiped away by the time the response arrives.
		tabIndex=tabIndexOf(tab);

		HttpHelper.getJson(this, url,
				new HttpHelper.SuccessCallback() {

					@Override
					public void onSuccess(String response) {

						// An unparsable body turns off both pull gestures on that page and leaves
						// the list as it was.
						JSONObject notifications=null;
						try {
							notifications=new JSONObject(response);
						} catch (JSONException e) {
							e.printStackTrace();
							disableLoading(tabIndex);
							return;
						}

						final ArrayList<NotificationBean> items = parseNotifications(notifications, tab);


						// Refresh path: new items are appended to the end, and refreshList then
						// sorts them in by time before the list is cached.
						if (refresh) {
							if (items.size() > 0) {
								if(tabIndex==1){
									replyList.setPullLoadEnable(replyAdapter.hasMore);
									replyItems.addAll(items);
									refreshList(tab);
								}else if(tabIndex==2){
									likeItems.addAll(items);
									refreshList(tab);
									likeList.setPullLoadEnable(likeAdapter.hasMore);
								}else if(tabIndex==0){
									noticeItems.addAll(items);
									refreshList(tab);
									noticeList.setPullLoadEnable(noticeAdapter.hasMore);
								}
								// Only a refresh that brought items writes the cache; load-more
								// results stay in memory until the next save.
								saveCache(tab);
							} else  {
								if(tabIndex==1){
									replyList.setPullLoadEnable(false);
									replyList.stopRefresh();
								}else if(tabIndex==2){
									likeList.setPullLoadEnable(false);
									likeList.stopRefresh();
								}else if(tabIndex==0){
									noticeList.setPullLoadEnable(false);
									noticeList.stopRefresh();
								}
								refreshList(tab);
							}
						} else {
							// Load-more path: for reply and like the decision uses page size, so 4
							// items turn paging off; the notice page follows the server's has_more
							// instead.
							if(items.size()>0){
								if(tabIndex==1){
									replyList.stopLoadMore();
									if(items.size()<PAGE_SIZE){
										replyList.setPullLoadEnable(false);
									}else{
										replyList.setPullLoadEnable(true);
									}
									replyItems.addAll(items);
									refreshList(TYPE_REPLY);
								}else if(tabIndex==2){
									likeList.stopLoadMore();
									if (items.size() < PAGE_SIZE) {

										likeList.setPullLoadEnable(false);
									}else{
										likeList.setPullLoadEnable(true);
									}

									likeItems.addAll(items);

									refreshList(TYPE_LIKE);

								}else if(tabIndex==0){
									noticeList.stopLoadMore();

									if(!noticeAdapter.hasMore){
										noticeList.setPullLoadEnable(false);
									}else{
										noticeList.setPullLoadEnable(true);
									}


									noticeItems.addAll(items);

									refreshList(TYPE_NOTICE);
								}
							}else{
								if(tabIndex==2){
									stopLikeLoading();
								}else if(tabIndex==1){
									stopReplyLoading();
								}else if(tabIndex==0){
									noticeList.stopLoadMore();
									noticeList.stopRefresh();
								}
							}
						}
					}
				}, new HttpHelper.FailureCallback() {

					@Override
					public void onFailure(int status_code) {
						// Pull-to-refresh is turned on only in loadView, so after a failed request
						// that page stays without both gestures until the activity is built again.
						disableLoading(tabIndex);
					}
				});
	}

	/**
	 * On success this re-enables the button and marks the list of the requested group as read
	 * locally. It then persists that list so the read state survives a reload from the disk cache.
	 */
	private void postMarkRead(String url, JSONObject data, final View btnMarkGroupRead) {
		// The group string from the request body selects the list to update when the request
		// succeeds.
		final int tabIndex = tabIndexOf(data.optString("group"));
		final HttpHelper.SuccessCallback onSuccess = new HttpHelper.SuccessCallback(){

				@Override
				public void onSuccess(String response) {


					// The button was disabled in onTopThreeBarClick; both callbacks turn it back
					// on, whatever the outcome.
					btnMarkGroupRead.setEnabled(true);

					ToastHelper.show(MessageActivity.this,"消息已全部标记为已读");

					// With a null response the toast still shows, but no local item is flagged.
					if(response!=null){

						if(tabIndex==0){

							// Flags every item held locally, which matches the server marking all
							// items at or below the newest id.
							markAllRead(noticeItems);

							noticeAdapter.notifyDataSetChanged();

							// Saving after the flags change keeps the read state when the page is
							// next filled from the disk file.
							saveCache(TYPE_NOTICE);

							AppLog.logVerbose("==========================="+"+"+response);

						}else if(tabIndex==1){
							markAllRead(replyItems);
							replyAdapter.notifyDataSetChanged();
							saveCache(TYPE_REPLY);

							AppLog.logVerbose("==========================="+"+"+response);


						}else if(tabIndex==2){
							markAllRead(likeItems);
							likeAdapter.notifyDataSetChanged();
							saveCache(TYPE_LIKE);


							AppLog.logVerbose("==========================="+"+"+response);


						}
					}


				}

		};

		// On failure the local read flags are left unchanged, so the unread dots remain and the
		// user can try again.
		final HttpHelper.FailureCallback onFailure = new HttpHelper.FailureCallback() {

			@Override
			public void onFailure(int error_code) {
				btnMarkGroupRead.setEnabled(true);
				ToastHelper.show(MessageActivity.this,"标记已读失败，请稍后重试");
			}
		};



		HttpHelper.postJson(this, url,data.toString(), onSuccess,onFailure);

	}

	/**
	 * The only call in this class passes typeByName false. On the true branch, an unknown name
	 * throws from MsgType.valueOf, and only JSONException is caught here.
	 */
	private void parseItems(ArrayList<NotificationBean> items, JSONArray notifications, boolean typeByName) {
		if (notifications != null && notifications.length() > 0) {
			try {
				int length = notifications.length();
				for (int i = 0; i < length; i++) {
					// getJSONObject throws if an entry is not an object; the catch below then ends
					// the loop, but items added before it stay in the result.
					JSONObject itemJson = notifications.getJSONObject(i);
					NotificationBean bean = new NotificationBean();
					bean.id = itemJson.optInt("id");
					String type = itemJson.optString("type");
					if (typeByName) {
						bean.type = MsgType.valueOf(type);
					} else {
						bean.type = parseMsgType(type);
					}
					// parseMsgType returns null for kinds it does not know, and those entries are
					// dropped.
					if (bean.type != null) {
						bean.time = itemJson.optLong("time");
						// Items with no read field count as unread.
						bean.read = itemJson.optBoolean("read", false);
						RichObject rich = null;
						String richJson = itemJson.optString("rich");
						// items without rich content are skipped
						if (!TextUtils.isEmpty(richJson)) {
							if (bean.type == MsgType.ADDPOINT) {
								AddPoint point = new AddPoint();
								rich = point;
								// The rich field holds a JSON string, and its "v1" field is itself
								// another JSON string, so two parses are needed to reach the data.
								String v1 = new JSONObject(richJson).optString("v1");
								JSONObject data = new JSONObject(v1);
								String user = data.optString("user");
								// Keeps the field's default when the user string is missing or
								// empty.
								if (!TextUtils.isEmpty(user)) {
									point.user = user;
								}
								point.bookName = data.optString("book_name");
								point.noteId = data.optInt("note_id");
							} else if (bean.type == MsgType.NOTE_SQUAURE_COMMENT) {
								Comment comment = new Comment();
								rich = comment;
								String v1 = new JSONObject(richJson).optString("v1");
								JSONObject data = new JSONObject(v1);
								String author = data.optString("author");
								if (!TextUtils.isEmpty(author)) {
									comment.author = author;
								}
								comment.bookName = data.optString("book_name");
								comment.content = data.optString("content");
								comment.noteId = data.optInt("note_id");
							} else if (bean.type == MsgType.BOOK_BLUB_COMMENT) {
								QuotedReply reply = new QuotedReply();
								rich = reply;
								String v1 = new JSONObject(richJson).optString("v1");
								JSONObject data = new JSONObject(v1);
								String author = data.optString("author");
								if (!TextUtils.isEmpty(author)) {
									reply.author = author;
								}
								reply.topicId = data.optInt("topic_id");
								reply.content = data.optString("content");
								reply.quotedContent = data.optString("quoted_content");
								reply.order = data.optInt("order");
								reply.replyId = data.optInt("reply_id");
							} else if (bean.type == MsgType.BOOK_MY_TOPIC_COMMENT) {
								TopicComment comment = new TopicComment();
								rich = comment;
								String v1 = new JSONObject(richJson).optString("v1");
								JSONObject data = new JSONObject(v1);
								String author = data.optString("author");
								if (!TextUtils.isEmpty(author)) {
									comment.author = author;
								}
								comment.content = data.optString("content");
								comment.topicId = data.optInt("topic_id");
								comment.order = data.optInt("order");
								comment.topicTitle = data.optString("topic_title");
								comment.replyId = data.optInt("reply_id");
							} else if (bean.type == MsgType.REQUEST_FOLLOW_APPLICATION) {
								FollowAuthorization authorization = new FollowAuthorization();
								rich = authorization;
								String v1 = new JSONObject(richJson).optString("v1");
								JSONObject data = new JSONObject(v1);
								// "approved" reads as -1 when absent; handleItemClick and bind
								// treat -1 as a request that has not been answered, 1 as approved
								// and 0 as refused.
								authorization.applicationId = data.optInt("application_id");
								authorization.user = data.optString("applicant");
								authorization.status = data.optInt("approved", -1);
								authorization.additionalInfo = data.optString("additional_information");
							} else if (bean.type == MsgType.RESULT_FOLLOW_FOR_REQUEST) {
								FollowAuthorization authorization = new FollowAuthorization();
								rich = authorization;
								String v1 = new JSONObject(richJson).optString("v1");
								JSONObject data = new JSONObject(v1);
								authorization.user = data.optString("recipient");
								authorization.status = data.optInt("approved", -1);
							} else if (bean.type == MsgType.RESULT_FOR_DIRECTORY) {
								FollowAuthorization authorization = new FollowAuthorization();
								rich = authorization;
								String v1 = new JSONObject(richJson).optString("v1");
								// For a new follower only the follower's user string is kept; the
								// status stays at the FollowAuthorization default.
								authorization.user = new JSONObject(v1).optString("follower");
							}
							// Each of the seven kinds parseMsgType can return has a branch above,
							// so an item that reaches this point always carries a payload.
							bean.rich = rich;
							items.add(bean);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops at the first unread item; an empty list gives false, which is what lets
	 * onTopThreeBarClick skip the request.
	 */
	private boolean hasUnread(ArrayList<NotificationBean> items) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (!items.get(i).read) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Highlights exactly one title and darkens the other two, so it must be called after any
	 * change of page.
	 */
	private void updateTabStyle(int index) {
		for (int i = 0; i < tabTitles.length; i++) {
			if (index == i) {
				ThemeManager.setHighlightText(tabTitles[i]);
			} else {
				ThemeManager.setDarkText(tabTitles[i]);
			}
		}
	}

	/**
	 * Marks a single notification read on the server. On success that notification is flagged
	 * locally, and the list of the page shown at the call is refreshed and cached.
	 */
	private void markItemRead(final NotificationBean notification) {
		// Sends {"ids":[id]} for just this one notification.
		String postUrl=SynchroApi.markNotificationsReadUrl+"ids";
		JSONObject data=null;

		try {
			data = new JSONObject();
			JSONArray array=new JSONArray();

			array.put(notification.id);

			data.put("ids", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The page is captured when the request is sent, so the callback updates that page's
		// adapter and cache even if the user swipes before the reply comes back.
		final int tab = viewPager.getCurrentItem();

		final HttpHelper.SuccessCallback onSuccess = new HttpHelper.SuccessCallback(){

			@Override
			public void onSuccess(String response) {


				JSONObject resp = null;
				try {
					resp = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The bean is the same object held in the list, so setting read here changes the
				// row directly, with no lookup needed.
				if(tab==1){

					notification.read=true;

					replyAdapter.notifyDataSetChanged();

					saveCache(TYPE_REPLY);


				}else if(tab==2){
					notification.read=true;

					likeAdapter.notifyDataSetChanged();

					saveCache(TYPE_LIKE);
				}else if(tab==0){
					notification.read=true;

					noticeAdapter.notifyDataSetChanged();

					saveCache(TYPE_NOTICE);
				}

			}

		};





		// On failure the item stays unread locally, so tapping it again sends another request.
		final HttpHelper.FailureCallback onFailure = new HttpHelper.FailureCallback() {

			@Override
			public void onFailure(int error_code) {
			}
		};

		HttpHelper.postJson(this, postUrl,data.toString(), onSuccess,onFailure);

	}

	private void loadCache(final String tab){
		// The base group URL; loadNewer adds a newer_than filter when the list already holds
		// items.
		final String url=SynchroApi.notificationGroupUrl + tab;


		if(firstLoad){
		final StringBuilder builder =new StringBuilder();

		// The cache file is named after the user, for example "<user id>.like" under MSG_DIR, so
		// different accounts on one device do not share lists.
		builder.append(SynchroApi.currentUser.id);

		if(tab.equals(TYPE_LIKE)){
			builder.append(".like");

		}else if(tab.equals(TYPE_NOTICE)){
			builder.append(".notice");

		}else if(tab.equals(TYPE_REPLY)){
			builder.append(".reply");

		}


		 AsyncTask<Void, Void, ArrayList<NotificationBean>> task = new AsyncTask<Void, Void, ArrayList<NotificationBean>>(){

				@SuppressWarnings("unchecked")
				public ArrayList<NotificationBean> loadFromCache() {
					ArrayList<NotificationBean> items = null;
					String path=AppPaths.MSG_DIR+builder.toString();
			        File f = new File(path);
					FileInputStream fileInputStream = null;
					ObjectInputStream ois = null;
					try {
						 fileInputStream = new FileInputStream(f);
						 ois = new ObjectInputStream(fileInputStream);
						// Any read or deserialisation failure leaves items null, which onLoaded
						// treats like an empty cache.
						items=(ArrayList<NotificationBean>)ois.readObject();
					} catch (StreamCorruptedException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}finally{
						try {
							if(ois!=null){
								ois.close();
							}

							if(fileInputStream!=null){
								fileInputStream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
			        return items;

				}

				// Runs on the UI thread. When the cache has items they are shown with no network
				// request on this call; a missing, empty or unreadable file falls through to
				// loadNewer.
				protected void onLoaded(ArrayList<NotificationBean> data) {
					if(data!=null&&data.size()>0){
						if(tab.equals(TYPE_LIKE)){
							likeItems.addAll(data);
						}else if(tab.equals(TYPE_NOTICE)){
							noticeItems.addAll(data);
						}else if(tab.equals(TYPE_REPLY)){
							replyItems.addAll(data);
						}
					refreshList(tab);
				}
					else{
						loadNewer(url, tab);
					}
					// Set here rather than when the task starts, so a second loadCache call that
					// comes before this point also reads from disk.
					firstLoad=false;
				}

				@Override
				protected ArrayList<NotificationBean> doInBackground(
						Void... params) {
					return loadFromCache();

				}

				@Override
				protected void onPostExecute(ArrayList<NotificationBean> result) {
					onLoaded(result);
				}

		 	};

		 	// Disk access stays off the UI thread; list mutation happens only in onPostExecute.
		 	task.execute();

		}else{
			// After the first cache read, every refresh and page switch goes to the network.
			loadNewer(url, tab);
		}
	}

	private void markAllRead(ArrayList<NotificationBean> items){
		int size = items.size();
		for(int i=0;i<size;i++){
			items.get(i).read=true;
		}

	}
	/**
	 * The list is chosen from the pager's current page, not from the tab argument. The last item
	 * is the oldest, so a tail id of 412 gives "?older_than=412".
	 */
	private void loadOlder(final String tab) {
		String url = SynchroApi.notificationGroupUrl + tab;
		int older_than = 0;

		final int currentTab=viewPager.getCurrentItem();
		if (currentTab == 1) {
			// get on an empty list throws. onLoadMore calls this only when hasMore is set, which
			// happens after a response has filled the list.
			older_than = replyItems.get(replyItems.size() - 1).id;
		} else if (currentTab == 2) {
			older_than = likeItems.get(likeItems.size() - 1).id;
		}else if(currentTab==0){
			older_than=noticeItems.get(noticeItems.size() - 1).id;
		}

		// An id of 0 sends no filter and fetches the group from its start.
		if (older_than != 0) {
			url = url + "?older_than=" + older_than;
		}

		AppLog.logVerbose("===================================" + "当前正在加载旧数据url:" + url);

		loadNotifications(url, tab, false);

	}


	/**
	 * Sorts newest first, hands the list to the adapter and stops the refresh spinner. An empty
	 * list shows the empty state instead, and the adapter is notified in both cases.
	 */
	private void refreshList(String tab) {
		if (tab.equals(TYPE_LIKE)) {
			if (likeItems.size() > 0) {
				Collections.sort(likeItems, timeComparator);
				likeAdapter.setItems(likeItems, true);
				likeList.stopRefresh();
			} else {
				// showEmptyView fills in the empty view of the page on screen; the line after it
				// attaches this tab's own empty view to its list.
				showEmptyView();
				likeList.setEmptyView(noDataWrappers[2].relative);
			}

			likeAdapter.notifyDataSetChanged();

		} else if (tab.equals(TYPE_REPLY)) {
			if (replyItems.size() > 0) {
				Collections.sort(replyItems, timeComparator);
				replyAdapter.setItems(replyItems, true);
				replyList.stopRefresh();
			} else {
				showEmptyView();
				replyList.setEmptyView(noDataWrappers[1].relative);
			}

			replyAdapter.notifyDataSetChanged();
		}else if(tab.equals(TYPE_NOTICE)){
			if(noticeItems.size()>0){
				Collections.sort(noticeItems, timeComparator);
				noticeAdapter.setItems(noticeItems, true);
				noticeList.stopRefresh();
			}else{
				showEmptyView();
				noticeList.setEmptyView(noDataWrappers[0].relative);
			}

			noticeAdapter.notifyDataSetChanged();
		}
	}



	/**
	 * Checks substrings in a fixed order and returns the first match; a string that matches none
	 * returns null, which parseItems treats as an item to drop.
	 */
	private MsgType parseMsgType(String act) {
		MsgType type = null;

		if (act.contains("notes:new-like")) {
			type = MsgType.ADDPOINT;
		} else if (act.contains("notes:new-comment")) {
			type = MsgType.NOTE_SQUAURE_COMMENT;
		} else if (act.contains("forum:new-reply")) {
			type = MsgType.BOOK_BLUB_COMMENT;
		} else if (act.contains("forum:new-topic-reply")) {
			type = MsgType.BOOK_MY_TOPIC_COMMENT;
		}else if(act.contains("friendships:new-application")){
			type = MsgType.REQUEST_FOLLOW_APPLICATION;
		}else if(act.contains("friendships:application-result")){
			type = MsgType.RESULT_FOLLOW_FOR_REQUEST;
		}else if(act.contains("friendships:new-follower")){
			type = MsgType.RESULT_FOR_DIRECTORY;
		}

		return type;
	}

	public void stopReplyLoading() {
		replyList.stopLoadMore();
		replyList.stopRefresh();
	}



	/**
	 * Turns off both pull-to-refresh and pull-to-load on one page, addressed by page index through
	 * listViews.
	 */
	public void disableLoading(int pageIndex) {

		listViews[pageIndex].setPullLoadEnable(false);
		listViews[pageIndex].setPullRefreshEnable(false);
	}

	/**
	 * Builds one of two menus: the friend-request layout for follow applications, or the forum
	 * layout for all other types. The dialog itself is created once and reused, and only its
	 * content view is replaced on each call.
	 */
	void showActionDialog(final NotificationBean bean) {
		View diologView = null;
		if(bean.type==MsgType.REQUEST_FOLLOW_APPLICATION){
			 diologView = LayoutInflater
					.from(this)
					.inflate(
							R.layout.menu_dilaog_message_friends_request,
							null);


			// Divider ids view_line0 to view_line4 are looked up by name at run time so the theme
			// colour can be applied to each one.
			for(int i=0;i<5;i++){
				View line=diologView.findViewById(ReaderHistoryAdapter.getResourceId(this, "view_line"+i, "id", getPackageName()));

				ThemeManager.setLineBackground(line);
			}

			View tvToInfo = diologView.findViewById(R.id.tv_to_personal);
			tvToInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FollowAuthorization r = (FollowAuthorization) bean.rich;
					IntentHelper.openPersonalInfo(MessageActivity.this, User.parseUser(r.user));
					actionDialog.dismiss();
				}
			});
			ThemeManager.applyItemBackground(this, tvToInfo);

			View tvAgreeAndAdd = diologView.findViewById(R.id.tv_agree_and_add);
			tvAgreeAndAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FollowAuthorization r = (FollowAuthorization) bean.rich;
					// The holder is the one that getView last registered for this notification id,
					// so the row must have been bound on screen before the dialog opens.
					NotificationViewHolder holder=noticeAdapter.holders.get(bean.id);
					// The arguments are agree, the application id, and whether to follow back:
					// this button agrees and also follows, the next one only agrees, and the
					// refuse button sends agree false.
					holder.sendFollowResponse(true,r.applicationId,true);
					actionDialog.dismiss();
				}
			});
			ThemeManager.applyItemBackground(this, tvAgreeAndAdd);

			View tvAgree = diologView.findViewById(R.id.tv_agree);
			tvAgree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FollowAuthorization r = (FollowAuthorization) bean.rich;
					NotificationViewHolder holder=noticeAdapter.holders.get(bean.id);
					holder.sendFollowResponse(true,r.applicationId,false);

					actionDialog.dismiss();
				}
			});
			ThemeManager.applyItemBackground(this, tvAgree);

			View tvRefuse = diologView.findViewById(R.id.tv_refuse);
			tvRefuse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FollowAuthorization r = (FollowAuthorization) bean.rich;
					NotificationViewHolder holder=noticeAdapter.holders.get(bean.id);
					holder.sendFollowResponse(false,r.applicationId,false);

					actionDialog.dismiss();
				}
			});
			ThemeManager.applyItemBackground(this, tvRefuse);

			}
			else{
				diologView = LayoutInflater
				.from(this)
				.inflate(
						R.layout.menu_dilaog_message_bookclub,
						null);

			// The forum menu has three dividers, view_line0 to view_line2.
			for(int i=0;i<3;i++){
				View line=diologView.findViewById(ReaderHistoryAdapter.getResourceId(this, "view_line"+i, "id", getPackageName()));

				ThemeManager.setLineBackground(line);
			}

			View tvDirectReply = diologView.findViewById(R.id.tv_direct_reply);
			tvDirectReply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					actionDialog.dismiss();
					int topicId=0;
					int replyId=0;
					// Both forum types carry a topic id and a reply id; any other type leaves both
					// at 0.
					if(bean.type==MsgType.BOOK_MY_TOPIC_COMMENT){
						TopicComment tc=((TopicComment)bean.rich);
						topicId=tc.topicId;
						replyId=tc.replyId;

					}else if(bean.type==MsgType.BOOK_BLUB_COMMENT){
						QuotedReply qr=((QuotedReply)bean.rich);
						topicId=qr.topicId;
						replyId=qr.replyId;

					}

					// The reply id travels in a BookClubIntent under "avrec", and the topic id
					// travels separately, for the publish screen.
					BookClubIntent itt=new BookClubIntent(replyId);

					Intent intent=new Intent(MessageActivity.this,PublishTopicsActivity.class);
					intent.putExtra("avrec", itt);
					intent.putExtra("topic_id", topicId);

					startActivity(intent);


				}
			});
			ThemeManager.applyItemBackground(this, tvDirectReply);

			View tvToPost = diologView.findViewById(R.id.tv_to_post);
			tvToPost.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					actionDialog.dismiss();
					int postId=0;

					if(bean.type==MsgType.BOOK_MY_TOPIC_COMMENT){
						TopicComment tc=((TopicComment)bean.rich);
						postId=tc.topicId;
					}else if(bean.type==MsgType.BOOK_BLUB_COMMENT){
						QuotedReply qr=((QuotedReply)bean.rich);
						postId=qr.topicId;
					}

					Intent detailIntent=new Intent();

					detailIntent.setClass(MessageActivity.this, BookClubPostsDetailActivity.class);
					// The detail screen receives the topic id under the "noteId" key.
					detailIntent.putExtra("noteId", postId);

					startActivity(detailIntent);				}
			});
			ThemeManager.applyItemBackground(this, tvToPost);

		}

		// Created once per activity; the window sits at x 0 and at a y equal to the display
		// height, which pins it to the bottom of the screen.
		if (actionDialog == null) {
			actionDialog = new Dialog(this, R.style.main_menu_dialog);

			Window window = actionDialog.getWindow();
			window.setWindowAnimations(R.style.main_menu_animstyle);

			WindowManager.LayoutParams wl = window.getAttributes();

			wl.x = 0;
			wl.y = getWindowManager().getDefaultDisplay().getHeight();

			actionDialog.onWindowAttributesChanged(wl);
			actionDialog.setCanceledOnTouchOutside(true);

		}

		// The content is 10 px narrower than the display, and its height wraps the menu.
		actionDialog.setContentView(diologView,new android.view.ViewGroup.LayoutParams(
				(getWindowManager().getDefaultDisplay().getWidth()-10),
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));


		View btnCancel = diologView.findViewById(R.id.tv_dialog_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionDialog.dismiss();
			}
		});
		ThemeManager.applyItemBackground(this, btnCancel);

		actionDialog.show();

	}

	/**
	 * The list is copied on the calling thread, so the background write is not affected by later
	 * appends or sorts on the UI thread.
	 */
	public void saveCache(final String tab){
		final ArrayList<NotificationBean> snapshot = new ArrayList<NotificationBean>(tab.equals(TYPE_LIKE) ? likeItems : tab.equals(TYPE_NOTICE) ? noticeItems : replyItems);
		// Serialization runs on a new plain thread, so a save does not block the UI.
		new Thread(){

			@Override
			public void run() {

				FileOutputStream fileOutputStream=null;
		        OutputStream outputStream = null;
		        ObjectOutputStream oos=null;

				ArrayList<NotificationBean> list=null;

				final StringBuilder builder =new StringBuilder();

				builder.append(SynchroApi.currentUser.id);


				if(tab.equals(TYPE_LIKE)){

					list=snapshot;
					builder.append(".like");

				}else if(tab.equals(TYPE_NOTICE)){
					list=snapshot;
					builder.append(".notice");

				}else if(tab.equals(TYPE_REPLY)){
					list=snapshot;
					builder.append(".reply");

				}


				String path=AppPaths.MSG_DIR+builder.toString();
				final File file = new File(path);

				// The file is created if it is missing, even when nothing is written to it
				// afterwards.
				if (file!=null&&!file.exists()) {
		            try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
							}
		        }

				// An empty list writes nothing, so the file keeps whatever was saved before.
				if(list.size()>0){
					ArrayList<NotificationBean> tempList;
					tempList=new ArrayList<NotificationBean>(20);

					// only the first 20 items are cached
					if(list.size()>20){
						// The lists are kept newest first by refreshList, so of 35 items the 20
						// newest are written.
						for(int i=0;i<20;i++){
							tempList.add(list.get(i));
						}
					}else{
						// At 20 items or fewer, the whole snapshot is serialised.
						tempList=list;
					}

					try {

							fileOutputStream = new FileOutputStream(file);

							outputStream = fileOutputStream;

							oos=new ObjectOutputStream(outputStream);

						oos.writeObject(tempList);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						try {
							if(oos!=null)
								oos.close();
							if(outputStream!=null)
								fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}

		}.start();

	}



	/**
	 * Asks for notifications newer than the first item of the tab's list, which is the
	 * newest after sorting. For example, id 830 gives "?newer_than=830". An empty list or an id of
	 * 0 fetches the group without a filter.
	 */
	void loadNewer(String url, String tab) {

		int newer_than = 0;

		// The tab string picks the list; since index 0 holds the newest item, its id bounds the
		// request.
		final int tabIndex=tabIndexOf(tab);

		if (tabIndex == 1) {
			if (replyItems.size() > 0) {
				newer_than = replyItems.get(0).id;
			}
			if (newer_than != 0) {
				url = url + "?newer_than=" + newer_than;
			}

		} else if (tabIndex == 2) {
			if (likeItems.size() > 0) {
				newer_than = likeItems.get(0).id;
			}
			if (newer_than != 0) {
				url = url + "?newer_than=" + newer_than;
			}

		}else if(tabIndex==0){
			if (noticeItems.size() > 0) {
				newer_than = noticeItems.get(0).id;
			}
			if (newer_than != 0) {
				url = url + "?newer_than=" + newer_than;
			}

		}


		// Passing refresh true routes the result through the refresh path: it is appended, sorted,
		// given the right load-more setting and cached.
		loadNotifications(url, tab, true);
	}

	public void stopLikeLoading() {
		likeList.stopLoadMore();
		likeList.stopRefresh();
	}

	/**
	 * Works on the page currently on screen, whichever tab triggered it; it sets the empty icon
	 * and the two hint texts, then attaches that page's view as the list's empty view.
	 */
	void showEmptyView() {
		final int tabIndx=viewPager.getCurrentItem();

		View emptyView =noDataWrappers[tabIndx].relative ;

		ImageView imgEmptyView = (ImageView) emptyView
				.findViewById(R.id.iv_empty_icon);
		imgEmptyView.setImageResource(R.drawable.empty_message);

		final TextView emptyTitle = (TextView) emptyView
				.findViewById(R.id.tv_empty_text);
		final TextView emptyHint = (TextView) emptyView
				.findViewById(R.id.tv_empty_text1);

		emptyTitle.setText("暂时没有消息哦");
		emptyHint.setText("莫要着急，到处逛逛先");
		listViews[tabIndx].setEmptyView(noDataWrappers[tabIndx].relative);
	}

	/**
	 * Builds the three pages from one list layout. The order of the addPage calls fixes the page
	 * indexes (notice, reply, like), which every other method here relies on.
	 */
	@Override
	protected void loadView() {

		setContentView(R.layout.three_tab_viewpage);
		setTitle("通知");
		viewPager = (ViewPager) findViewById(R.id.viewpage);

		tabLines[0] = findViewById(R.id.label_one_line);
		tabLines[1] = findViewById(R.id.label_two_line);
		tabLines[2] = findViewById(R.id.label_three_line);

		final PageAdapter pageAdapter = new PageAdapter(TAB_COUNT);

		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(pageAdapter);
		// This top-bar button is handled by onTopThreeBarClick, which marks the current page read.
		setThreeTopBarTitle("全部已读");



		noticeTab = (TextView) findViewById(R.id.title_bar_label_one);
		noticeTab.setText("通知");
		noticeTab.setOnClickListener(this);

		commentTab = (TextView) findViewById(R.id.title_bar_label_two);
		commentTab.setText("评论");
		commentTab.setOnClickListener(this);

		likeTab = (TextView) findViewById(R.id.title_bar_label_three);
		likeTab.setOnClickListener(this);
		likeTab.setText("点赞");

		tabTitles[0]=noticeTab;
		tabTitles[1]=commentTab;
		tabTitles[2]=likeTab;

		listViews = new PullRefreshListView[TAB_COUNT];

		final LayoutInflater layoutInflater = getLayoutInflater();

		View v = layoutInflater.inflate(R.layout.pullrefresh_listview_single,
				null);
		noticeList = (PullRefreshListView) v
				.findViewById(R.id.pullrefresh_listview);
		listViews[0] = noticeList;
		noticeList.setSelector(R.drawable.list_selector);
		// Pull-to-load starts off and is turned on only once a response reports more items.
		noticeList.setPullRefreshEnable(true);
		noticeList.setPullLoadEnable(false);
		noticeList.setPullRefreshListViewListener(this);

		noticeAdapter = new NotificationListAdapter(this,
				R.layout.message_comment_item, noticeItems);

		noticeAdapter.bindList(noticeList);

		pageAdapter.addPage(v);
		noDataWrappers[0]=new NoDataWrapper();

		noDataWrappers[0].relative=(RelativeLayout) v.findViewById(R.id.emptyView);


		v = layoutInflater.inflate(R.layout.pullrefresh_listview_single, null);
		replyList = (PullRefreshListView) v
				.findViewById(R.id.pullrefresh_listview);
		listViews[1] = replyList;
		replyList.setSelector(R.drawable.list_selector);
		replyList.setPullRefreshEnable(true);
		replyList.setPullLoadEnable(false);
		replyList.setPullRefreshListViewListener(this);

		replyAdapter = new NotificationListAdapter(this,
				R.layout.message_comment_item, replyItems);

		replyAdapter.bindList(replyList);

		noDataWrappers[1]=new NoDataWrapper();

		noDataWrappers[1].relative=(RelativeLayout) v.findViewById(R.id.emptyView);

		pageAdapter.addPage(v);

		v = layoutInflater.inflate(R.layout.pullrefresh_listview_single, null);

		likeList = (PullRefreshListView) v
				.findViewById(R.id.pullrefresh_listview);
		listViews[2] = likeList;
		likeList.setSelector(R.drawable.list_selector);
		likeList.setPullRefreshEnable(true);
		likeList.setPullLoadEnable(false);
		likeList.setPullRefreshListViewListener(this);
		// Only the like list drops its dividers.
		likeList.setDivider(null);

		likeAdapter = new NotificationListAdapter(this,
				R.layout.message_comment_item, likeItems);

		likeAdapter.bindList(likeList);

		noDataWrappers[2]=new NoDataWrapper();

		noDataWrappers[2].relative=(RelativeLayout) v.findViewById(R.id.emptyView);


		pageAdapter.addPage(v);

		pageAdapter.notifyDataSetChanged();




		// currentTab is still 0 at this point, so setTabLine shows the first underline without
		// hiding another.
		viewPager.setCurrentItem(0);
		setTabLine(0);

		// Only the notice page loads at startup; the other pages load when onPageSelected finds
		// their adapter empty.
		loadCache( TYPE_NOTICE);
	}

	/**
	 * Goes through loadCache, so a pull before the first disk read has finished is served from the
	 * file; later pulls call loadNewer.
	 */
	@Override
	public void onRefresh() {

		int tabIndx = viewPager.getCurrentItem();

		if (tabIndx == 1) {
			loadCache(TYPE_REPLY);

		} else if (tabIndx == 2) {
			loadCache(TYPE_LIKE);

		}else if(tabIndx==0){
			loadCache(TYPE_NOTICE);

		}
	}

	/**
	 * Asks for older items only while the page's adapter reports hasMore from the last response.
	 */
	@Override
	public void onLoadMore() {
		int currentTab = viewPager.getCurrentItem();
		if (currentTab == 1) {
			if (replyAdapter.hasMore)
				loadOlder(TYPE_REPLY);
		} else if (currentTab == 2) {
			if (likeAdapter.hasMore)
				loadOlder(TYPE_LIKE);
		}else if(currentTab==0){
			if(noticeAdapter.hasMore)
				loadOlder(TYPE_NOTICE);
		}
	}

	@Override
	public void onClick(View v) {

		// No id is handled here, so every click goes on to the superclass.
		switch (v.getId()) {
		}

		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The DiskCache for cacheManager lives in TEMP_DIR; if its constructor throws,
		// cacheManager stays null and the view is still built.
		File file=new File(AppPaths.TEMP_DIR);
		try {
			cacheManager=CacheManager.getInstance(new DiskCache(file,1,-1));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The cache manager is set up before loadView, which starts the first load.
		loadView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing the reused dialog prevents it from outliving the activity's window.
		if (actionDialog != null) {
			actionDialog.dismiss();
		}
		actionDialog = null;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// setTabLine runs before currentTab changes so it can still hide the previous page's
		// underline.
		setTabLine(position);

		currentTab = position;

		// A page fetches only when its adapter is empty, so swiping back to a filled page sends no
		// request.
		if(viewPager.getCurrentItem()==0){
			if (noticeAdapter.isEmpty()) {
				loadCache(TYPE_NOTICE);
			}
		}else if (viewPager.getCurrentItem()==1){
			if (replyAdapter.isEmpty()) {
				loadCache(TYPE_REPLY);
			}
		}else if(viewPager.getCurrentItem()==2){
			if (likeAdapter.isEmpty()) {
				loadCache(TYPE_LIKE);
			}
		}


	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		   // Colours are applied again on every resume so a theme change made elsewhere shows
		   // here.
		   setViewColor();

	}

	@Override
	protected void onTabClick(int index) {
		updateTabStyle(index);
		// Indexes outside 0 to 2 restyle the titles but leave the page where it is.
		if (index < TAB_COUNT && index > -1)
			viewPager.setCurrentItem(index, true);
	}

	@Override
	protected void onTopThreeBarClick(View v) {
		// Disabled so repeat taps cannot send several requests; each branch below or a
		// postMarkRead callback turns it back on.
		v.setEnabled(false);
		int currentTab = viewPager.getCurrentItem();
		if (currentTab == 2) {

			if(hasUnread(likeItems)){

				// The head id is the newest item, so everything on the page is covered; with no
				// unread items no request is sent.
				markGroupRead(TYPE_LIKE, v,likeItems.get(0).id);
			}else{
				ToastHelper.show(this, "消息已全部标记为已读");
				v.setEnabled(true);
			}

		} else if (currentTab == 1) {

			if(hasUnread(replyItems)){

				markGroupRead(TYPE_REPLY,v,replyItems.get(0).id);
			}else{
				Toast.makeText(this, "消息已全部标记为已读", Toast.LENGTH_SHORT).show();

				v.setEnabled(true);
			}

		} else if (currentTab == 0) {

			if(hasUnread(noticeItems)){

				markGroupRead(TYPE_NOTICE,v,noticeItems.get(0).id);
			}else{
				Toast.makeText(this, "消息已全部标记为已读", Toast.LENGTH_SHORT).show();

				v.setEnabled(true);
			}
		}
	}

	@Override
	protected void setTabLine(int i) {

		// The underline for the new page is shown first, and the old one is hidden only when the
		// page actually changed.
		tabLines[i].setVisibility(View.VISIBLE);
		if (currentTab != i) {
			tabLines[currentTab].setVisibility(View.INVISIBLE);
		}
		updateTabStyle(i);

	}


	/**
	 * Wraps one of the activity's lists by reference, so changes to that list appear after
	 * notifyDataSetChanged. hasMore is written by parseNotifications and read by onLoadMore.
	 */
	class NotificationListAdapter extends AbsBaseAdapter<NotificationBean> {
		public boolean hasMore;
		/**
		 * Maps a notification id to the holder that last bound it. Rows are recycled, so an entry
		 * is overwritten whenever that holder shows another item.
		 */
		SparseArray<NotificationViewHolder> holders=new SparseArray<MessageActivity.NotificationViewHolder>();
		private ArrayList<NotificationBean> items;
		private Activity activity;
		private int layoutId;

		public NotificationListAdapter(HandlerActivity activity, int layoutId,
				ArrayList<NotificationBean> items) {
			super(activity, layoutId);
			this.layoutId = layoutId;
			this.activity = activity;
			this.items = items;

		}

		@Override

		public void handleItemClick(int position) {


			// the list has a header row, so positions start at 1
			openedPosition=position-1;

			AppLog.logVerbose("====================="+"lastOpenPosition:"+openedPosition);


			// items is the activity's own list for this tab, so openedPosition indexes the same
			// list that sendFollowResponse uses.
			final NotificationBean item = items.get(openedPosition);

			// The read request runs asynchronously and does not hold up the navigation or dialog
			// below.
			if(!item.read){

				markItemRead(item);

			}
			Intent intent = new Intent();

			int postId = 0;
			// Note likes and note comments open the note screen with the note id; forum types open
			// the action dialog; friend results do nothing.
			if (item.type == MsgType.ADDPOINT) {
				intent.setClass(MessageActivity.this,
						BookNoteSquareActivity.class);

				AddPoint r = (AddPoint) item.rich;

				postId = r.noteId;


			} else if (item.type == MsgType.NOTE_SQUAURE_COMMENT) {
				intent.setClass(MessageActivity.this,
						BookNoteSquareActivity.class);

				Comment r = (Comment) item.rich;

				postId = r.noteId;

			}
			else if(item.type==MsgType.BOOK_BLUB_COMMENT){

				showActionDialog(item);
				return;
			}else if(item.type==MsgType.BOOK_MY_TOPIC_COMMENT){

				showActionDialog(item);

				return;
			}else if(item.type==MsgType.REQUEST_FOLLOW_APPLICATION){

				FollowAuthorization f=(FollowAuthorization) item.rich;

				// -1 means the request has not been answered yet
				if(f.status==-1)
				showActionDialog(item);

				return;
			}else if(item.type==MsgType.RESULT_FOLLOW_FOR_REQUEST){

				return;


			}else if(item.type==MsgType.RESULT_FOR_DIRECTORY){
				return;

			}
			intent.putExtra("noteId", postId);

			startActivity(intent);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NotificationViewHolder holder = null;
			// Standard holder pattern: views are looked up and themed once, and the holder rides
			// on the row's tag for reuse.
			if (convertView == null) {

				convertView = LayoutInflater.from(activity).inflate(layoutId,
						null);
				holder = new NotificationViewHolder();

				holder.contentText = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.endText = (TextView) convertView
						.findViewById(R.id.tv_end);
				holder.referenceText = (TextView) convertView
						.findViewById(R.id.tv_reference);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.nickNameText = (TextView) convertView
						.findViewById(R.id.tv_nick_name);
				holder.applicationLayout=(RelativeLayout)convertView.findViewById(R.id.rl_application);
				holder.applicationResultText=(TextView)convertView.findViewById(R.id.tv_application_result);

				ThemeManager.setDarkText(holder.endText);
				ThemeManager.setDarkText(holder.referenceText);
				ThemeManager.setDarkText(holder.applicationResultText);
				ThemeManager.setDarkText(holder.timeText);

				convertView.setTag(holder);
			} else {
				holder = (NotificationViewHolder) convertView.getTag();
			}
			// The guard skips binding when the position is past the end of the list, and the
			// recycled row is returned as it is.
			if(position<=items.size()-1){
				NotificationBean item = items.get(position);

				holder.bind(item);
				// Registering the holder here is what lets showActionDialog find it by
				// notification id.
				holders.put(item.id,holder);
			}

			return convertView;
		}

	}

	/**
	 * Holds one row's views and the notification bound to it; bind must run before any other use,
	 * because it sets the notification field.
	 */
	class NotificationViewHolder implements View.OnClickListener {
		public TextView contentText;
		public TextView nickNameText;
		public TextView timeText;
		public TextView endText;
		public TextView referenceText;
		public TextView applicationResultText;
		public ImageView iconView;
		public NotificationBean notification;
		public RelativeLayout applicationLayout;

		Resources resources = MessageActivity.this.getResources();

		public NotificationViewHolder() {
		}

		/**
		 * Collects a user string, a content line, a reference line and a trailing verb for each
		 * type, then applies icon, nickname, read styling and visibility in one pass.
		 */
		public void bind(NotificationBean notification) {
			this.notification = notification;

			MsgType type = notification.type;

			String user = "";
			String content = "";
			String reference = "";
			String end = "";
			if (type == MsgType.NOTE_SQUAURE_COMMENT) {
				Comment r = (Comment) notification.rich;
				user = r.author;
				content = r.content;
				end = "评论了你的笔记";
				reference = "《" + r.bookName + "》" + "的笔记";
			} else if (type == MsgType.ADDPOINT) {
				AddPoint r = (AddPoint) notification.rich;
				user = r.user;
				end = "对你的笔记点了赞";
				reference = "《" + r.bookName + "》" + "的笔记";
			} else if (type == MsgType.BOOK_BLUB_COMMENT) {

				QuotedReply r = (QuotedReply) notification.rich;
				user = r.author;

				content = r.content;
				end = "回复了你";
				reference = "回复:"+r.quotedContent;

			} else if (type == MsgType.BOOK_MY_TOPIC_COMMENT) {
				TopicComment r = (TopicComment) notification.rich;

				user = r.author;

				content = r.content;
				end = "回复了你的帖子";
				reference = r.topicTitle;

			}else if(type==MsgType.REQUEST_FOLLOW_APPLICATION){
				FollowAuthorization r=(FollowAuthorization)notification.rich;

				user=r.user;

				if(this.applicationLayout.getVisibility()!=View.VISIBLE){
					this.applicationLayout.setVisibility(View.VISIBLE);
				}

				// 1 shows approved, 0 shows refused, and any other value, including the default
				// -1, shows unprocessed.
				if(r.status==1){
					applicationResultText.setText("已经同意");
					if(applicationResultText.getVisibility()!=View.VISIBLE){
						applicationResultText.setVisibility(View.VISIBLE);
					}
				}else if(r.status==0){
					applicationResultText.setText("已经拒绝");
					if(applicationResultText.getVisibility()!=View.VISIBLE){
						applicationResultText.setVisibility(View.VISIBLE);
					}
				}else{
					applicationResultText.setText("未处理");
				}

				end="请求添加你为好友";
				reference="好友请求";
				content="交个朋友吧";
			}else if(type==MsgType.RESULT_FOLLOW_FOR_REQUEST){
				FollowAuthorization r=(FollowAuthorization)notification.rich;
				user=r.user;

				if(r.status==1){
					applicationResultText.setText("已经同意");

				}else{
					applicationResultText.setText("已经拒绝");
				}

				if(applicationResultText.getVisibility()!=View.VISIBLE){
					applicationResultText.setVisibility(View.VISIBLE);
				}



				end="请求添加你为好友";
				reference="好友通知";
				content="";
			}else if(type==MsgType.RESULT_FOR_DIRECTORY){

				FollowAuthorization r=(FollowAuthorization)notification.rich;

				user=r.user;

				end="添加你为好友";
				reference="好友通知";
				content="";

			}



			// The application area is shown only for friend requests and their results, so
			// recycled rows of other types hide it.
			if(notification.type==MsgType.REQUEST_FOLLOW_APPLICATION||notification.type==MsgType.RESULT_FOLLOW_FOR_REQUEST){
				this.applicationLayout.setVisibility(View.VISIBLE);
			}else{
				this.applicationLayout.setVisibility(View.GONE);
			}



			referenceText.setText(reference);
			endText.setText(end);

			// Note types get the bookmark icon and every other type the forum icon; a read item
			// then replaces either one with the read icon.
			if(notification.type==MsgType.ADDPOINT||notification.type==MsgType.NOTE_SQUAURE_COMMENT){
				iconView.setImageResource(R.drawable.message_circle_bookmark);
			}
			else{
				iconView.setImageResource(R.drawable.message_circle_shuyouba);

			}



			// The user string from the payload is parsed for its nickname.
			final User owner = User.parseUser(user);

			String nickName = owner.nickName;



			// Names longer than 10 characters keep only their first 6 plus "...", so a
			// 12-character name is shown as 9 characters.
			if (nickName.length() > 10) {
				nickName = nickName.substring(0, 6) + "...";
			}

			nickNameText.setText(nickName);

			 // Read items get dark content text and unread items gray.
			 if(notification.read){

				 iconView.setImageResource(R.drawable.message_circle_readed);
				 ThemeManager.setDarkText(contentText);
			}else{
				ThemeManager.setGrayText(contentText);
			}



			if(notification.type==MsgType.ADDPOINT){
				contentText.setVisibility(View.GONE);
				timeText.setVisibility(View.GONE);
			}else if(notification.type==MsgType.RESULT_FOR_DIRECTORY){
				contentText.setVisibility(View.GONE);
				// The server time is in seconds and is multiplied by 1000 for timeAgo.
				timeText.setText(FileUtils.timeAgo(notification.time*1000L));
				timeText.setVisibility(View.VISIBLE);
			}
			else{
				timeText.setText(FileUtils.timeAgo(notification.time*1000L));

				timeText.setVisibility(View.VISIBLE);
				contentText.setVisibility(View.VISIBLE);
				contentText.setText(content);
			}

		}

		/**
		 * Runs the HTTP call on a new thread and posts every UI change back through mHandler. The
		 * body carries application_id, plus agree_and_follow when followReverse is set.
		 */
		public void sendFollowResponse(final boolean agree,final int applicationId,final boolean followReverse) {
			new Thread(new Runnable() {


				@Override
				public void run() {

					// Approve and disapprove use separate endpoints; the agree flag picks one.
					String url = agree ?SynchroApi.approveFollowingUrl:SynchroApi.disapproveFollowingUrl;
					DefaultHttpClient httpClient = new DefaultHttpClient();

					try {
						JSONObject params = new JSONObject();
						params.put("application_id", applicationId);

						if(followReverse)
							params.put("agree_and_follow",true);

						mHandler.post(new Runnable() {
							public void run() {
							}
						});

						HttpPost httpPost = null;

						httpPost = new HttpPost(url);


						// Authenticates with the access token in a "token <value>" Authorization
						// header.
						httpPost.addHeader("Authorization", "token "
								+ SynchroApi.getAccessToken());
						httpPost.addHeader("Content-Type", "application/json");

						StringEntity entity;
						entity = new StringEntity(params.toString(), "utf-8");
						httpPost.setEntity(entity);

						HttpResponse response = httpClient.execute(httpPost);
						final int statusCode = response.getStatusLine()
								.getStatusCode();

						// Only 204 No Content counts as success; the entity is consumed so the
						// connection can be released.
						if(statusCode==HttpStatus.SC_NO_CONTENT){
							EntityUtils.consume(response.getEntity());

							mHandler.post(new Runnable() {
								public void run() {

									// The bean is found by openedPosition in noticeItems, and its
									// status is set to 1 or 0 so that bind shows the result.
									NotificationBean bean = noticeItems.get(openedPosition);

									FollowAuthorization r=(FollowAuthorization)bean.rich;

									r.status= (agree ? 1 : 0);

									bean.rich=r;

									noticeItems.set(openedPosition, bean);

									noticeAdapter.notifyDataSetChanged();

									String statusMessage = agree? "您同意了对方的请求" : "您残忍的拒绝了对方" ;

									ToastHelper.show(MessageActivity.this,statusMessage);




								}
							});
						}
						else {
							// Any other status is read as a JSON error, and its "message" is shown
							// as a toast on the UI thread.
							String respstring = EntityUtils.toString(response.getEntity());

							if (!TextUtils.isEmpty(respstring)) {
									JSONObject error = new JSONObject(respstring);

									if (params != null && error.has("message")) {
										final String message = error
												.optString("message");
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												ToastHelper.show(MessageActivity.this, message);
											}
										});
									}
								}

						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Each call builds its own client, and it is shut down here whether the
						// request succeeded or threw.
						httpClient.getConnectionManager().shutdown();
					}

				}
			}).start();
		}

		@Override
		public void onClick(View v) {
			FollowAuthorization r=(FollowAuthorization)notification.rich;



			switch (v.getId()) {

				}

			}

	}


	/**
	 * Applies the theme to the underlines, tab titles, top divider and title bar; the tab
	 * highlight follows the page on screen.
	 */
	@Override
	public void setViewColor() {
		for(int i=0;i<tabLines.length;i++){

			ThemeManager.setBackgroundPrimary(tabLines[i]);

		}

		updateTabStyle(this.viewPager.getCurrentItem());

		ThemeManager.setLineBackground(this.findViewById(R.id.top_line));
		ThemeManager.setBackgroundBg(this.findViewById(R.id.title_bar_three_label));

	}




}
