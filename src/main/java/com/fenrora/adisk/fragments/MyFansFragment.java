/*
 * Shows the current user's followers as a paged list with pull-to-refresh and load-more.
 * setItemLayout creates a FriendAdapter, configures the list and starts the first request.
 * loadFans asks for the page in page. On success it parses the response, sets hasMore and appends
 * the users to users before pushing them to the adapter. page advances only when a non-empty page
 * arrives. Refresh resets page to 1 and empties users before reloading. Every outcome ends by
 * stopping both list indicators.
 */
package com.fenrora.adisk.fragments;

import com.fenrora.R;
import com.fenrora.adisk.adapter.FriendAdapter;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.view.PullRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFansFragment extends BasePullRefreshListViewFragment<User>
        implements PullRefreshListView.PullRefreshListViewListener {

    /**
     * Accumulates users across pages and is cleared on refresh.
     */
    ArrayList<User> users = new ArrayList<User>();

    /**
     * Either given through the constructor or taken from the host in setItemLayout.
     */
    HandlerActivity activity;

    boolean hasMore = false;

    int totalCount;

    /**
     * 1-based number of the next page to request; only parseFollowers advances it.
     */
    int page = 1;

    public MyFansFragment() {
    }

    public MyFansFragment(HandlerActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns null when "followers" is missing or empty. In that case page is not advanced, so a
     * later load-more asks for the same page again. Entries that User.parseUser returns null for
     * are skipped. A missing "has_more" counts as false. Example: page 1 with 20 followers returns
     * them and sets page to 2.
     */
    private ArrayList<User> parseFollowers(JSONObject response) {
        ArrayList<User> results = new ArrayList<User>();
        JSONArray followersJson = response.optJSONArray("followers");
        hasMore = response.optBoolean("has_more");
        if (followersJson != null && followersJson.length() > 0) {
            int length = followersJson.length();
            for (int i = 0; i < length; ++i) {
                User user = User.parseUser(followersJson.optJSONObject(i));
                if (user != null) {
                    results.add(user);
                }
            }
            page++;
        } else {
            results = null;
        }
        return results;
    }


    private void loadFans() {
        // For example "…?p=2" on the second load.
        String getFollowersUrl = SynchroApi.followersUrl + "?p=" + page;
        HttpHelper.SuccessCallback success = new HttpHelper.SuccessCallback() {

            @Override
            public void onSuccess(String content) {
                JSONObject response = null;
                try {
                    response = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An unparseable body leaves users and page unchanged and only stops the
                // indicators.
                if (response != null) {
                    ArrayList<User> results = parseFollowers(response);
                    if (hasMore) {
                        listView.setPullLoadEnable(true);
                    } else {
                        listView.setPullLoadEnable(false);
                    }
                    if (results != null) {
                        users.addAll(results);
                    }
                    refreshList();
                } else {
                    finishLoading();
                }
            }
        };
        // On HTTP failure page and users are left as they were, so retrying requests the same
        // page.
        HttpHelper.FailureCallback failure = new HttpHelper.FailureCallback() {
            @Override
            public void onFailure(int statusCode) {
                finishLoading();
            }
        };
        HttpHelper.getJson(getActivity(), getFollowersUrl, success, failure);
    }

    /**
     * Pushes the whole accumulated list, not just the new page. When nothing is accumulated it
     * clears the adapter, so the list can go empty.
     */
    private void refreshList() {
        if (users.size() > 0) {
            adapter.setItems(users, true);
        } else {
            adapter.clearItems();
        }
        adapter.notifyDataSetChanged();
        if (!hasMore) {
            listView.setPullLoadEnable(false);
        } else {
            listView.setPullLoadEnable(true);
        }
        finishLoading();
    }

    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void setItemLayout(int layoutResId) {
        // Covers the no-argument constructor path, where activity is still null.
        if (activity == null && getActivity() instanceof HandlerActivity) {
            activity = (HandlerActivity) getActivity();
        }
        // Uses sync_item rather than the layout id passed in.
        adapter = new FriendAdapter(activity, R.layout.sync_item);
        adapter.bindList(listView);
        ThemeManager.applyDivider(listView, activity);
        // Load-more stays off until a response reports has_more.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setPullRefreshListViewListener(this);
        loadFans();
    }

    @Override
    public void onRefresh() {
        // Reset before the request, so the refreshed list starts again from the first page.
        page = 1;
        users.clear();
        loadFans();
    }

    @Override
    public void onLoadMore() {
        loadFans();
    }
}
