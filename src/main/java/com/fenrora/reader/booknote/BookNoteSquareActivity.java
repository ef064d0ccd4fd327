/*
 * Shows one shared book note with its paged comment list, and lets the viewer like or unlike the
 * note and post comments. onCreate either takes a note passed in the intent or fetches it by id.
 * showNote then builds the header through loadView and requests the first comment page.
 * loadComments, onRefresh and onLoadMore share the page, totalPage, commentCount and comments
 * fields, and updateCommentViews sorts the comments, hands them to the adapter and decides whether
 * pull-to-load stays enabled. Like and comment requests go through HttpHelper callbacks that
 * re-enable their buttons and update the header counts.
 */
package com.fenrora.reader.booknote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.UriTemplate;
import com.fenrora.adisk.bean.ADisk;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpHelper.FailureCallback;
import com.fenrora.adisk.net.HttpHelper.SuccessCallback;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.api.network.IntentHelper;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.reader.booknote.bean.CommentOnNote;
import com.fenrora.reader.booknote.bean.NoteInSquare;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.util.ImageLoader2;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.fenrora.view.PullRefreshListView.PullRefreshListViewListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookNoteSquareActivity extends AbsActivity implements BitmapTaskListener, PullRefreshListViewListener {

	/**
	 * Set either from the intent or from the fetched JSON. loadView, postComment, loadComments and
	 * toggleLike all dereference it, so they may run only after it is set.
	 */
	private NoteInSquare noteInSquare;
	private ImageView userFace;
	private TextView contentView, commentNumberView, bookNameView, dateView, referenceView,
			nickNameView, supportNumberView, animationView;
	private ImageView supportIcon;
	private EditText commentInput;
	private ImageView sendButton;
	private PullRefreshListView listView;
	AbsBaseAdapter<CommentOnNote> commentAdapter;
	private LinearLayout addPointLayout;
	/**
	 * Overwritten from each comment page's "comment_count" and raised by one per successful post;
	 * shown in commentNumberView.
	 */
	private int commentCount;

	/**
	 * Shared by paging and posting: pages and posted comments are appended, onRefresh clears it,
	 * and updateCommentViews sorts it in place before passing it to the adapter.
	 */
	ArrayList<CommentOnNote> comments = new ArrayList<CommentOnNote>();
	/**
	 * totalPage and page come from the last comment page response. page is also moved by
	 * onRefresh, by onLoadMore and by the failure rollback in loadComments.
	 */
	private int totalPage;
	private int page = 1;
	/**
	 * Seeded from noteInSquare.isLike in showNote and flipped only when a like or unlike request
	 * succeeds.
	 */
	boolean liked = false;
	LoadingDialog loadingDialog;
	/**
	 * Read from the "noteId" intent extra; -1 means none was passed and the note must arrive as a
	 * parcelable extra.
	 */
	int noteId;

	/**
	 * Per-row view holder that also serves as the image listener for its row's avatar.
	 */
	class CommentViewHolder implements BitmapTaskListener {

		public ImageView avatarView;
		public TextView contentView, dateView, nickNameView, floorView;
		private Activity activity;
		NetworkIconCache imageLoader;
		String avatarUrl;

		public CommentViewHolder(Activity activity) {
			this.activity = activity;
			imageLoader = NetworkIconCache.getInstance();
		}

		@Override
		public Context getContext() {
			return BookNoteSquareActivity.this;
		}

		/**
		 * Puts the default avatar icon back through runOnUiThread.
		 */
		@Override
		public void onStatus(TaskStatus status) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					avatarView.setImageResource(R.drawable.icon_user_reply_posts);
				}
			});
		}

		/**
		 * A comment with no user is shown as written by the note author, and that substitution is
		 * written back into the comment object. The avatar URL is the user's avatar template with
		 * its "size" parameter expanded to ADisk.IMAGE_SIZE.
		 */
		public void bind(final CommentOnNote comment, int position) {
			if (comment.user == null) {
				comment.user = noteInSquare.author;
			}
			UriTemplate tpl = new UriTemplate(comment.user.avatar);
			Map<String, String> params = new HashMap<String, String>();
			params.put("size", ADisk.IMAGE_SIZE + "");
			avatarUrl = tpl.expand(params);
			Bitmap bitmap = imageLoader.getBitmap(this, AppPaths.REC_DIR, avatarUrl);
			// A null bitmap shows the default avatar; this holder is passed as the listener, so a
			// later image comes through its onBitmapLoaded, which shows it only for avatarUrl.
			if (bitmap != null) {
				avatarView.setImageBitmap(bitmap);
			} else {
				avatarView.setImageResource(R.drawable.icon_user_reply_posts);
			}
			// Tapping the avatar opens that user's profile, except when a session exists and the
			// commenter is the current user.
			avatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (SynchroApi.hasSession()) {
						if (SynchroApi.currentUser.id != comment.user.id) {
							IntentHelper.openPersonalInfo(BookNoteSquareActivity.this, comment.user);
						}
					} else {
						IntentHelper.openPersonalInfo(BookNoteSquareActivity.this, comment.user);
					}

				}
			});
			contentView.setText(comment.content);
			dateView.setText(FileUtils.timeAgo(comment.postTime));
			nickNameView.setText(comment.user.nickName);
			floorView.setText(comment.order + "楼");
		}

		/**
		 * A recycled holder may already be bound to another comment, so a late image is applied
		 * only while its uri still equals this holder's current avatarUrl; otherwise it would land
		 * on the wrong row.
		 */
		@Override
		public void onBitmapLoaded(final String uri, final Bitmap bitmap) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.equals(uri, avatarUrl)) {
						avatarView.setImageBitmap(bitmap);
					}
				}
			});
		}

	}

	class CommentAdapter extends AbsBaseAdapter<CommentOnNote> {
		int itemLayout;
		Activity hostActivity;

		public CommentAdapter(HandlerActivity activity, int itemLayout) {
			super(activity, itemLayout);
			this.itemLayout = itemLayout;
			this.hostActivity = activity;
		}

		@Override
		public void handleItemClick(int position) {
		}

		/**
		 * Holder reuse: a row is inflated, themed and tagged with a new holder only when
		 * convertView is null, and recycled rows are just rebound.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(hostActivity).inflate(itemLayout, null);
				vh = new CommentViewHolder(hostActivity);
				vh.floorView = (TextView) convertView.findViewById(R.id.tv_floor);
				vh.avatarView = (ImageView) convertView.findViewById(R.id.iv_user_face);
				vh.contentView = (TextView) convertView.findViewById(R.id.tv_content);
				vh.dateView = (TextView) convertView.findViewById(R.id.tv_date);
				vh.nickNameView = (TextView) convertView.findViewById(R.id.tv_nick_name);
				ThemeManager.setGrayText(vh.nickNameView);
				ThemeManager.setGrayText(vh.contentView);
				ThemeManager.setDarkText(vh.dateView);
				ThemeManager.setDarkText(vh.floorView);
				convertView.setTag(vh);
			} else {
				vh = (CommentViewHolder) convertView.getTag();
			}
			vh.bind(items.get(position), position);
			return convertView;
		}
	}

	/**
	 * Returns null for a null object. post_time arrives in seconds and is scaled to milliseconds,
	 * e.g. 1500 becomes 1500000. The author is parsed only when an "author" object exists;
	 * otherwise bind falls back to the note author.
	 */
	private CommentOnNote parseComment(JSONObject root) {
		CommentOnNote comment = null;
		if (root != null) {
			comment = new CommentOnNote();
			comment.id = root.optString("id");
			comment.content = root.optString("content");
			comment.postTime = root.optLong("post_time") * 1000;
			comment.order = root.optInt("order");
			JSONObject userObject = root.optJSONObject("author");
			if (userObject != null) {
				comment.user = User.parseUser(userObject);
			}
		}
		return comment;
	}

	/**
	 * Copies the like state before loadView so the header picks the matching like icon, then
	 * requests comments.
	 */
	private void showNote() {
		liked = noteInSquare.isLike;
		loadView();
		loadComments();
	}

	/**
	 * Shows the loading dialog and requests the note by id. A parse failure only hides the dialog.
	 * On success the note is parsed, shown, and the dialog dismissed; a request failure also ends
	 * any refresh indicator.
	 */
	private void fetchNote() {
		loadingDialog.show();
		HttpHelper.getJson(this, SynchroApi.squareNoteUrl.replace("{note_id}", noteId + ""), new SuccessCallback() {

			@Override
			public void onSuccess(String response) {
				JSONObject root = null;
				try {
					root = new JSONObject(response);
				}
				catch (JSONException e) {
					e.printStackTrace();
					hideLoading();
				}
				if (root != null) {
					noteInSquare = NoteInSquare.parseNoteInSqure(root);
					showNote();
					loadingDialog.dismiss();
				}
			}
		}, new FailureCallback() {
			@Override
			public void onFailure(int responseCode) {
				stopRefresh();
				hideLoading();

			}
		});

	}

	/**
	 * Reads liked before the request flips it: a note not yet liked shows "+1", a liked one shows
	 * "-1". The label scales from 0.8 to 1.6 over 600 ms around the absolute pivot (20, 100), and
	 * the delayed hide also waits 600 ms so the label vanishes as the animation ends.
	 */
	private void showLikeAnimation() {
		ScaleAnimation animation = new ScaleAnimation(0.8f, 1.6f, 0.8f, 1.6f, 20, 100);
		animation.setDuration(600);
		if (!liked) {
			animationView.setVisibility(View.VISIBLE);
			animationView.setTextColor(Color.parseColor("#6284c3"));
			animationView.setText("+1");

		} else {
			animationView.setVisibility(View.VISIBLE);
			animationView.setTextColor(Color.parseColor("#b63b46"));
			animationView.setText("-1");
		}
		animationView.startAnimation(animation);
		// hide the "+1"/"-1" label once the animation has finished
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animationView.setVisibility(View.GONE);
			}
		}, 600);
	}

	@Override
	public Context getContext() {
		return BookNoteSquareActivity.this;
	}

	/**
	 * Shows the default icon in the header avatar.
	 */
	@Override
	public void onStatus(TaskStatus status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				userFace.setImageResource(R.drawable.icon_user_reply_posts);
			}
		});
	}

	/**
	 * The body is a JSON string built by onClick. On success the counter rises and the returned
	 * comment is parsed. Its user and post time are then replaced with the current user and the
	 * device clock before it is appended and the list redrawn. The toast, input clearing and
	 * keyboard hiding follow even if parsing fails. Both callbacks re-enable the send button that
	 * onClick disabled.
	 */
	public void postComment(String content) {
		HttpHelper.putJson(this, SynchroApi.noteCommentsSquareUrl.replace("{note_id}", noteInSquare.bookNote.serviceId),
				content, new SuccessCallback() {

					@Override
					public void onSuccess(String response) {
						sendButton.setEnabled(true);
						commentCount++;
						try {
							JSONObject result = new JSONObject(response);
							CommentOnNote comment = parseComment(result);
							comment.user = SynchroApi.currentUser;
							comment.postTime = System.currentTimeMillis();
							comments.add(comment);
							updateCommentViews();
						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						ToastHelper.show(getApplicationContext(), "评论成功");
						commentInput.clearFocus();
						commentInput.setText("");
						hideInputMethod();

					}
				}, new FailureCallback() {

					@Override
					public void onFailure(int responseCode) {
						sendButton.setEnabled(true);
						ToastHelper.show(getApplicationContext(), "评论失败，请稍候重试");
					}
				});

	}

	/**
	 * Receives the header avatar from ImageLoader2, which loadView started with this activity as
	 * listener.
	 */
	@Override
	public void onBitmapLoaded(String uri, final Bitmap bitmap) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				userFace.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * Replaces the count and paging fields with the server's values and appends the page's
	 * comments. It neither clears nor deduplicates, so a refresh relies on onRefresh emptying the
	 * list first.
	 */
	void applyCommentPage(JSONObject root) {
		commentCount = root.optInt("comment_count");
		page = root.optInt("page");
		totalPage = root.optInt("total_page");
		JSONArray list = root.optJSONArray("comments");
		if (list != null) {
			int length = list.length();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					JSONObject c = list.optJSONObject(i);
					CommentOnNote comment = parseComment(c);
					comments.add(comment);
				}
			}
		}
	}

	void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Requests the page held in page as the "p" query parameter. After a successful parse the
	 * state is updated here and updateCommentViews is posted with runOnUiThread.
	 */
	public void loadComments() {
		HttpHelper.getJson(this, SynchroApi.noteCommentsUrl.replace("{note_id}", noteInSquare.bookNote.serviceId)
				+ "?p=" + page, new SuccessCallback() {

			@Override
			public void onSuccess(String response) {
				JSONObject root = null;
				try {
					root = new JSONObject(response);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				if (root != null) {
					applyCommentPage(root);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateCommentViews();
						}
					});
				} else {
					stopRefresh();
				}

			}
		}, new FailureCallback() {
			@Override
			public void onFailure(int responseCode) {
				// Undoes the increment made by onLoadMore so the same page is retried next time,
				// e.g. on page 2 a load-more sets 3 and a failure restores 2; page 1 is never
				// lowered.
				if (page > 1) {
					page--;
				}
				stopRefresh();
				ToastHelper.show(BookNoteSquareActivity.this, "评论获取失败");
			}
		});
	}

	/**
	 * Pull-to-load stays on only while more pages exist: page 2 of 3 enables it, page 3 of 3
	 * disables it.
	 */
	public void updateCommentViews() {
		commentNumberView.setText(String.valueOf(commentCount));
		Collections.sort(comments);
		commentAdapter.setItems(comments, true);
		stopRefresh();
		commentAdapter.notifyDataSetChanged();
		if (page < totalPage) {
			listView.setPullLoadEnable(true);
		} else {
			listView.setPullLoadEnable(false);
		}
	}

	/**
	 * The null check covers failures that arrive before loadView has found the list.
	 */
	public void stopRefresh() {
		if (listView != null) {
			listView.stopRefresh();
			listView.stopLoadMore();
		}
	}

	/**
	 * The like area is disabled until a callback arrives, so a second tap cannot send a second
	 * request. A note not yet liked gets a PUT with no body; a liked one gets a DELETE on the same
	 * URL. On success liked flips, the count comes from the response's "count" field when present,
	 * and the icon follows the new state. On failure the state is unchanged and the message
	 * matches the action that failed.
	 */
	public void toggleLike() {
		showLikeAnimation();
		addPointLayout.setEnabled(false);
		String url = SynchroApi.noteLikesUrl.replace("{note_id}", noteInSquare.bookNote.serviceId);
		SuccessCallback s = new SuccessCallback() {
			@Override
			public void onSuccess(String response) {
				liked = !liked;
				addPointLayout.setEnabled(true);
				try {
					JSONObject result = new JSONObject(response);
					if (result.has("count")) {
						noteInSquare.likeCount = result.getInt("count");
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				if (!liked) {
					supportIcon.setImageResource(R.drawable.bookmark_like_normal);
				} else {
					supportIcon.setImageResource(R.drawable.bookmark_like_press);
				}
				supportNumberView.setText("" + noteInSquare.likeCount);
			}
		};
		FailureCallback f = new FailureCallback() {
			@Override
			public void onFailure(int responseCode) {
				addPointLayout.setEnabled(true);
				if (!liked) {
					ToastHelper.show(BookNoteSquareActivity.this, "点赞失败!");
				} else {
					ToastHelper.show(BookNoteSquareActivity.this, "取消点赞失败!");
				}
			}
		};

		if (!liked) {
			HttpHelper.putJson(this, url, null, s, f);
		} else {
			HttpHelper.deleteJson(this, url, s, f);
		}
	}

	/**
	 * Header views are looked up on the inflated header, filled, themed, and the header is added
	 * to the list before the adapter is bound to it. The header, like area, like icon and send
	 * button all use this activity as click listener, and onClick dispatches them by view id.
	 */
	@Override
	protected void loadView() {
		setTitle(noteInSquare.author.nickName + "的笔记");

		listView = (PullRefreshListView) findViewById(R.id.pullrefresh_listview);

		commentAdapter = new CommentAdapter(this, R.layout.booknote_square_user_comment_item);

		View header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.booknote_square_coment_header,
				null);
		ThemeManager.setCardBackground(header.findViewById(R.id.linear_content));
		userFace = (ImageView) header.findViewById(R.id.iv_user_face);
		ThemeManager.applyImageFilter(userFace);
		ThemeManager.setBackgroundBgColor((View) findViewById(R.id.ll_container));
		ThemeManager.setLineBackground(findViewById(R.id.top_line));

		userFace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SynchroApi.hasSession()) {
					if (SynchroApi.currentUser.id != noteInSquare.author.id) {
						IntentHelper.openPersonalInfo(BookNoteSquareActivity.this, noteInSquare.author);
					}
				} else {
					IntentHelper.openPersonalInfo(BookNoteSquareActivity.this, noteInSquare.author);
				}

			}
		});
		header.setOnClickListener(this);
		ImageLoader2.loadImage(noteInSquare.author.avatar, userFace, this);
		commentNumberView = (TextView) header.findViewById(R.id.tv_comment_number);
		contentView = (TextView) header.findViewById(R.id.tv_content);
		bookNameView = (TextView) header.findViewById(R.id.tv_bookname);
		dateView = (TextView) header.findViewById(R.id.tv_date);
		nickNameView = (TextView) header.findViewById(R.id.tv_nick_name);
		referenceView = (TextView) header.findViewById(R.id.tv_reference);
		supportNumberView = (TextView) header.findViewById(R.id.tv_support_number);
		supportIcon = (ImageView) header.findViewById(R.id.iv_support);
		bookNameView.setText("--摘自《" + noteInSquare.bookNote.bookName + "》");
		contentView.setText(noteInSquare.bookNote.content);
		addPointLayout = (LinearLayout) header.findViewById(R.id.ll_addpoint);
		animationView = (TextView) header.findViewById(R.id.tv_animation);
		addPointLayout.setOnClickListener(this);
		ThemeManager.setGrayText(contentView);
		referenceView.setText(noteInSquare.bookNote.reference);
		nickNameView.setText(noteInSquare.author.nickName);
		dateView.setText(FileUtils.timeAgo(noteInSquare.bookNote.postTime));
		// The like icon's id is not among onClick's cases, so its taps reach super.onClick; only
		// the surrounding ll_addpoint toggles the like.
		supportIcon.setOnClickListener(this);
		commentNumberView.setText("" + noteInSquare.commentCount);
		supportNumberView.setText("" + noteInSquare.likeCount);
		ThemeManager.setDarkText(supportNumberView);
		ThemeManager.setDarkText(commentNumberView);
		ThemeManager.setDarkText(dateView);
		listView.addHeaderView(header);
		commentAdapter.bindList(listView);

		commentInput = (EditText) findViewById(R.id.et_comment);

		// Load-more stays off until updateCommentViews sees a comment page that reports more
		// pages.
		listView.setPullLoadEnable(false);
		sendButton = (ImageView) findViewById(R.id.iv_bookmark_send);
		sendButton.setOnClickListener(this);
		listView.setPullRefreshEnable(true);
		listView.setPullRefreshListViewListener(BookNoteSquareActivity.this);

		commentInput.addTextChangedListener(new SendButtonWatcher());
		if (!liked) {
			supportIcon.setImageResource(R.drawable.bookmark_like_normal);
		} else {
			supportIcon.setImageResource(R.drawable.bookmark_like_press);
		}
		// Losing focus, which postComment causes with clearFocus, hides the soft keyboard.
		commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideInputMethod();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Resets to the first page and empties the list so the fresh page replaces what was shown
	 * instead of extending it.
	 */
	@Override
	public void onRefresh() {
		page = 1;
		comments.clear();
		loadComments();
	}

	@Override
	public void onLoadMore() {
		// Advances before the request; loadComments steps back on failure.
		page++;
		loadComments();
	}

	/**
	 * Only swaps the send icon between its pressed and normal look by whether the input holds at
	 * least one character; onClick does the empty check that blocks sending.
	 */
	class SendButtonWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() >= 1) {
				sendButton.setImageResource(R.drawable.bookmark_send_press);
			} else {
				sendButton.setImageResource(R.drawable.bookmark_send_normal);
			}
		}

	}

	/**
	 * Both cases call SynchroApi.tryLoadSession and stop when it returns true: the like case then
	 * calls requsetLogin and the send case shows a toast. Otherwise an empty input is rejected,
	 * and a non-empty one disables the send button and posts {"content": text}.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_addpoint:
			if (SynchroApi.tryLoadSession()) {
				requsetLogin();
				return;
			} else {
				toggleLike();
			}
			break;
		case R.id.iv_bookmark_send:
			if (SynchroApi.tryLoadSession()) {
				Toast.makeText(this, "您还未登录", Toast.LENGTH_SHORT).show();
				return;
			}
			String content = commentInput.getText().toString();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(this, "请至少输入一个字符", Toast.LENGTH_SHORT).show();
				return;
			}
			sendButton.setEnabled(false);
			try {
				JSONObject object = new JSONObject();
				object.put("content", content);
				postComment(object.toString());
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void setViewColor() {
	}

	/**
	 * An intent without "noteId" yields -1, which selects the parcelable "noteInSquare" extra. Any
	 * other id fetches the note from the server. The loading dialog is created before either path
	 * because fetchNote shows it at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booknote_square_comment);

		noteId = getIntent().getIntExtra("noteId", -1);
		loadingDialog = new LoadingDialog(this);
		if (noteId == -1) {
			noteInSquare = getIntent().getParcelableExtra("noteInSquare");
			showNote();
		} else {
			fetchNote();
		}

	}

	/**
	 * Dismisses and drops the dialog, so hideLoading's null check turns any later dismiss there
	 * into a no-op.
	 */
	@Override
	protected void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		super.onDestroy();
	}
}
