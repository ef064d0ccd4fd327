/*
 * Searches for users by keyword and lists the matches. Tapping the search button clears the old
 * results and calls runSearch, which rejects short keywords, shows a loading dialog and posts to
 * the search URL with the URL-encoded keyword appended. The success callback turns the response's
 * user_list into User objects. The failure callback, an unparsable response and an empty response
 * all end in showResults(null). showResults runs on the UI thread, hides the dialog, fills or
 * clears the adapter and updates the count text. Tapping a row opens that user's profile, but only
 * when there is a session and the row is not the signed-in user.
 */
package com.fenrora.adisk;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.network.IntentHelper;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.ImageLoader2;
import com.fenrora.v1.view.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUser extends AbsActivity {
    private ListView listView;
    private EditText accountEdit;
    private TextView countText;
    private TextView searchButton;
    UserListAdapter userAdapter;
    private LoadingDialog loadingDialog;

    /**
     * Holds one row's views, looked up once when the row is inflated; bind stores the user and
     * fills the title, description and avatar from it.
     */
    class UserViewHolder {
        User user;
        ImageView iconView;
        TextView titleView;
        TextView introView;

        void bind(User user) {
            this.user = user;
            titleView.setText(user.nickName);
            introView.setText(user.description);
            ImageLoader2.loadImage(user.avatar, iconView, SearchUser.this);
        }

    }

    class UserListAdapter extends AbsBaseAdapter<User> {

        UserListAdapter(HandlerActivity activity, int layoutId) {
            super(activity, layoutId);
        }

        /**
         * Does nothing without a session; the signed-in user's own row only shows a toast instead
         * of opening a profile, decided by comparing ids.
         */
        @Override
        public void handleItemClick(int position) {
            User user = items.get(position);
            if (SynchroApi.hasSession()) {
                if (user.id != SynchroApi.currentUser.id) {
                    IntentHelper.openPersonalInfo(SearchUser.this, user);
                } else {
                    ToastHelper.show(SearchUser.this, "想看自己什么样?");
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder viewHolder;

            // Only a new row is inflated and gets its views looked up and the image filter
            // applied; a recycled row reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(layoutId, null);
                viewHolder = new UserViewHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                ThemeManager.applyImageFilter(viewHolder.iconView);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.introView = (TextView) convertView.findViewById(R.id.tv_intro);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (UserViewHolder) convertView.getTag();
            }

            // A position past the end of items leaves the row's previous content in place, while
            // the theme styling below is still applied.
            if (position <= items.size() - 1) {
                viewHolder.bind(items.get(position));
            }

            // Colors and background are applied on every call so recycled rows always match the
            // current theme.
            ThemeManager.setGrayText(viewHolder.titleView);
            ThemeManager.setDarkText(viewHolder.introView);
            ThemeManager.applyItemBackground(activity, convertView);
            return convertView;
        }

    }

    /**
     * Set from the has_more field of each parsed response, false when the field is absent.
     */
    boolean hasMore = false;
    boolean pending = false;

    private void runSearch() {
        String key = accountEdit.getEditableText().toString();
        // Rejected before any dialog or request, e.g. "abcd" (4 characters) stops here while
        // "abcde" proceeds.
        if (key.length() < 5) {
            ToastHelper.show(this, "关键字太短，请多输点吧");
            return;
        }

        // The dialog is hidden only inside showResults, so every callback path below must end
        // there.
        loadingDialog.show();
        HttpHelper.SuccessCallback success = new HttpHelper.SuccessCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject responseJson = null;
                try {
                    responseJson = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An unparsable response is treated as an empty result
                if (responseJson == null) {
                    showResults(null);
                    return;
                }
                hasMore = responseJson.optBoolean("has_more", false);
                int count = 0;
                // A missing or non-array user_list counts as zero users, the same as an empty
                // array.
                JSONArray jsonArray = responseJson.optJSONArray("user_list");
                if (jsonArray != null) {
                    count = jsonArray.length();
                }
                if (count == 0) {
                    showResults(null);
                } else {
                    ArrayList<User> users = new ArrayList<User>();
                    for (int i = 0; i < count; i++) {
                        // Each element goes through User.parseUser and results keep the server's
                        // order.
                        JSONObject jObject = jsonArray.optJSONObject(i);
                        User user = User.parseUser(jObject);
                        users.add(user);
                    }
                    showResults(users);
                }
            }

        };

        HttpHelper.FailureCallback failure = new HttpHelper.FailureCallback() {
            @Override
            public void onFailure(int statusCode) {
                // The status code is ignored; any failure shows the same not-found state as an
                // empty result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResults(null);
                    }
                });
            }
        };

        // If encoding throws, nothing is appended to the search URL.
        String encodeContent = "";
        try {
            encodeContent = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The keyword travels in the URL, so the JSON body is just an empty object.
        HttpHelper.postJson(this, SynchroApi.searchUserUrl + encodeContent, "{}", success, failure);
    }

    void applySearchButtonTheme() {
        ThemeManager.setBackgroundPrimary(searchButton);
    }

    /**
     * Null and an empty list are handled alike. Because the work is posted to the UI thread, the
     * method can be called from the HTTP callbacks. For example, three users go into the adapter
     * and the count text reports 3.
     */
    void showResults(final ArrayList<User> results) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.hide();
                if (results == null || results.size() <= 0) {
                    userAdapter.clearItems();
                    userAdapter.notifyDataSetChanged();
                    countText.setText("未找到相关用户，要不更换关键字试试");
                } else {
                    int count = results.size();
                    userAdapter.setItems(results, true);
                    userAdapter.notifyDataSetChanged();
                    countText.setText("共为您找到" + count + "个用户");
                }

            }
        });

    }

    @Override
    protected void loadView() {
        setContentView(R.layout.search_user);
        listView = (ListView) findViewById(R.id.listview);
        accountEdit = (EditText) findViewById(R.id.et_account);
        countText = (TextView) findViewById(R.id.tv_account_count);
        searchButton = (TextView) findViewById(R.id.tv_search);
        userAdapter = new UserListAdapter(this, R.layout.sync_item);
        listView = (ListView) findViewById(R.id.listview);
        userAdapter.bindList(listView);
        ThemeManager.applyDivider(listView, this);
        searchButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("添加好友");
        loadView();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_search: {
                userAdapter.clearItems();
                countText.setText("");
                runSearch();
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void setViewColor() {

    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismissNow();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.applySearchButtonTheme();
    }
}
