package com.fenrora.adisk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenrora.R;
import com.fenrora.adisk.adapter.FriendAdapter;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.fragments.MyFansFragment;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.view.PullRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * My friends: the users I follow (v2/apan/following) and, on the second tab, my followers
 * (MyFansFragment). The top bar's third button searches users.
 */
public class MyFriendsActivity extends AbsActivity implements PullRefreshListView.PullRefreshListViewListener {

	PullRefreshListView followingList;
	FriendAdapter adapter;
	ArrayList<User> following = new ArrayList<User>();
	MyFansFragment fansFragment;
	int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friends);
		setTitle("我的书友");
		setThreeTopBarTitle("搜索");
		followingList = (PullRefreshListView) findViewById(R.id.following_list);
		adapter = new FriendAdapter(this, R.layout.sync_item);
		adapter.bindList(followingList);
		followingList.setPullRefreshEnable(true);
		followingList.setPullLoadEnable(false);
		followingList.setPullRefreshListViewListener(this);
		((Button) findViewById(R.id.tab_following)).setOnClickListener(this);
		((Button) findViewById(R.id.tab_fans)).setOnClickListener(this);
		loadFollowing();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tab_following) {
			findViewById(R.id.fans_container).setVisibility(View.GONE);
			followingList.setVisibility(View.VISIBLE);
		} else if (id == R.id.tab_fans) {
			followingList.setVisibility(View.GONE);
			findViewById(R.id.fans_container).setVisibility(View.VISIBLE);
			if (fansFragment == null) {
				fansFragment = new MyFansFragment(this);
				getSupportFragmentManager().beginTransaction().replace(R.id.fans_container, fansFragment).commit();
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onTopThreeBarClick(View v) {
		startActivity(new Intent(this, SearchUser.class));
	}

	void loadFollowing() {
		HttpHelper.getJson(this, SynchroApi.followingV2Url + "?p=" + page, new HttpHelper.SuccessCallback() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject response = new JSONObject(content);
					JSONArray users = response.optJSONArray("following");
					if (users != null) {
						for (int i = 0; i < users.length(); i++) {
							User user = User.parseUser(users.optJSONObject(i));
							if (user != null) {
								following.add(user);
							}
						}
						if (users.length() > 0) {
							page++;
						}
					}
					followingList.setPullLoadEnable(response.optBoolean("has_more"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.setItems(following, true);
				adapter.notifyDataSetChanged();
				followingList.stopRefresh();
				followingList.stopLoadMore();
			}
		}, new HttpHelper.FailureCallback() {
			@Override
			public void onFailure(int statusCode) {
				followingList.stopRefresh();
				followingList.stopLoadMore();
			}
		});
	}

	@Override
	public void onRefresh() {
		page = 1;
		following.clear();
		loadFollowing();
	}

	@Override
	public void onLoadMore() {
		loadFollowing();
	}

	@Override
	public void setViewColor() {
		ThemeManager.setBackgroundAppBg(followingList);
	}
}
