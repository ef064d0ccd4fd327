/*
 * Displays a user's profile page and lets a signed-in viewer add or remove that user as a friend.
 * loadView reads the User from the intent, fills the header, themes the views, shows the loading
 * dialog and requests the user summary. The summary callback replaces the user, sets the top bar
 * title, fills the counters, binds the tiles and computes gender and age. The top bar opens
 * showFriendMenu, which runs either addFriend on a plain thread or RemoveFriendTask. Both hand UI
 * work back to the main thread, and both share the user and loadingDialog fields.
 */
package com.fenrora.bookclub.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.BaseActivity;
import com.fenrora.R;
import com.fenrora.adisk.ADiskActivity;
import com.fenrora.adisk.FriendRequestTask;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpHelper.FailureCallback;
import com.fenrora.adisk.net.HttpHelper.SuccessCallback;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.reader.booknote.BookNoteSquareListActivity;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.ImageLoader2;
import com.fenrora.v1.view.MainMineItem;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.v1.view.UserExperienceView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends AbsActivity {
    TextView nickNameView;
    TextView signView;
    ImageView iconView;
    MainMineItem topicItem;
    MainMineItem diskItem;
    MainMineItem noteItem;
    UserExperienceView experienceView;
    MainMineItem oldYearItem;
    MainMineItem genderItem;
    private LoadingDialog loadingDialog;
    /**
     * Starts as the parcelable passed in under "avrec" and is replaced by the parsed summary on
     * each successful load. The friend handlers flip its isFollowed flag so the menu and title
     * stay in step.
     */
    private User user;
    /**
     * The {user_id} placeholder is swapped for the numeric id in loadReadingStats before the
     * request is sent.
     */
    String readingStatUrl = SynchroApi.baseUrl + "v1/apan/u/{user_id}/reading-stat";
    
    /**
     * Fetches the summary for user.id and rebuilds the page from it. It runs once from loadView
     * and again from onActivityResult.
     */
    private void loadUserSummary() {
        HttpHelper.getJson(this, SynchroApi.userSummaryUrl.replace("{user_id}", user.id + ""), new SuccessCallback() {
            @Override
            public void onSuccess(String t) {
                // The loading dialog shown in loadView is dismissed on success and on failure. The
                // failure path also toasts.
                dismissLoading();
                JSONObject jo = null;
                try {
                    jo = new JSONObject(t);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the body was not valid JSON, jo is still null here and is passed on
                // unchanged.
                user = User.parseUserSummary(jo);
                // The title offers removal only when a session exists, the profile is someone
                // else's and the server reports a follow. When viewing your own profile, the title
                // is left as it was. Without a session, "add friend" is always offered.
                if (SynchroApi.hasSession()) {
                    if (user.id != SynchroApi.currentUser.id) {
                        if (user.isFollowed) {
                            setThreeTopBarTitle("取消好友");
                            
                        } else {
                            setThreeTopBarTitle("加好友");
                        }
                    } 
                } else {
                    setThreeTopBarTitle("加好友");
                }
                diskItem.numberView.setText(user.public_files_count);
                noteItem.numberView.setText(user.notes_count);
                topicItem.numberView.setText(user.topics_count);
                // The tiles get their listener only after the counts arrive, so taps before the
                // first successful load do nothing.
                bindClickListeners(diskItem, noteItem, topicItem);
                updateGenderAndAge();
                experienceView.setValues(user.total_days, user.total_books, user.total_pages,user.total_pages);
            }

        }, new FailureCallback() {

            @Override
            public void onFailure(int errorCode) {
                dismissLoading();
                ToastHelper.show(PersonalInfoActivity.this, "个人数据获取失败");
            }
        });
    }

    /**
     * Builds a two-item list where index 0 is the action matching the current follow state and
     * index 1 cancels. Only index 0 does any work.
     */
    private void showFriendMenu() {
        String[] items = null;
        if (user.isFollowed) {
            items = new String[] { "取消好友", "取消" };
        } else {
            items = new String[] { "加为好友", "取消" };
        }
        BaseDialog.Builder b = new BaseDialog.Builder(this);
        b.setChoiceItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissLoading();
                switch (which) {
                    case 0:
                        // The field is used directly here. It relies on showLoading in loadView
                        // having created the dialog before any menu can open.
                        loadingDialog.show();
                        if (user.isFollowed) {
                            unfollow();

                        } else {
                            addFriend();
                        }
                        break;

                    default:
                        break;
                }

            }

        });
        b.getDialog().setCanceledOnTouchOutside(true);
        b.show();
    }

    /**
     * The id goes to the task as a string because RemoveFriendTask appends it to the following
     * URL.
     */
    private void unfollow() {
        RemoveFriendTask rmft = new RemoveFriendTask();
        rmft.execute("" + user.id);
    }

    /**
     * Shows the gender label and an age derived from a "yyyy-MM-dd" birthday. A missing birthday,
     * or the literal text "null", shows a placeholder instead.
     */
    void updateGenderAndAge() {
        genderItem.setData(User.parserGender(user.gender));
        String birthDay = user.birthday;
        if (TextUtils.isEmpty(birthDay) || "null".equals(birthDay)) {
            oldYearItem.setData("未填项");
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String time = dateFormat.format(System.currentTimeMillis());
            Calendar today = Calendar.getInstance();
            Calendar birthDate = Calendar.getInstance();
            try {
                // Formatting and reparsing the current time sets birthDate to today's date, which
                // is the fallback when the birthday fails to parse.
                birthDate.setTime(dateFormat.parse(time));
                // If the birthday cannot be parsed, birthDate keeps today's date from the line before.
                // All three differences are then 0 and the age shows as 0.
                birthDate.setTime(dateFormat.parse(birthDay));

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // birthDate holds the birthday, today the current date; the differences are negative for past years
            int yearMinus = birthDate.get(Calendar.YEAR) - today.get(Calendar.YEAR);
            int monthMinus = birthDate.get(Calendar.MONTH) - today.get(Calendar.MONTH);
            int dayMinus = birthDate.get(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH);
            // Worked example: for a birthday 30 years back in a month three later than now,
            // yearMinus is -30 and monthMinus is 3. The else branch gives -29, shown as 29. For
            // the same birthday two months earlier in the year, monthMinus is -2 and the age stays
            // -30, shown as 30.
            int age = 0;
            if (monthMinus < 0) {
                age = yearMinus;
            } else if (monthMinus == 0 && dayMinus <= 0) {
                age = yearMinus;
            } else {
                age = yearMinus + 1;
            }
            // The sign is dropped because the differences are taken birthday minus today, which
            // makes past years negative.
            oldYearItem.setData(String.valueOf(Math.abs(age)));

        }
    }

    /**
     * All views share this activity as their listener, and onClick tells them apart by view id.
     */
    void bindClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Fetches reading statistics and overwrites the experience figures on user. A body that does
     * not parse is ignored, and the failure callback does nothing, so the view keeps its previous
     * values.
     */
    public void loadReadingStats() {
        SuccessCallback successCallback = new SuccessCallback() {

            @Override
            public void onSuccess(String result) {
                JSONObject jo=null;
                try {
                    jo = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jo != null) {
                    user.parseReadingExperience(jo);
                    experienceView.setValues(user.total_days, user.total_books, user.total_pages,user.total_pages);
                }
            }
        };

        FailureCallback failureCallback = new FailureCallback() {

            @Override
            public void onFailure(int errorCode) {
            }
        };

        String url = readingStatUrl.replace("{user_id}", user.id + "");
        HttpHelper.getJson(this, url, successCallback, failureCallback);
    }

    /**
     * Sends a PUT to the following URL on a background thread, with the token header only when a
     * session exists. The status code picks the outcome: 204 means the friendship was made, 200
     * means the target needs an application, and anything else is an error. All UI work is posted
     * back to the main thread.
     */
    public void addFriend() {
        final String url = SynchroApi.followingItemUrl + user.id;
        new Thread() {

            @Override
            public void run() {
                HttpPut req = new HttpPut(url);
                if (SynchroApi.hasSession()) {
                    req.addHeader("Authorization", "token " + SynchroApi.getAccessToken());
                }
                // A new client is created per call, and the finally block shuts down its
                // connection manager on every path.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpResponse response = httpClient.execute(req);
                    int statusCode = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    if (statusCode == 204) {
                        onFriendAdded();
                    } else if (statusCode == 200) {
                        // The body is read here on the worker thread, because reading it performs
                        // network I/O and must finish before the posted Runnable uses it.
                        String bodyText = entity == null ? "" : EntityUtils.toString(response.getEntity());
                        BaseActivity.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                dismissLoading();
                                String message = "";
                                try {
                                    if (!TextUtils.isEmpty(bodyText)) {
                                        JSONObject jo = new JSONObject(bodyText);
                                        message = jo.optString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // If the body is empty, has no message, or is not JSON, this fixed
                                // prompt is used instead.
                                if (TextUtils.isEmpty(message)) {
                                    message = "需要申请才能加为好友.";
                                }
                                BaseDialog.Builder b = new BaseDialog.Builder(PersonalInfoActivity.this);
                                b.setMessage(message);
                                b.setPositiveButton("申请", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Choosing "apply" hands the loading dialog, the user and
                                        // this activity to FriendRequestTask, which runs the
                                        // application request.
                                        FriendRequestTask frt = new FriendRequestTask(loadingDialog, user, PersonalInfoActivity.this);
                                        frt.execute();
                                    }
                                });
                                b.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                b.getDialog().show();
                            }

                        });

                    } else {
                        String bodyText = "";
                        if (entity != null) {
                            bodyText = EntityUtils.toString(response.getEntity());
                        }
                        JSONObject jo = null;
                        if (!TextUtils.isEmpty(bodyText)) {
                            // A body that is not JSON throws here and is caught below, which ends
                            // in onAddFriendFailed.
                            jo = new JSONObject(bodyText);
                            if (jo != null && jo.has("message")) {
                                final JSONObject messageJson = jo;
                                BaseActivity.handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        try {
                                            String message = messageJson.getString("message");
                                            if (!TextUtils.isEmpty(message)) {
                                                Toast.makeText(PersonalInfoActivity.this, message, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });
                            }
                        }
                        // The generic failure toast appears only when no server message was
                        // posted, so the user sees exactly one error.
                        if (jo == null || !jo.has("message")) {
                            onAddFriendFailed();
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    onAddFriendFailed();
                } catch (IOException e) {
                    e.printStackTrace();
                    onAddFriendFailed();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onAddFriendFailed();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }

        }.start();
    }

    /**
     * Runs on the UI thread. It marks the user as followed and switches the title to the remove
     * action, so the next menu offers removal.
     */
    void onFriendAdded() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastHelper.show(PersonalInfoActivity.this, "你们已经成为朋友了~");
                setThreeTopBarTitle("取消好友");
                user.isFollowed = true;
                if (loadingDialog != null) {
                    // Unlike dismissLoading, this dismisses without first checking whether the
                    // dialog is showing.
                    loadingDialog.dismiss();
                }
            }

        });

    }

    private void onAddFriendFailed() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissLoading();
                ToastHelper.show(PersonalInfoActivity.this, "加好友失败");
            }

        });
    }

    void onFriendsChanged() {

    }

    /**
     * Runs the DELETE request off the main thread, then posts the result to the UI through the
     * inherited mHandler. doInBackground returns null, and no result is passed on.
     */
    class RemoveFriendTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return removeFriend(params);
        }

        protected String removeFriend(String... params) {
            boolean success = HttpUtils2.deleteRequest(SynchroApi.followingItemUrl + params[0]);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // On failure, the follow state and title stay unchanged and no message is
                    // shown; only the loading dialog closes.
                    if (success) {
                        Toast.makeText(PersonalInfoActivity.this, "你们的好友关系已解除", Toast.LENGTH_SHORT).show();
                        setThreeTopBarTitle("加好友");
                        user.isFollowed = false;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
            return null;
        }
    }

    /**
     * The null and showing checks let every callback and onStop call this even when no dialog is
     * open.
     */
    void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Creates the dialog lazily on first use, so loadingDialog is non-null from the first loadView
     * onward. It never shows a second time over an open dialog.
     */
    void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

    }

    public void onReady() {

    }

    @Override
    protected void loadView() {
        setContentView(R.layout.personnal_info);
        // A profile cannot be built without a user, so a missing extra stops the activity at once
        // with an exception.
        user = (User) getIntent().getParcelableExtra("avrec");
        if (user == null) {
            throw new RuntimeException("user  not allow be null");
        }
        setTitle(user.nickName);
        nickNameView = (TextView) findViewById(R.id.tv_nick_name);
        signView = (TextView) findViewById(R.id.tv_sign);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        ImageLoader2.loadImage(user.avatar, iconView, this);
        nickNameView.setText(user.nickName);
        signView.setText(user.description);
        genderItem = (MainMineItem) findViewById(R.id.mmi_gender);
        oldYearItem = (MainMineItem) findViewById(R.id.mmi_old_year);
        diskItem = (MainMineItem) findViewById(R.id.mmi_apan);
        noteItem = (MainMineItem) findViewById(R.id.mmi_booknote);
        topicItem = (MainMineItem) findViewById(R.id.mmi_topic);
        experienceView = (UserExperienceView) findViewById(R.id.custom_view_user_expierence);
        // Theming must come after the findViewById calls because setViewColor dereferences these
        // fields.
        setViewColor();
        // The dialog is shown before the request so the summary callbacks have a dialog to
        // dismiss.
        showLoading();
        loadUserSummary();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for request code 10 re-fetches the summary. No loading dialog is
        // shown for this refresh.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            loadUserSummary();
        }
    }

    /**
     * Each profile tile opens a list of that user's content. Any other id, such as inherited
     * toolbar views, goes to the superclass.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.mmi_apan:
                intent = new Intent(this, ADiskActivity.class);
                intent.putExtra("avrec", user);
                break;
            case R.id.mmi_topic:
                intent = new Intent(this, BookClubAllPostsActivity.class);
                intent.putExtra("user_id", user.id);
                intent.putExtra("all_posts_activity_title", user.nickName + "的话题");
                break;
            case R.id.mmi_booknote:
                intent = new Intent(this, BookNoteSquareListActivity.class);
                Bundle argument = new Bundle();
                argument.putParcelable("avrec", user);
                argument.putString("all_posts_activity_title", user.nickName + "的笔记");
                // The notes screen receives its user and title nested in a Bundle under
                // "arguments", not as top-level extras like the other two screens.
                intent.putExtra("arguments", argument);
                break;
            default:
                super.onClick(v);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            // dismissNow is used during teardown, and the inherited mDialog is also closed so
            // neither outlives the activity.
            loadingDialog.dismissNow();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping hides the loading dialog. A later network callback then finds nothing showing
        // and its dismiss becomes a no-op.
        dismissLoading();
    }

    @Override
    protected void onTopThreeBarClick(View view) {
        if (SynchroApi.hasSession()) {
            showFriendMenu();
        } else {
            ToastHelper.show(this, "你还没有登录哦");
            requsetLogin();
        }
    }

    @Override
    public void setViewColor() {
        ThemeManager.setAppBackground(findViewById(R.id.tv_tag0));
        ThemeManager.setAppBackground(findViewById(R.id.tv_tag1));
        ThemeManager.setAppBackground(findViewById(R.id.tv_tag2));
        ThemeManager.setLineBackground(findViewById(R.id.view_line0));
        ThemeManager.setLineBackground(findViewById(R.id.view_line1));
        ThemeManager.setLineBackground(findViewById(R.id.view_line2));
        ThemeManager.setBackgroundAppBg(findViewById(R.id.container));
        ThemeManager.applyItemBackground(this, (View) findViewById(R.id.rl_header));
        ThemeManager.applyItemBackground(this, diskItem);
        ThemeManager.applyItemBackground(this, noteItem);
        ThemeManager.applyItemBackground(this, topicItem);
        ThemeManager.applyItemBackground(this, oldYearItem);
        ThemeManager.applyItemBackground(this, genderItem);
        ThemeManager.setGrayText(diskItem.getTitleView());
        ThemeManager.setGrayText(noteItem.getTitleView());
        ThemeManager.setGrayText(topicItem.getTitleView());
        ThemeManager.setGrayText(nickNameView);
        ThemeManager.setDarkText(signView);
        ThemeManager.applyImageFilter(iconView);
        experienceView.applyTheme();
    }
}
