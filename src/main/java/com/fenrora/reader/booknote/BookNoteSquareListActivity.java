/*
 * Shows a pull-to-refresh list of book notes shared to the note square, either everyone's notes or
 * one user's notes, and lets the reader like, unlike or open each note. The host activity adds the
 * list fragment and passes its intent's "arguments" bundle to it. The fragment picks the endpoint,
 * fetches pages through HttpHelper and, on the UI thread, appends the parsed notes to its notes
 * list before handing that list to the adapter. A like request goes to the server, and the result
 * comes back through the fragment's Handler, which updates the matching item only if it is still
 * at the same position.
 */
package com.fenrora.reader.booknote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.fragments.BasePullRefreshListViewFragment;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.api.network.IntentHelper;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.reader.booknote.bean.BookNote;
import com.fenrora.reader.booknote.bean.NoteInSquare;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one NoteSquareListFragment in R.id.container; the fragment does all loading and display.
 */
public class BookNoteSquareListActivity extends AbsActivity {
    public static final String ARGUMENTS = "arguments";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction tx = mgr.beginTransaction();
        NoteSquareListFragment fragment = new NoteSquareListFragment();
        // getBundleExtra returns null when the caller sent no "arguments" extra; onActivityCreated
        // treats a null bundle as a request for the whole square.
        fragment.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        tx.add(R.id.container, fragment);
        tx.commit();
    }

    @Override
    public void setViewColor() {
    }

    /**
     * Paged list of square notes. The page, hasMore and notes fields are shared by loading,
     * parsing and like updates, so a refresh must reset page and notes together.
     */
    public static class NoteSquareListFragment extends BasePullRefreshListViewFragment<NoteInSquare>
            implements PullRefreshListView.PullRefreshListener {
        /**
         * Request code handed to the host activity's login request when a like is attempted while
         * SynchroApi.tryLoadSession() reports true.
         */
        public static final int REQUEST_LOGIN = 112;
        /**
         * Owner of the notes when the list is filtered to one user; bind shows this user for any
         * note whose author is missing.
         */
        private User user;
        /**
         * Copied from the last response's "has_more"; it decides whether pull-to-load-more is
         * enabled.
         */
        private boolean hasMore = false;
        /**
         * Next page to request, starting at 1; parseNotes advances it only when a page returned
         * notes.
         */
        private int page = 1;
        /**
         * Accumulates every loaded page in order; positions in this list are the adapter positions
         * checked by the like handler.
         */
        private ArrayList<NoteInSquare> notes = new ArrayList<NoteInSquare>();
        /**
         * Base endpoint chosen in onActivityCreated; loadNotes appends the page query to it.
         */
        String url = "";
        public static final int ACTION_LIKE = 0;
        boolean pending = false;

        /**
         * Plays a floating "+1" when the note was not liked yet and "-1" when it was, then hides
         * the label again after the same 600 ms the scale animation lasts.
         */
        private void showLikeAnimation(final TextView animationView, boolean likePressed) {
            // The last two arguments are absolute pixel offsets for the pivot, not fractions of
            // the view's size.
            ScaleAnimation animation = new ScaleAnimation(0.8f, 1.6f, 0.8f, 1.6f, 20, 100);
            animation.setDuration(600);
            int delay = 600;
            if (!likePressed) {
                animationView.setVisibility(View.VISIBLE);
                animationView.setTextColor(Color.parseColor("#6284c3"));
                animationView.setText("+1");
            } else {
                animationView.setVisibility(View.VISIBLE);
                animationView.setTextColor(Color.parseColor("#b63b46"));
                animationView.setText("-1");
            }

            animationView.startAnimation(animation);
            // Posted on the fragment's handler so the label disappears when the animation ends
            // instead of staying in its final scaled state.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    animationView.setVisibility(View.GONE);
                }
            }, delay);
        }

        /**
         * Runs on the UI thread just before updateList, and appends to
         * notes. page advances only when the response held at least one note. An empty page leaves
         * page unchanged, so the next load asks for the same page.
         */
        private void parseNotes(String response) {
            JSONObject object;
            try {
                object = new JSONObject(response);
                hasMore = object.optBoolean("has_more");
                JSONArray array = object.optJSONArray("notes");
                int size = array.length();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        JSONObject o = array.getJSONObject(i);
                        NoteInSquare note = new NoteInSquare();
                        JSONObject noteObject = o.optJSONObject("note");
                        note.isLike = o.optBoolean("liked");
                        note.bookNote = BookNote.parseBookNote(noteObject);
                        JSONObject authorObject = o.optJSONObject("author");
                        // A note without an author object keeps author null, and bind then falls
                        // back to the fragment's user.
                        if (authorObject != null) {
                            User author = User.parseUser(authorObject);
                            note.author = author;
                        }

                        note.likeCount = o.optInt("like_count", 0);
                        note.commentCount = o.optInt("comment_count", 0);
                        notes.add(note);
                    }
                    page++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void loadNotes() {
            // For page 3 the request goes to url followed by "?p=3".
            String loadUrl = url + "?p=" + page;
            HttpHelper.SuccessCallback callback = new HttpHelper.SuccessCallback() {
                @Override
                public void onSuccess(final String response) {
                    // A null activity means the fragment is no longer attached, so the response is
                    // dropped without touching the list.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Parsing and list updates touch the adapter and list view, so both run
                    // together on the UI thread in this order.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            parseNotes(response);
                            updateList();
                        }
                    });
                }

            };

            HttpHelper.FailureCallback failureCallback = new HttpHelper.FailureCallback() {
                @Override
                public void onFailure(int code) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // On failure only the refresh and load-more indicators stop; notes and
                            // page are left as they were.
                            stopListLoading();
                        }
                    });
                }

            };

            HttpHelper.getJson(getActivity(), loadUrl, callback, failureCallback);
        }

        /**
         * Shows the empty view when no notes are held; otherwise gives the whole notes list to the
         * adapter. It then enables load-more only if the last response had has_more, and always
         * stops both loading indicators.
         */
        private void updateList() {
            if (notes.size() > 0) {
                adapter.setItems(notes, true);
                hideEmptyView();
            } else {
                showEmptyView();
            }
            if (hasMore) {
                listView.setPullLoadEnable(true);
            } else {
                listView.setPullLoadEnable(false);
            }
            stopListLoading();
            adapter.notifyDataSetChanged();
        }

        private void showEmptyView() {
            showEmptyView(R.drawable.empty_doc, "还没有记过笔记", "小窍门：看书的时候选中一段文字长按", null, null, null, null);
        }

        /**
         * Ignores layoutResource and always uses the square item layout; load-more starts disabled
         * until a response reports has_more.
         */
        @Override
        protected void setItemLayout(int layoutResource) {
            adapter = new NoteListAdapter((BookNoteSquareListActivity) getActivity(),
                    R.layout.booknote_square_item);
            adapter.bindList(listView);
            listView.setPullLoadEnable(false);
            listView.setPullRefreshEnable(true);
            listView.setPullRefreshListViewListener(this);
        }

        /**
         * Holds one row's views and the note position it was last bound to. It is the click
         * listener for the row and the listener for the avatar image load.
         */
        class NoteViewHolder implements View.OnClickListener, BitmapTaskListener {
            public CardView cardView;
            public TextView contentView;
            private Activity activity;
            private LinearLayout likeLayout;
            public ImageView avatarView;
            public TextView bookNameView;
            public TextView referenceView;
            public TextView dateView;
            public TextView describeView;
            public TextView nickNameView;
            public LinearLayout containerView;
            public ImageView likeIcon;
            public ImageView replyIcon;
            public TextView commentCountView;
            public TextView likeCountView;
            public TextView animationView;
            private boolean isLiked;
            private NetworkIconCache imageLoader;

            /**
             * Updated at every bind, because recycled rows are rebound to other positions.
             */
            private int position;
            /**
             * Remembers which avatar this row currently wants, so late image results for an
             * earlier binding can be ignored.
             */
            private String avatarUrl;

            public NoteViewHolder(Activity activity) {
                super();
                this.activity = activity;
                imageLoader = NetworkIconCache.getInstance();
            }

            /**
             * Supplies the fragment's current activity as the context for the image loader.
             */
            @Override
            public Context getContext() {
                return getActivity();
            }

            /**
             * Any status reported by the image task is treated as a failed load, and the default
             * avatar is shown.
             */
            @Override
            public void onStatus(TaskStatus status) {
                AppLog.logVerbose("===================图片获取错误使用默认图片");
                avatarView.setImageResource(R.drawable.icon_user_reply_posts);
            }

            /**
             * Fills the row from the note and installs this holder as the click listener. Author
             * fields fall back to the fragment's user when the note has no author.
             */
            public void bind(NoteInSquare noteInSquare, int position) {
                this.position = position;
                this.isLiked = noteInSquare.isLike;
                avatarUrl = noteInSquare.author != null ? noteInSquare.author.avatar : user.avatar;
                Bitmap bitmap = null;
                if (noteInSquare.author != null) {
                    // The holder passes itself as the listener, so an avatar that is not ready now
                    // can arrive later through onBitmapLoaded.
                    bitmap = imageLoader.getBitmap(this, noteInSquare.author.avatar);
                } else {
                    bitmap = imageLoader.getBitmap(this, user.avatar);
                }
                avatarView.setImageBitmap(bitmap);
                commentCountView.setText(noteInSquare.commentCount + "");
                bookNameView.setText("--摘自《" + noteInSquare.bookNote.bookName + "》");
                // postTime is multiplied by 1000 here, so a value of 90 becomes 90000 before
                // timeAgo gets it.
                dateView.setText(FileUtils.timeAgo(noteInSquare.bookNote.postTime * 1000));
                String nickName = null;
                String describe = null;
                if (noteInSquare.author != null) {
                    nickName = noteInSquare.author.nickName;
                    describe = noteInSquare.author.description;
                } else {
                    nickName = user.nickName;
                    describe = user.description;
                }

                describeView.setText(describe);
                nickNameView.setText(nickName);
                likeCountView.setText(noteInSquare.likeCount + "");

                AppLog.logVerbose("=============================time:"
                        + noteInSquare.bookNote.postTime);

                // The icon reflects isLiked from the data; the like handler changes that flag and
                // refreshes the adapter after a server reply.
                if (!isLiked) {
                    likeIcon.setImageResource(R.drawable.bookmark_like_normal);
                } else {
                    likeIcon.setImageResource(R.drawable.bookmark_like_press);
                }

                replyIcon.setImageResource(R.drawable.bookmark_reply);
                referenceView.setText(noteInSquare.bookNote.reference);
                likeLayout.setOnClickListener(this);
                if (!TextUtils.isEmpty(noteInSquare.bookNote.content)) {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setText(noteInSquare.bookNote.content);
                } else {
                    contentView.setVisibility(View.GONE);
                }
                containerView.setOnClickListener(this);
                replyIcon.setOnClickListener(this);
            }

            /**
             * Image results may arrive after the row has been recycled; the bitmap is applied on
             * the UI thread only when its URL still matches the row's current avatarUrl.
             */
            @Override
            public void onBitmapLoaded(final String url, final Bitmap bitmap) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (TextUtils.equals(url, avatarUrl)) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    }
                });

            }

            /**
             * Looks up the note by the position stored at the last bind, so it always acts on the
             * note currently shown in the row.
             */
            @Override
            public void onClick(View v) {
                NoteInSquare noteInSquare = adapter.getItem(position);
                switch (v.getId()) {
                    case R.id.iv_user_face:
                        // 跳转到个人信息界面
                        IntentHelper.openPersonalInfo(getActivity(), user);
                        break;
                    // When a login is needed the like is not sent. Otherwise the animation and
                    // request both use isLiked from the last bind, so a liked note is unliked.
                    case R.id.ll_addpoint:
                        // 点赞
                        if (SynchroApi.tryLoadSession()) {
                            ((BookNoteSquareListActivity) getActivity()).requsetLogin(REQUEST_LOGIN);
                        } else {
                            NoteInSquare t = adapter.getItem(position);
                            showLikeAnimation(animationView, isLiked);
                            likeNote(t.bookNote.serviceId, isLiked, likeIcon, position, likeLayout);
                        }
                        break;
                    case R.id.iv_comment:
                    // Tapping the comment icon or the card body opens the note's detail screen.
                    case R.id.ll_note_squre_container:
                        // 跳转到评论界面
                        NoteInSquare nis = adapter.getItem(position);
                        Intent intent = new Intent(activity, BookNoteSquareActivity.class);
                        // Fills a missing author with the fragment's user before the note is put
                        // into the intent; this also changes the list item itself.
                        if (nis.author == null) {
                            nis.author = user;
                        }
                        intent.putExtra("noteInSquare", nis);
                        startActivity(intent);
                        break;
                }
            }
        }

        /**
         * Adapter for square notes; rows are built once per recycled view and rebound on every
         * getView call.
         */
        public class NoteListAdapter extends AbsBaseAdapter<NoteInSquare> {

            private int layoutId;

            public NoteListAdapter(HandlerActivity activity, int layout) {
                super(activity, layout);

                layoutId = layout;
            }

            /**
             * Left empty because rows handle their own clicks through listeners set in bind.
             */
            @Override
            public void handleItemClick(int position) {

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                NoteViewHolder holder = null;
                // A new view gets its child views looked up and themed once, and its holder is
                // stored as the view's tag; a recycled view takes the holder back from its tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(layoutId, null);
                    holder = new NoteViewHolder(activity);
                    holder.replyIcon = (ImageView) convertView.findViewById(R.id.iv_comment);
                    CardView cardView = (CardView) convertView.findViewById(R.id.cardview);
                    cardView.setCardBackgroundColor(ThemeManager.bgColor);
                    holder.commentCountView = (TextView) convertView
                            .findViewById(R.id.tv_comment_number);
                    ThemeManager.setCardBackground(convertView.findViewById(R.id.ll_container));
                    holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                    holder.likeIcon = (ImageView) convertView.findViewById(R.id.iv_support);
                    holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_user_face);
                    ThemeManager.applyImageFilter(holder.avatarView);
                    holder.bookNameView = (TextView) convertView.findViewById(R.id.tv_bookname);

                    holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                    holder.describeView = (TextView) convertView.findViewById(R.id.tv_describe);
                    holder.nickNameView = (TextView) convertView.findViewById(R.id.tv_nick_name);
                    holder.referenceView = (TextView) convertView.findViewById(R.id.tv_reference);
                    holder.likeCountView = (TextView) convertView
                            .findViewById(R.id.tv_support_number);
                    holder.containerView = (LinearLayout) convertView
                            .findViewById(R.id.ll_note_squre_container);
                    holder.likeLayout = (LinearLayout) convertView.findViewById(R.id.ll_addpoint);
                    holder.animationView = (TextView) convertView.findViewById(R.id.tv_animation);
                    ThemeManager.setGrayText(holder.nickNameView);
                    ThemeManager.setGrayText(holder.contentView);
                    ThemeManager.setDarkText(holder.likeCountView);
                    ThemeManager.setDarkText(holder.commentCountView);
                    convertView.setTag(holder);
                } else {
                    holder = (NoteViewHolder) convertView.getTag();
                }

                // Every call rebinds, including for recycled rows, so the holder's position and
                // avatarUrl always match the row shown.
                NoteInSquare noteInSquare = items.get(position);
                holder.bind(noteInSquare, position);

                ThemeManager.setBackgroundAppBg(convertView);

                return convertView;
            }

        }

        /**
         * Receives like results on the thread that created the fragment. Results are applied to
         * the list only here.
         */
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_LIKE:
                        Bundle data = (Bundle) msg.obj;
                        int position = data.getInt("position");
                        int count = data.getInt("count");
                        String noteId = data.getString("noteId");
                        // The list may have been refreshed since the request, for example a result
                        // for position 5 after a reload left 3 notes; such stale results, or a
                        // different note now at that position, are dropped.
                        if (position >= notes.size()
                                || !TextUtils.equals(notes.get(position).bookNote.serviceId, noteId)) {
                            break;
                        }
                        NoteInSquare item = notes.get(position);
                        item.isLike = data.getBoolean("isAddGoodPoint");
                        item.likeCount = count;
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;

                }
            }
        };

        /**
         * Sends a like with POST when cancelLiked is false and removes it with DELETE when true.
         * The like icon is disabled until a success or failure reply arrives.
         */
        public void likeNote(final String noteId, final boolean cancelLiked, final ImageView likeIcon,
                final int position, final LinearLayout likeLayout) {
            likeIcon.setEnabled(false);
            String url = SynchroApi.noteLikesUrl.replace("{note_id}", noteId);
            HttpHelper.SuccessCallback callback = new HttpHelper.SuccessCallback() {
                @Override
                public void onSuccess(String response) {
                    int count = 0;
                    boolean isAddGoood = true;
                    likeIcon.setEnabled(true);
                    try {
                        JSONObject object = new JSONObject(response);
                        // count stays 0 when the reply has no "count" or is not valid JSON, and
                        // that 0 is what the list then shows.
                        if (object != null && object.has("count")) {
                            count = object.getInt("count");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    likeLayout.setEnabled(true);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    // isAddGoood is always true, so the stored state is just the opposite of
                    // cancelLiked: an unlike stores false, a like stores true.
                    data.putBoolean("isAddGoodPoint", cancelLiked ? false : isAddGoood);
                    data.putInt("position", position);
                    data.putString("noteId", noteId);
                    data.putInt("count", count);
                    msg.obj = data;
                    msg.what = ACTION_LIKE;
                    handler.sendMessage(msg);
                }
            };

            HttpHelper.FailureCallback faiFailureCallback = new HttpHelper.FailureCallback() {
                @Override
                public void onFailure(int code) {
                    // The failure is handled through the handler so the icon and toast are updated
                    // on its thread; the note's like state is not changed.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            likeIcon.setEnabled(true);
                            if (!cancelLiked) {
                                ToastHelper.show(getActivity(), "点赞失败!");
                            } else {
                                ToastHelper.show(getActivity(), "取消点赞失败!");
                            }
                        }
                    });
                }
            };

            if (!cancelLiked) {
                HttpHelper.postJson(getActivity(), url, null, callback, faiFailureCallback);
            } else {
                HttpHelper.deleteJson(getActivity(), url, callback, faiFailureCallback);
            }
        }

        /**
         * Stops both the pull-to-refresh and load-more indicators, whichever one is active.
         */
        public void stopListLoading() {
            listView.stopRefresh();
            listView.stopLoadMore();
        }

        @Override
        public void onRefresh() {
            // Resets page before clearing notes so the reload starts again from page 1 with an
            // empty list.
            page = 1;
            notes.clear();
            loadNotes();
        }

        /**
         * Requests the current page value, which parseNotes has already advanced past the last
         * non-empty page.
         */
        @Override
        public void onLoadMore() {
            loadNotes();
        }

        /**
         * Chooses the endpoint and title from the arguments, then starts the first page load. With
         * no arguments or no "avrec" user, the whole square is loaded.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Bundle args = getArguments();
            String title = "";
            if (args != null) {
                user = args.getParcelable("avrec");
                if (user == null) {
                    url = SynchroApi.squareAllUrl;
                } else {
                    // Example: a user with id 42 turns "{user_id}" in the template into 42.
                    url = SynchroApi.squareUserNotesUrl.replace("{user_id}", user.id + "");
                }
                title = args.getString("all_posts_activity_title");
            } else {
                url = SynchroApi.squareAllUrl;
            }
            // Falls back to the default square title when no title was passed or it is empty.
            if (TextUtils.isEmpty(title)) {
                title = "笔记广场";
            }
            getActivity().setTitle(title);
            loadNotes();
        }

    }
}
