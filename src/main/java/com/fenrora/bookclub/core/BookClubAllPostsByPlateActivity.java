/*
 * Shows a pull-to-refresh, pageable list of the topics in one forum plate, whose id and name come
 * from the BookClubPlateIntent in the "avrec" extra. setItemLayout reads that extra, sets the
 * title and the publish button, installs PlatePostsAdapter and sends the first request through
 * execute and loadTopics. Each request asks forumNodesUrl for the plate at pageNumber. A parsed
 * response is appended to posts by parseTopics, and updateList then refreshes the adapter and
 * enables load-more only while has_more is set. The publish button either asks for login or opens
 * PublishTopicsActivity, and a RESULT_OK from that screen reloads the first page.
 */
package com.fenrora.bookclub.core;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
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
import com.fenrora.library.HomeBanner;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.util.ImageLoader2;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookClubAllPostsByPlateActivity extends BasePullRefreshListActivity<HomeBanner.IPosts> implements PullRefreshListView.OnRefreshListener{

	final static String TAG = "BookClubAllPostsByPlateActivity";
	
	/**
	 * Request code for PublishTopicsActivity; a RESULT_OK under it reloads the first page.
	 */
	final static int REQUEST_CODE_PUBLISH = 0;

	public static final String LOAD_TAG ="onLoad";
	/**
	 * Next page to request: parseTopics advances it after a non-empty page, and reloadFirstPage
	 * resets it to 1.
	 */
	private int pageNumber = 1;

	
	/**
	 * Topics gathered across all loaded pages, shared by parseTopics, updateList and
	 * reloadFirstPage.
	 */
	List<HomeBanner.IPosts> posts = new ArrayList<>();
	
	/**
	 * Plate record from the launching intent; it is copied into a new BookClubPlateIntent when
	 * publishing.
	 */
	private BookClubPlateIntent plateIntent; 
	/**
	 * has_more of the latest parsed response, which decides load-more in updateList.
	 */
	private boolean hasMore =false;
	private String plateId;
	private String plateName;

	/**
	 * 重新加载第一页数据
	 */
	private void reloadFirstPage() {
		
		// Clearing posts and resetting the page before loading lets page 1 replace the list
		// instead of being appended to it.
		pageNumber=1;
		posts.clear();
		loadTopics();
	}

	/**
	 * 刷新列表
	 */
	public void updateList() {
		
		// Hands the whole accumulated list to the adapter, stops the indicators and re-enables
		// pull-refresh, while load-more follows hasMore.
		adapter.setItems(posts, true);
		adapter.notifyDataSetChanged();
		hideRefreshing();
		pullRefreshListView.setPullRefreshEnable(true);
		if (hasMore) {
			pullRefreshListView.setPullLoadEnable(true);
		}else{
			pullRefreshListView.setPullLoadEnable(false);
		}
		
		if (posts.size()==0) {
			
		}
	}

	
	@Override
	protected void setItemLayout(int layoutId) {
		Intent intent = getIntent();
		// The "avrec" extra has to hold a BookClubPlateIntent, since plateId and plateName are
		// read from it here before any list setup.
		plateIntent = (BookClubPlateIntent) intent.getSerializableExtra("avrec");
		plateId = plateIntent.getPostsPlateId();
		plateName = plateIntent.getPostsPlateName();
		
		if(TextUtils.isEmpty(plateName)){
			setTitle(R.string.book_friend_club_zh);
		}else{
			setTitle(plateName);
		}
		
		int padding = (int) getResources().getDimension(R.dimen.view_padding_or_marging_half);
		
		// The divider height is set once here, not on each refresh.
		pullRefreshListView.setDividerHeight(0);
		// Labels the third top-bar button, whose clicks reach onTopThreeBarClick.
		setThreeTopBarTitle("发布");
		
		pullRefreshListView.setPullLoadEnable(false);
		pullRefreshListView.setPullRefreshEnable(true);
		pullRefreshListView.setPullRefreshListViewListener(this);
		
		adapter = new PlatePostsAdapter(this, R.layout.bookclub_post_item);
		
		execute();
	}
	

	/**
	 * Uses the same parsing rule as the all-posts list: each "topics" entry becomes a PostsImpl
	 * appended to posts. pageNumber grows only for a non-empty page, so 20 topics on page 1 leave
	 * it at 2.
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
	
	public void loadTopics(){
		
		// For pageNumber 3 the request is forumNodesUrl + plateId + "?p=3&psize=20".
		HttpHelper.getJson(this, SynchroApi.forumNodesUrl + plateId +"?p="+pageNumber+"&psize=20", new SuccessCallback() {
			
			@Override
			public void onSuccess(String jsonData) {
				JSONObject jo = null;
				try {
					jo = new JSONObject(jsonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jo != null) {
					parseTopics(jo);
				}
				
					
					// updateList is posted even when the JSON could not be parsed, so the
					// indicators stop either way.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							updateList();
							
						}
					});
			}
			
			
		}	, new FailureCallback() {
			
			@Override
			public void onFailure(int failureCode) {
				// Only the indicators stop; posts and pageNumber keep their values for the next
				// attempt.
				hideRefreshing();
			}
		});
		
	}
	
	/**
	 * Stops both indicators, since a refresh or a load-more could have started the request.
	 */
	public void hideRefreshing(){
		pullRefreshListView.stopRefresh();
		pullRefreshListView.stopLoadMore();
	}
	
	@Override
	protected void execute() {
		loadTopics();
	}
	
	@Override
	public void onLoadMore() {
	
		// Load-more stays off until updateList reads the new hasMore, so a second load-more cannot
		// start during this request.
		pullRefreshListView.setPullLoadEnable(false);
		loadTopics();
		
		
	}

	@Override
	public void onRefresh() {
		// Resets to page 1 and reloads the list.
		reloadFirstPage();
		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the publish screen reloads the list; other results and request
		// codes are ignored.
		if (requestCode == REQUEST_CODE_PUBLISH && resultCode == RESULT_OK) {
			reloadFirstPage();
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
	 * Adapter for plate rows; unlike the all-posts adapter, it colours the card only when a row is
	 * inflated.
	 */
	private static class PlatePostsAdapter extends AbsBaseAdapter<HomeBanner.IPosts> {

		public PlatePostsAdapter(AbsActivity activity, int resource) {
			super(activity, resource);
		}

		@Override
		public void handleItemClick(int position) {
			
			// Positions from 1 up map to the item before them, so position 2 opens items.get(1)
			// and positions 0 and 1 both open the first item.
			if (position>=1) {
				position=position-1;
			}

			BookClubIntent record = new BookClubIntent(items.get(position));
			Intent intent = new Intent(activity, BookClubPostsDetailActivity.class);
			intent.putExtra("avrec", record);
			activity.startActivity(intent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			PlatePostsViewHolder holder;
			if (convertView == null) {
				holder = new PlatePostsViewHolder(activity);
				convertView = inflater.inflate(layoutId, null);
				holder.stickyIcon = (ImageView) convertView.findViewById(R.id.sticky_icon);
				// The card colour comes from ThemeManager.bgColor only here, so recycled rows keep
				// the colour they were inflated with.
				CardView cardView=(CardView) convertView.findViewById(R.id.cardview);
				cardView.setCardBackgroundColor(ThemeManager.bgColor);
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
				holder = (PlatePostsViewHolder) convertView.getTag();
			}
			holder.bind(items.get(position));
			return convertView;
		}

	}
	
	/**
	 * Holds one row's views without the card, which getView colours when it inflates the row.
	 */
	static class PlatePostsViewHolder {
		private Activity activity;

		ImageView stickyIcon;
		ImageView avatarIcon;
		ImageView imageTipIcon;
		
		TextView titleText;
		TextView contentText;
		TextView nickNameText;
		TextView replyCountText;
		TextView dateText;
		public PlatePostsViewHolder(Activity activity) {
			this.activity = activity;
		}
		
		
		void bind(HomeBanner.IPosts posts) {
			
			// The sticky icon shows only for the exact string "true"; the image tip shows for any
			// non-null image list.
			this.stickyIcon.setVisibility("true".equals(posts.getSticky()) ? View.VISIBLE : View.GONE);
			this.imageTipIcon.setVisibility(posts.getImageList()!=null?View.VISIBLE : View.GONE);
			this.titleText.setText(posts.getTitle());
			this.nickNameText.setText(posts.getNickname());
			ImageLoader2.loadImage(posts.getAvatar(), avatarIcon, activity);
			// The last-touched value is multiplied by 1000 before timeAgo, so 1500000000 becomes
			// 1500000000000.
			this.dateText.setText(FileUtils.timeAgo(posts.getLast_touched().longValue() * 1000L));
			this.replyCountText.setText("" + posts.getReply_count());
			this.contentText.setText(posts.getContent());
		}
	}



	/**
	 * Left empty, so a first top-bar click does nothing on this screen.
	 */
	@Override
	protected void onFirstTopBarClick(View v) {
		
	}



	@Override
	protected void onTopThreeBarClick(View v) {
		
		// When tryLoadSession returns true, a toast is shown and login is requested. Otherwise the
		// plate record is copied under "holder" and PublishTopicsActivity starts with
		// REQUEST_CODE_PUBLISH.
		if (SynchroApi.tryLoadSession()) {
			ToastHelper.show(this, "发布帖子要先登录哦~亲");
			requsetLogin();
		} else {
			
			BookClubPlateIntent holder = new BookClubPlateIntent(plateIntent);
			Intent intent = new Intent(this, PublishTopicsActivity.class);
			intent.putExtra("holder", holder);
			startActivityForResult(intent, REQUEST_CODE_PUBLISH);
		}
		
		
	}

}
