/*
 * Builds the book club home screen: an always expanded list whose groups are forum plates and
 * whose rows are forum nodes. Plates come from PlateStorage and are merged with defaults read from
 * the default_plate.json asset. The adapter then draws them, and each row's own click listener
 * opens the all topics, hot topics or per-plate post list. The top bar opens login, personal info
 * or topic publishing. An avatar path fetches the profile JSON and loads the bitmap through
 * NetworkIconCache, showing it on the first top bar icon.
 */
package com.fenrora.bookclub.core;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.adisk.UriTemplate;
import com.fenrora.adisk.bean.ADisk;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.util.BitmapUtils;
import com.fenrora.util.ImageLoader2;
import com.fenrora.bookclub.core.bean.BookClubBean;
import com.fenrora.bookclub.core.bean.ForumNode;
import com.fenrora.core.BookSourceAdapter;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 书友会首页
 */
public class BookFriendClubActivity extends AbsActivity {
	static final String TAG = "BookFriendClubActivity";
    private LinearLayout childContainer;
    private ExpandableListView listView;
    private final Handler handler = new Handler();
    /**
     * Groups of the list; the adapter reads this field on every call, so it must hold the merged
     * plates before the list lays out.
     */
    private List<BookClubBean> plates = new ArrayList<BookClubBean>();
    ForumExpandableAdapter listAdapter;
	/**
	 * Read by getGroupView; onCreate sets it only after loadView, so it must be set before the
	 * list first builds its group rows.
	 */
	LayoutInflater inflater;

	@Override
	public void setViewColor() {
		
	}

	@Override
	protected void execute() {
	}

	@Override
	protected void loadView() {
			this.setContentView(R.layout.bookclub_main);
	        childContainer=(LinearLayout) findViewById(R.id.child_container);
	        ThemeManager.setBackgroundAppBg(childContainer);
	        View view_line0 = findViewById(R.id.view_line0);
	        ThemeManager.setBackgroundAppBg(view_line0);
	        listView = (ExpandableListView) findViewById(R.id.listview);
			// PlateStorage may return null, which is turned into an empty list so the merge below
			// works the same way.
			plates = PlateStorage.loadPlates();
			if (plates == null) {
				plates = new ArrayList<BookClubBean>();
			}
			ArrayList<BookClubBean> reslist = loadDefaultPlates();
			// with no stored plates use all defaults, otherwise only prepend the first default
			if (plates.size() <= 0) {
				plates.addAll(reslist);
			} else {
				plates.add(0, reslist.get(0));
			}
			AppLog.logInfo("reslist------------------"+plates);
			listAdapter = new ForumExpandableAdapter();
	        listView.setAdapter(listAdapter);
			execute();
	        setupListView();

	}

	/**
	 * 获取板块列表
	 */
    private ArrayList<BookClubBean> loadDefaultPlates() {
    	ArrayList<BookClubBean> reslist = new ArrayList<BookClubBean>();
		try {
			// If the asset can't be opened the exception is printed and readPlateStream is called
			// with null.
			InputStream in = null;
			try {
				in = getAssets().open("default_plate.json");
			} catch (IOException e) {
				e.printStackTrace();
			}
			JSONArray array = PlateStorage.readPlateStream(in);
			// A null array leaves the result empty; a JSON error is printed and the plates parsed
			// so far are returned.
			if (array!=null) {
				reslist.addAll(BookClubBean.parseArray(array));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reslist;
	}

    /**
     * 加载用户头像
     */
	private void loadAvatar(final User user) {
		// Posted to the handler created on the UI thread, so the top bar is updated there even
		// when this is called from a background thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A cached bitmap comes back at once; on a miss the placeholder icon is shown and
				// ImageLoadCallback replaces it when the download finishes.
				Bitmap bitmap = NetworkIconCache.getInstance().getBitmap(new ImageLoadCallback(),
						UriTemplate.resolve(user.avatar));
				if (bitmap==null) {
					setSrcForFirstTopBar(R.drawable.icon_user_reply_posts);
				}else {
					setSrcForFirstTopBarBmp(bitmap);
				}
			}
		});
	}
	
	/**
	 *  首页分类图片适配
	 *
	 */
	class ForumExpandableAdapter implements ExpandableListAdapter{

		/**
		 * Holds at most 20 bitmaps by count; nothing in this adapter reads or fills it.
		 */
		final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(20);
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new title view is inflated on every call and convertView is ignored, so each group
			// row is fresh.
			TextView view = (TextView) inflater.inflate(R.layout.bookclub_group_title, null);
			view.setText(plates.get(groupPosition).name);
			
			ThemeManager.setBackgroundAppBg(view);
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Child rows are also rebuilt on every call; the ViewHolder is attached with setTag
			// but never read back.
			View view = getLayoutInflater().inflate(R.layout.main_mine_item, null);
			ViewHolder vh = new ViewHolder();
			vh.icon = (ImageView) view.findViewById(R.id.iv_icon);
			vh.title = (TextView) view.findViewById(R.id.tv_title);
			vh.tag =(ImageView) view.findViewById(R.id.iv_tag);
			ThemeManager.applyImageFilter(vh.icon);
			ThemeManager.applyImageFilter(vh.tag);
			ThemeManager.setGrayText(vh.title);
			View view_line_two = view.findViewById(R.id.line_view_top);
			ThemeManager.setLineBackground(view_line_two);
			view.setTag(vh);
			ArrayList<ForumNode> nodes = plates.get(groupPosition).items;
			// Positions past the node list keep the inflated row without title, icon or click
			// listener.
			if (childPosition < nodes.size()) {
				final ForumNode node = nodes.get(childPosition);
				vh.title.setText(node.name);


				//icon of node
				if (node.icon.startsWith("http")) {
					ImageLoader2.loadAltImage(UriTemplate.resolve(node.icon), vh.icon, BookFriendClubActivity.this);
				}else if(node.icon.startsWith("drawable")){
					String res = node.icon.substring(node.icon.indexOf("//")+2,node.icon.length());
					Drawable drawable = BookSourceAdapter.loadDrawable(res, BookFriendClubActivity.this);
					vh.icon.setImageDrawable(drawable);
				}

				// Node ids -1 and -2 are reserved for the built-in lists and open
				// BookClubAllPostsActivity with type 1 or 2; every other id opens the per-plate
				// list.
				if(node.id == -1){//所有话题
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(BookFriendClubActivity.this, BookClubAllPostsActivity.class);
							intent.putExtra("all_posts_activity_title", "所有话题");
							intent.putExtra("all_posts_by_id", 1);
							startActivity(intent);
						}
					});
				}else if(node.id == -2){//热门话题
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(BookFriendClubActivity.this, BookClubAllPostsActivity.class);
							intent.putExtra("all_posts_activity_title", "热门话题");
							intent.putExtra("all_posts_by_id", 2);
							startActivity(intent);
						}
					});
				}
				else {//自定义分类
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(BookFriendClubActivity.this, BookClubAllPostsByPlateActivity.class);
							BookClubPlateIntent plate = new BookClubPlateIntent();
							// The numeric id is turned into a string because the plate intent
							// stores ids as strings.
							plate.setPostsPlateId(node.id + "");
							plate.setPostsPlateName(node.name);
							plate.setPostsPlateDescription(node.describe);
							// Sent under the key "avrec"; BookClubPlateIntent is Serializable, so
							// it can go as an extra.
							intent.putExtra("avrec", plate);
							startActivity(intent);
						}
					});
				}

				}
            ThemeManager.applyItemBackground(BookFriendClubActivity.this, view);
			return view;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {	
			return 0;
		}

		@Override
		public int getGroupCount() {
			return plates.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			ArrayList<ForumNode> nodes = plates.get(groupPosition).items;
			// A plate whose items list is null counts as having no children, so it shows only its
			// title.
			return nodes==null ? 0 : nodes.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return plates.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return plates.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The child id is the node's own id, so the built-in rows give -1 and -2.
			return plates.get(groupPosition).items.get(childPosition).id;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return plates.size() == 0;
		}

		
		class ViewHolder {
			ImageView icon;
			TextView title;
			ImageView tag;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows report themselves not selectable; navigation comes from the click listener set
			// on each row view in getChildView.
			return false;
		}
	}

	private void setupListView() {
		int groupCount = listAdapter.getGroupCount();
		// Every group is expanded once here; the group click listener below keeps them that way.
		for (int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
		}
		listView.setDividerHeight(2);
		ThemeManager.applyDivider(listView, this);
		// The child divider is chosen once at setup, so a later theme switch does not change it on
		// this list.
		if(ThemeManager.nightMode){
			listView.setChildDivider(getResources().getDrawable(R.drawable.divide_line_night));
		}else{
			listView.setChildDivider(getResources().getDrawable(R.drawable.divide_line));
		}
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so the list never collapses or expands a
				// group.
				return true;
			}

		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Consumed here as well; the per-row OnClickListener handles the tap.
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	class LoadUserAvatarTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Any failure while fetching shows a network error toast and closes the screen, done
			// on the UI thread through the handler.
			try{
				fetchProfileAvatar();
			}catch(final Exception ex){
				handler.post(new Runnable(){
					public void run(){
						Toast.makeText(BookFriendClubActivity.this, "网络异常", Toast.LENGTH_LONG).show();
						AppLog.logVerbose(TAG, "message:"+ex.getMessage());
						finish();
					}

				});
			}
			return null;
		}
	
	}

	private void fetchProfileAvatar() {
		try {
			// Blocking network call, so it must run off the UI thread; the avatar is then pushed
			// to the UI through loadAvatar.
			String data = HttpUtils2.getText(SynchroApi.profileUrl);
			JSONObject jobj = new JSONObject(data);
			User u = new User();
			// A missing "avatar" key gives an empty string rather than null.
			u.avatar = jobj.optString("avatar", "");
			loadAvatar(u);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOnClickListeners(View... views) {
		for (View view : views) {
			// Each view gets this activity as its listener, so the activity must implement
			// View.OnClickListener.
			view.setOnClickListener(this);
		}
	}
	
	@Override
	public void requsetLogin(){
		// Wrapped in runOnUiThread so it can be called from a background thread; the login result
		// arrives with request code 10.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Intent intent = new Intent(BookFriendClubActivity.this, LoginActivity.class);
				startActivityForResult(intent, 10);
			}
		});

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadView runs first, building the list before inflater is assigned on the next line.
		loadView();
		inflater = getLayoutInflater();
		setTitle(R.string.book_friend_club_zh);
	}

	@Override
	protected void onFirstTopBarClick(View v) {
		// When tryLoadSession returns true the login screen opens; otherwise the personal info
		// screen opens.
		if(SynchroApi.tryLoadSession()){
			requsetLogin();
		}else{
			startActivity(new Intent(BookFriendClubActivity.this, PersonalInfoActivity.class));
		}
	}

	@Override
	protected void onTopThreeBarClick(View v) {
		startActivity(new Intent(BookFriendClubActivity.this, PublishTopicsActivity.class));

	}

	/**
     * 设置头像
     * 
     *
     */
    class ImageLoadCallback implements BitmapTaskListener {

        @Override
        public void onBitmapLoaded(String url, final Bitmap bitmap) {
            // The bitmap arrives from the loader, so the top bar is updated on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Bitmap avatar;
                    // Scaled to a square of IMAGE_SIZE only when that size is positive; otherwise
                    // the bitmap, even null, is used as is.
                    if (bitmap != null && ADisk.IMAGE_SIZE > 0) {
                        avatar = BitmapUtils.resizeBitmap(bitmap, ADisk.IMAGE_SIZE, ADisk.IMAGE_SIZE);
                    } else {
                        avatar = bitmap;
                    }
                    setSrcForFirstTopBarBmp(avatar);
                }
            });
        }

        @Override
        public void onStatus(TaskStatus status) {

        }

        @Override
        public Context getContext() {
            // The application context is handed out, so the loader holds no reference to this
            // activity.
            return getApplicationContext();
        }

    }
}
