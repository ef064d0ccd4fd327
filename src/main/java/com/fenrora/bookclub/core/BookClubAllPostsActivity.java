/*
 * Shows a pull-to-refresh, pageable list of forum topics. When a user_id extra is given it lists
 * that user's topics; otherwise it lists one of three global lists, chosen by the all_posts_by_id
 * extra. setItemLayout reads the extras, installs AllPostsAdapter and starts the first request
 * through execute and loadTopics. A successful response is parsed by parseTopics, which appends to
 * posts and advances pageNumber. refreshList then hands posts to the adapter on the UI thread and
 * enables load-more only while the server reports has_more. Pull-to-refresh, or a RESULT_OK under
 * request code 0, clears posts and restarts at page 1.
 */
package com.fenrora.bookclub.core;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpHelper.FailureCallback;
import com.fenrora.adisk.net.HttpHelper.SuccessCallback;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BasePullRefreshListActivity;
import com.fenrora.api.network.IntentHelper;
import com.fenrora.library.HomeBanner;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.util.ImageLoader2;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookClubAllPostsActivity extends BasePullRefreshListActivity<HomeBanner.IPosts> implements PullRefreshListView.OnRefreshListener{
	
	final static String TAG = "BookClubAllPostsActivity";
	
	/**
	 * Request code whose RESULT_OK in onActivityResult reloads the first page.
	 */
	final static int REQUEST_CODE_REFRESH = 0;

	public static final String LOAD_TAG ="onLoad";
	/**
	 * Id of the user whose topics are listed; -1, the extra's default, selects the global list
	 * chosen by listType instead.
	 */
	int userId;
	private BookClubIntent intent;
	private String title;
	/**
	 * 1 selects latest topics, 2 hot topics and 3 starred topics; it is read with default 0, which
	 * matches none of them.
	 */
	private int listType; 

	/**
	 * Next page to request: it starts at 1, parseTopics advances it only after a non-empty page,
	 * and reloadFirstPage resets it.
	 */
	private int pageNumber = 1;

	
	/**
	 * Topics gathered across all loaded pages; refreshList hands this list to the adapter, and
	 * only reloadFirstPage clears it.
	 */
	List<HomeBanner.IPosts> posts = new ArrayList<>();
	
	
	/**
	 * has_more flag of the latest parsed response, which refreshList uses to enable or disable
	 * load-more.
	 */
	private boolean hasMore =false;
	

	/**
	 * 按当前页码加载话题
	 */
	private void loadTopics() {
		
		// Stays empty when userId is -1 and listType is none of 1, 2 or 3.
		String url="";
		if (userId==-1) {
			if (1==listType) {
				// For pageNumber 2 this gives baseUrl + "v1/forum/topics?p=2&psize=20".
				url= SynchroApi.baseUrl + "v1/forum/topics?p="+pageNumber+"&psize=20";
			}else if (2==listType) {
				url= SynchroApi.baseUrl + "v1/forum/topics/hot?p="+pageNumber+"&psize=20";
				
			}else if (3==listType) {
				url = SynchroApi.baseUrl + "v1/forum/starred?p="+pageNumber+"&psize=20";
			}
		}else{
			// User topic requests carry only the page number and no psize parameter.
			url = SynchroApi.forumUsersUrl + userId + "/topics?p="+pageNumber;
		}
		
		
		AppLog.logVerbose("=======get topic url"+url+userId);
		
		HttpHelper.getJson(this, url,new SuccessCallback() {
			
			@Override
			public void onSuccess(String jsonData) {
				JSONObject jo = null;
				try {
					jo = new JSONObject(jsonData);
				} catch (JSONException e) {
					e.printStackTrace();
					// On malformed JSON the list is still refreshed so the indicators stop; jo
					// stays null, so the block below is skipped.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							refreshList();
						}
					});
				}
				if (jo != null) {
					// Parsing runs in the callback before the UI update is posted, so the posted
					// refreshList sees the appended topics.
					parseTopics(jo);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							refreshList();							
						}
					});
				}
			}
		},new FailureCallback() {
			
			@Override
			public void onFailure(int failureCode) {

				// Only the indicators are stopped; posts, pageNumber and hasMore keep their
				// values.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						hideRefreshing();	
					}
				});
			}
		});

	}
	

	/**
	 * 重新加载第一页数据
	 */
	private void reloadFirstPage() {
		// Resetting the page and clearing posts before the request makes page 1 replace the list
		// rather than append to it.
		pageNumber=1;
		posts.clear();
		loadTopics();
	}

	/**
	 * 展示列表为空的界面
	 */
	public void showEmptyView() {
		// The title is compared with two fixed titles to pick one of three empty-state messages;
		// the action button opens the book club through IntentHelper.
		showEmptyView(R.drawable.empty_message,
				"我的收藏".equals(title)?"还没有收藏过话题":"我的发布".equals(title)?"还没有发布过话题":"该主题里还没有话题", "要聊天， 求答案都可以发在书友吧", 
				"书友吧",new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						IntentHelper.openBookClub(BookClubAllPostsActivity.this);
					}
				});
	}

	@Override
	protected void setItemLayout(int layoutId) {
		// Serves as the setup hook: it reads the extras first, so userId, title and listType are
		// set before execute sends the first request.
		Intent intent = getIntent();
		
		userId = intent.getIntExtra("user_id", -1);
		title = intent.getStringExtra("all_posts_activity_title");
		listType = intent.getIntExtra("all_posts_by_id", 0);
		
		if(TextUtils.isEmpty(title)){
			setTitle(R.string.book_friend_club_zh);
		}else{
			setTitle(title);
		}
		
		// Load-more starts disabled; refreshList turns it on once a response reports has_more.
		pullRefreshListView.setPullLoadEnable(false);
		pullRefreshListView.setPullRefreshEnable(true);
		pullRefreshListView.setPullRefreshListViewListener(this);
		
		adapter = new AllPostsAdapter(this, R.layout.bookclub_post_item);
		execute();
	}
	

	/**
	 * Records has_more and appends each "topics" entry as a PostsImpl. pageNumber advances only
	 * when the page has topics, so an empty page is requested again on the next load; for example,
	 * 20 topics on page 2 add 20 posts and set pageNumber to 3.
	 */
	void parseTopics(JSONObject jo) {	
		hasMore = jo.optBoolean("has_more");
		JSONArray topics = jo.optJSONArray("topics");
		int length = topics.length();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				JSONObject obj = topics.optJSONObject(i);
				HomeBanner.IPosts topic = new HomeBanner.PostsImpl(obj);
				posts.add(topic);
			}
			pageNumber++;
		}
	}

	
	/**
	 * 刷新列表
	 */
	public void refreshList() {
		// Both branches hand the same accumulated list to the adapter and show the empty view when
		// nothing has loaded.
		if (-1==userId) {
			adapter.setItems(posts, true);
			if (posts.size()==0) {
				showEmptyView();
			}
			
		}else{
			adapter.setItems(posts, true);
			if (posts.size()==0) {
				showEmptyView();
			}
			
		}
		
		adapter.notifyDataSetChanged();
		
		pullRefreshListView.setDividerHeight(0);
		// Stops whichever indicator, refresh or load-more, started this request.
		hideRefreshing();
		pullRefreshListView.setPullRefreshEnable(true);
		// Load-more is enabled exactly when the last response had has_more set, whichever list is
		// shown.
		if (userId==-1) {
		
			if (hasMore) {
				pullRefreshListView.setPullLoadEnable(true);
			}else{
				pullRefreshListView.setPullLoadEnable(false);
			}
			
		}else{
			if (hasMore) {
				
				pullRefreshListView.setPullLoadEnable(true);
			}else{
				pullRefreshListView.setPullLoadEnable(false);
			}
		}
		
	}

	/**
	 * Loads page 1 with the same URL rules as loadTopics, but does not clear posts first and calls
	 * parseTopics and refreshList directly in the callback, with no runOnUiThread.
	 */
	public void loadFirstPage() {
		pageNumber=1;
		String url="";
		if (userId==-1) {
			if (1==listType) {
				url=	SynchroApi.baseUrl + "v1/forum/topics?p="+pageNumber+"&psize=20";
			}else if (2==listType) {
				url=  SynchroApi.baseUrl + "v1/forum/topics/hot?p="+pageNumber+"&psize=20";
				
			}else if (3==listType) {
				url = SynchroApi.baseUrl + "v1/forum/starred?p="+pageNumber+"&psize=20";
			}
			
		}else{
			url = SynchroApi.forumUsersUrl + userId + "/topics?p="+pageNumber;
		}
		HttpHelper.getJson(this,url, new SuccessCallback() {
			
			@Override
			public void onSuccess(String jsonData) {
				JSONObject jo = null;
				try {
					jo = new JSONObject(jsonData);
				} catch (JSONException e) {}
				if (jo != null) {
					parseTopics(jo);
					refreshList();
				}
			}
		},new FailureCallback() {
			
			@Override
			public void onFailure(int failureCode) {
				hideRefreshing();
			}

		});
	}

	
	@Override
	protected void execute() {
		loadTopics();
	}
	
	/**
	 * Stops both the pull-refresh header and the load-more footer, since either gesture may have
	 * started the request.
	 */
	public void hideRefreshing(){
		pullRefreshListView.stopRefresh();
		pullRefreshListView.stopLoadMore();
	}
	
	
	@Override
	public void onLoadMore() {
		Log.e("load","去吧 开始去加载下面的 ");
		// Load-more is disabled before the request so another one cannot start; refreshList
		// re-enables it from hasMore.
		pullRefreshListView.setPullLoadEnable(false);
		if (-1==userId) {
			
			loadTopics();
		}else{
			loadTopics();
		}
	}

	@Override
	public void onRefresh() {
		// Clears the list and reloads from page 1.
		reloadFirstPage();
			
		Log.e("load","去吧 开始去加载下面的 ");
		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 with RESULT_OK sets the talk drawable on the first top bar, whatever
		// tryLoadSession returns.
		if (requestCode == 10) {
			if (resultCode == RESULT_OK) {
				if (SynchroApi.tryLoadSession()) {
					setSrcForFirstTopBar(R.drawable.talk);
					
				} else {
					setSrcForFirstTopBar(R.drawable.talk);
				}
			}
		} else if (requestCode == REQUEST_CODE_REFRESH) {
			if (resultCode == RESULT_OK) {
				reloadFirstPage();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// A tap on the no-account tip starts the login flow; other views go to the base class.
		if (v.getId() == R.id.no_account_tip) {
			requsetLogin();
		} else {
			super.onClick(v);
		}
	}


	@Override
	public void setViewColor() {
		
	}
	
	/**
	 * Binds posts to bookclub_post_item cards and opens the post detail screen when a row is
	 * clicked.
	 */
	private static class AllPostsAdapter extends AbsBaseAdapter<HomeBanner.IPosts> {

		public AllPostsAdapter(AbsActivity activity, int resource) {
			super(activity, resource);
		}

		@Override
		public void handleItemClick(int position) {
			
			// Positions from 1 up are shifted down by one, so position 3 opens items.get(2) and
			// positions 0 and 1 both open items.get(0).
			if (position>=1) {
				position=position-1;
			}
			
			// The chosen post is wrapped in a BookClubIntent and passed to
			// BookClubPostsDetailActivity under the "avrec" extra.
			BookClubIntent record = new BookClubIntent(items.get(position));
			Intent intent = new Intent(activity, BookClubPostsDetailActivity.class);
			intent.putExtra("avrec", record);
			activity.startActivity(intent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AllPostsViewHolder holder;
			// Views are looked up and themed only when a row is inflated; the holder stored as the
			// tag lets recycled rows skip this step.
			if (convertView == null) {
				holder = new AllPostsViewHolder(activity);
				convertView = inflater.inflate(layoutId, null);
				holder.cardView=(CardView) convertView.findViewById(R.id.cardview);
				holder.stickyIcon = (ImageView) convertView.findViewById(R.id.sticky_icon);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
				holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
				holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
				holder.nickNameText = (TextView) convertView.findViewById(R.id.tv_nick_name);
				holder.replyCountText = (TextView) convertView.findViewById(R.id.tv_reply_count);
				holder.avatarIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.imageTipIcon = (ImageView) convertView.findViewById(R.id.iv_img_tip);
				ThemeManager.applyImageFilter(holder.avatarIcon);
				ThemeManager.applyImageFilter(holder.stickyIcon);
				ThemeManager.setGrayText(holder.titleText);
				ThemeManager.setGrayText(holder.nickNameText);
				ThemeManager.setDarkText(holder.replyCountText);
				ThemeManager.setDarkText(holder.contentText);
				ThemeManager.setDarkText(holder.dateText);
				
				convertView.setTag(holder);
			} else {
				holder = (AllPostsViewHolder) convertView.getTag();
			}
			holder.bind(items.get(position));
			// The card background is applied again on every call, recycled rows included.
			ThemeManager.setCardBackground(convertView);
			return convertView;
		}

	}
	
	/**
	 * Caches one row's views; bind fills them from a post and passes the activity to the avatar
	 * loader.
	 */
	static class AllPostsViewHolder {
		
		private Activity activity;
		CardView cardView;
		ImageView stickyIcon;
		ImageView avatarIcon;
		ImageView imageTipIcon;
		TextView titleText;
		TextView contentText;
		TextView nickNameText;
		TextView replyCountText;
		TextView dateText;

		public AllPostsViewHolder(Activity activity) {
			this.activity = activity;
		}

		void bind(HomeBanner.IPosts posts) {
			cardView.setCardBackgroundColor(ThemeManager.bgColor);
			// The sticky icon shows only when getSticky equals the string "true"; any other value,
			// null included, hides it.
			this.stickyIcon.setVisibility("true".equals(posts.getSticky()) ? View.VISIBLE : View.GONE);
			// The image tip shows whenever the image list is non-null, even if it is empty.
			this.imageTipIcon.setVisibility(posts.getImageList()!=null?View.VISIBLE : View.GONE);
			this.titleText.setText(posts.getTitle());
			this.nickNameText.setText(posts.getNickname());
			this.nickNameText.setText(posts.getNickname());
			posts.getReplyOrder();
			// last_touched is multiplied by 1000 before formatting, so 1500000000 is passed as
			// 1500000000000.
			this.dateText.setText(FileUtils.timeAgo(posts.getLast_touched().longValue() * 1000L));
			// Concatenating with an empty string turns the reply count into a String for setText.
			this.replyCountText.setText("" + posts.getReply_count());
			this.contentText.setText(posts.getContent());
			posts.getQuotedReply();
			ImageLoader2.loadImage(posts.getAvatar(), avatarIcon, activity);
		}
	}
}
