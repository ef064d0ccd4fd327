/*
 * Shows the signed-in user's profile in a display fragment and lets the user edit it through two
 * editor fragments pushed over it on the back stack: one for nickname and description, one for
 * gender and birthday. The top bar's save button pops the open editor and runs SaveProfileTask,
 * which snapshots editor values on the UI thread, posts changed fields as JSON in the background,
 * and on a parsed user response replaces the shared current user, stores the raw response and
 * refreshes the display. Avatar changes go pick image → ChangeUserIconActivity → read the cropped
 * file → upload. Static editing flags, set when an editor opens and cleared by back navigation,
 * decide which fields are sent.
 */
package com.fenrora.adisk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.network.IntArrayParser;
import com.fenrora.core.ReaderHistoryAdapter;
import com.fenrora.data.BackupStore;
import com.fenrora.dialog.DateSelectDialog;
import com.fenrora.dialog.ListDialog;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.BitmapUtils;
import com.fenrora.util.ImageLoader2;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** 个人信息的设置 **/
public class ModifyMyInfomationActivity extends AbsActivity {

	/**
	 * Gender and birthday editor; choices made in its dialogs are written into sexText and
	 * birthdayText, and SaveProfileTask.onPreExecute reads the values back from those views, not
	 * from the boolean flags.
	 */
	public static class ModifyDetailInfoFragment extends Fragment implements
			OnClickListener {
		TextView sexText;
		TextView birthdayText;
		boolean sexChanged;
		boolean birthdayChanged;
		ListDialog sexDialog;
		DateSelectDialog birthdayDialog;
		/**
		 * The list dialog's item index picks the label directly, and User.parserGenderToInteger
		 * later maps the shown label back to the number that is sent.
		 */
		String[] sexOptions = new String[] { "男", "女" };

		/** 日期选择监听器 **/
		DateSelectDialog.OnDateSetListener birthdayListener = new DateSelectDialog.OnDateSetListener() {

			@Override
			public void onDateSet(String year, String month, String day) {
				// Joins the parts with "-", the same separator the birthday branch in onClick
				// splits on; year "1990", month "05", day "03" gives "1990-05-03".
				birthdayText.setText(year + "-" + month + "-" + day);
				birthdayChanged = true;
			}
		};

		/** 对话框选择item选中侦听器 **/
		AdapterView.OnItemClickListener sexItemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// The dialog is hidden rather than dismissed because it is created once and shown
				// again on later clicks.
				sexDialog.hide();
				sexText.setText(sexOptions[index]);
				sexChanged = true;
			}
		};

		ModifyMyInfomationActivity activity;
		User user;

		/**
		 * The framework needs a no-arg constructor to re-create a fragment. A fragment built this
		 * way takes activity and user from its activity in onCreateView.
		 */
		public ModifyDetailInfoFragment() {
		}

		public ModifyDetailInfoFragment(ModifyMyInfomationActivity activity,
				User user) {
			super();
			this.activity = activity;
			this.user = user;
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_icon:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
				break;
			case R.id.relative_sex:
				// Built lazily on first click and reused, so later clicks show the same instance.
				if (sexDialog == null) {
					sexDialog = new ListDialog(activity, sexOptions,
							sexItemListener, "选择性别");
				}

				sexDialog.show();
				break;
			case R.id.relative_birthday:
				// The date dialog is built once from the stored birthday; after that it keeps its
				// own state. An empty value, the placeholder or the literal "null" starts it at
				// zeros.
				if (birthdayDialog == null) {
					// 解析生日
					if (TextUtils.isEmpty(user.birthday)
							|| PLACEHOLDER_TEXT.equals(user.birthday)
							|| "null".equals(user.birthday)) {
						birthdayDialog = new DateSelectDialog(getActivity(),
								birthdayListener, 0, 0, 0, "选择生日");
					} else {
						// Splits on "-", so "1990-05-03" yields year 1990, month 5, day 3; the
						// stored value must have at least three parts.
						int[] dateParts = IntArrayParser.parseIntArray(user.birthday,
								"-");
						birthdayDialog = new DateSelectDialog(getActivity(),
								birthdayListener, dateParts[0], dateParts[1], dateParts[2],
								"选择生日");
					}

				}

				birthdayDialog.show();
				break;
			}

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// activity is null only when the framework used the no-arg constructor.
			if (activity == null) {
				activity = (ModifyMyInfomationActivity) getActivity();
				user = activity.currentUser;
			}
			// Both editors inflate the same layout and each makes only its own section visible.
			View view = inflater.inflate(R.layout.modify_user_info, null);
			ThemeManager.applyBackground(view);
			View linearDetail = view.findViewById(R.id.linear_detail_info);
			linearDetail.setVisibility(View.VISIBLE);
			RelativeLayout relativeSex = (RelativeLayout) view
					.findViewById(R.id.relative_sex);
			RelativeLayout relativebirthday = (RelativeLayout) view
					.findViewById(R.id.relative_birthday);
			sexText = (TextView) view.findViewById(R.id.tv_sex);
			ThemeManager.applyItemBackground(relativebirthday);
			ThemeManager.applyItemBackground(relativeSex);

			birthdayText = (TextView) view.findViewById(R.id.tv_birthday);
			// The stored gender number is shown as text; an empty birthday shows the placeholder
			// in light gray.
			sexText.setText(User.parserGender(user.gender));
			setTextOrPlaceholder(birthdayText, user.birthday, activity);

			relativebirthday.setOnClickListener(this);
			relativeSex.setOnClickListener(this);

			applyTagTheme(view, activity);

			return view;
		}

		/**
		 * Dismisses any dialog built by onClick so it does not stay attached after the fragment is
		 * gone.
		 */
		public void onDestroy() {
			super.onDestroy();
			if (sexDialog != null) {
				sexDialog.dismiss();
			}

			if (birthdayDialog != null) {
				birthdayDialog.dismiss();
			}
		}
	}

	/**
	 * Nickname and description editor; the inputs are public because SaveProfileTask reads them
	 * through the static basicInfoFragment reference.
	 */
	public static class ModifyBasicInfoFragment extends Fragment implements
			OnClickListener {

		User user;
		ModifyMyInfomationActivity activity;
		public EditText nickNameInput;
		public EditText descriptionInput;

		public ModifyBasicInfoFragment() {
			super();
		}

		public ModifyBasicInfoFragment(ModifyMyInfomationActivity activity,
				User user) {
			this.user = user;
			this.activity = activity;
		}

		/**
		 * Runs after onCreateView has assigned both inputs, so they are non-null here.
		 */
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			nickNameInput.setText(user.nickName);
			descriptionInput.setText(user.description);

		}

		public void onClick(View v) {

		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if (activity == null) {
				activity = (ModifyMyInfomationActivity) getActivity();
				user = activity.currentUser;
			}
			View view = inflater.inflate(R.layout.modify_user_info, null);
			nickNameInput = (EditText) view.findViewById(R.id.et_nick_name);
			descriptionInput = (EditText) view.findViewById(R.id.et_describe);

			View linearBasic = view.findViewById(R.id.linear_basic_info);
			linearBasic.setVisibility(View.VISIBLE);
			applyTagTheme(view, activity);
			return view;
		}

	}

	/**
	 * Themes the shared rows of modify_user_info. Numbered ids are looked up by name through
	 * ReaderHistoryAdapter.getResourceId with type "id" and the app package, so the loops cover
	 * view_line0–6, tv_tag0–1 and tv_tag_0–3; the loop bounds must match the layout.
	 */
	public static void applyTagTheme(View view, Context context) {
		ThemeManager.applyItemBackground(view.findViewById(R.id.ll_tag0));
		ThemeManager.applyItemBackground(view.findViewById(R.id.ll_tag1));
		ThemeManager.applyBackground(view);
		String packageName = context.getPackageName();
		for (int i = 0; i < 7; i++) {
			View lineView = view.findViewById(ReaderHistoryAdapter.getResourceId(
					context, "view_line" + i, "id", packageName));
			ThemeManager.applyDividerColor(lineView);
		}

		for (int i = 0; i < 2; i++) {
			ThemeManager.applyBackground(view.findViewById(ReaderHistoryAdapter
					.getResourceId(context, "tv_tag" + i, "id", packageName)));
			ThemeManager.applyPrimaryTextColor((TextView) view
					.findViewById(ReaderHistoryAdapter.getResourceId(context,
							"tv_tag" + i, "id", packageName)));
		}

		for (int i = 0; i < 4; i++) {
			ThemeManager.applySecondaryTextColor((TextView) view
					.findViewById(ReaderHistoryAdapter.getResourceId(context,
							"tv_tag_" + i, "id", packageName)));
		}
	}

	/**
	 * Read-only profile view. Its two edit links set the static editing flags, store the new
	 * editor in a static field and add it over this fragment with a back stack entry.
	 */
	public static class DisplayUesrInfoFragment extends Fragment implements
			OnClickListener {
		RelativeLayout iconRow;
		ImageView avatarView;
		TextView nickNameView;
		TextView birthdayView;
		TextView sexView;
		TextView describeView;
		TextView accountView;
		TextView emailView;
		View emailRow;
		View emailDivider;
		ModifyMyInfomationActivity activity;
		User user;

		/**
		 * When re-created by the framework through this constructor, activity is taken from the
		 * fragment's activity in onCreateView, and refresh sets user.
		 */
		public DisplayUesrInfoFragment() {
			super();
		}

		public DisplayUesrInfoFragment(ModifyMyInfomationActivity activity) {
			super();
			this.activity = activity;
			user = activity.currentUser;

		}

		/** 刷新控件值 **/
		public void refresh() {
			// Re-reads the activity's user each time, because handleSaveResult replaces
			// currentUser with the server's copy just before calling this.
			user = activity.currentUser;
			accountView.setText(activity.currentUser.account);
			// An empty or literal "null" email hides both the row and its divider; no branch makes
			// them visible again.
			if (TextUtils.isEmpty(user.email) || "null".equals(user.email)) {
				emailRow.setVisibility(View.GONE);
				emailDivider.setVisibility(View.GONE);
			} else {
				emailView.setText(user.email);
			}

			setTextOrPlaceholder(nickNameView, user.nickName, activity);
			setTextOrPlaceholder(describeView, user.description, activity);
			setTextOrPlaceholder(birthdayView, user.birthday, activity);
			setTextOrPlaceholder(sexView,
					User.parserGender(user.gender), activity);

			// The avatar comes from SynchroApi.currentUser; handleSaveResult assigns the same
			// updated object there and to currentUser.
			ImageLoader2
					.loadImage(SynchroApi.currentUser.avatar, avatarView,
							getActivity());
		}

		/**
		 * Resolves view_line0 through view_line(count−1) by name and colors each as a divider.
		 */
		void applyLineColors(int count, View view) {
			if (view == null) {
				return;
			}

			for (int i = 0; i < count; i++) {
				View lineView = view.findViewById(ReaderHistoryAdapter.getResourceId(
						getActivity(), "view_line" + i, "id",
						getActivity().getPackageName()));
				ThemeManager.applyDividerColor(lineView);
			}
		}

		/**
		 * refresh needs the views found in onCreateView, so it runs here and not in the
		 * constructor.
		 */
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			refresh();
		}

		public void onClick(View v) {
			// A transaction is started on every click but committed only in the two edit branches.
			FragmentTransaction trans = this.activity
					.getSupportFragmentManager().beginTransaction();
			switch (v.getId()) {
			case R.id.rl_modify_icon:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Started through the activity so the activity's onActivityResult receives
				// REQUEST_PICK_IMAGE.
				activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
				break;
			case R.id.tv_edit_basic_info:
				activity.setTitle(EDIT_TITLE);
				activity.setThreeTopBarTitle("保存");
				// The flags are set before the editor is added; saveProfile reads them to choose
				// which group of fields to compare.
				isEditingBasicInfo = true;
				isEditingDetailInfo = false;
				basicInfoFragment = new ModifyBasicInfoFragment(activity, user);
				trans.add(R.id.containers, basicInfoFragment);
				// The back stack entry lets the back key, the back bar and the save button pop the
				// editor and return to this view; while an editor is open the count is 1.
				trans.addToBackStack("basic_info");
				trans.commit();
				break;
			case R.id.tv_edit_detail_info:
				activity.setTitle(EDIT_TITLE);
				activity.setThreeTopBarTitle("保存");
				isEditingDetailInfo = true;
				isEditingBasicInfo = false;
				detailInfoFragment = new ModifyDetailInfoFragment(activity,
						user);
				trans.add(R.id.containers, detailInfoFragment);
				trans.addToBackStack("detail_info");
				trans.commit();
				break;

			}
		}

		public Animation onCreateAnimation(int transit, boolean enter,
				int nextAnim) {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if (activity == null) {
				activity = (ModifyMyInfomationActivity) getActivity();
			}
			View view = inflater.inflate(R.layout.display_my_infomation, null);
			ThemeManager.applyBackground(view);

			iconRow = (RelativeLayout) view.findViewById(R.id.rl_modify_icon);
			avatarView = (ImageView) view.findViewById(R.id.iv_icon);
			accountView = (TextView) view.findViewById(R.id.tv_account);
			emailRow = view.findViewById(R.id.rl_tag1);
			emailDivider = view.findViewById(R.id.view_line3);
			emailView = (TextView) view.findViewById(R.id.tv_email);
			nickNameView = (TextView) view.findViewById(R.id.tv_nick_name);
			birthdayView = (TextView) view.findViewById(R.id.tv_birthday);
			sexView = (TextView) view.findViewById(R.id.tv_sex);
			describeView = (TextView) view.findViewById(R.id.tv_describe);

			view.findViewById(R.id.tv_edit_basic_info).setOnClickListener(this);
			view.findViewById(R.id.tv_edit_detail_info).setOnClickListener(
					this);
			avatarView.setOnClickListener(this);
			iconRow.setOnClickListener(this);
			// This applies the divider color to view_line0 through view_line10.
			applyLineColors(11, view);

			ThemeManager.applyItemBackground(accountView);
			ThemeManager.applyItemBackground(emailView);
			ThemeManager.applyItemBackground(birthdayView);
			ThemeManager.applyItemBackground(nickNameView);
			ThemeManager.applyItemBackground(describeView);
			ThemeManager.applyItemBackground(sexView);

			String packageName = activity.getPackageName();
			// Starts at 1, so only tv_tag1 and tv_tag2 are resolved here.
			for (int i = 1; i < 3; i++) {
				ThemeManager
						.applyPrimaryTextColor((TextView) view.findViewById(ReaderHistoryAdapter.getResourceId(
								getActivity(), "tv_tag" + i, "id", packageName)));
			}
			ThemeManager.applyPrimaryTextColor((TextView) view.findViewById(R.id.rl_tag_0));

			for (int i = 0; i < 6; i++) {
				ThemeManager
						.applySecondaryTextColor((TextView) view.findViewById(ReaderHistoryAdapter.getResourceId(
								getActivity(), "tv_title" + i, "id",
								packageName)));
			}

			ThemeManager.applySelector(getActivity(), iconRow);

			for (int i = 0; i < 6; i++) {
				ThemeManager
						.applyItemBackground(view.findViewById(ReaderHistoryAdapter.getResourceId(getActivity(),
								"rl_tag" + i, "id", packageName)));
			}

			for (int i = 0; i < 3; i++) {
				ThemeManager.applyGroupBackground(view.findViewById(ReaderHistoryAdapter.getResourceId(getActivity(),
						"rl_tag_" + i, "id", packageName)));
			}

			return view;
		}

	}

	/**
	 * Shown for empty values, and the save comparisons skip any field equal to it, so a displayed
	 * placeholder is never sent as data.
	 */
	public static final String PLACEHOLDER_TEXT = "未填项";
	/**
	 * Request code 1 is the image pick and REQUEST_CROP_ICON (2) the crop; onActivityResult routes
	 * on them.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;

	private static final CharSequence EDIT_TITLE = "修改资料";
	private Bitmap avatarBitmap;

	/**
	 * These are static, so they outlive this instance and are shared with the nested fragments and
	 * SaveProfileTask. Opening one editor clears the other flag; the back handlers reset both.
	 */
	static boolean isEditingBasicInfo = false;
	static boolean isEditingDetailInfo = false;
	/**
	 * True once a cropped avatar is loaded; saveProfile then uploads the image instead of field
	 * edits and clears this only after a non-empty, non-"[]" response, so the next save tries the
	 * upload again otherwise.
	 */
	boolean avatarPending;
	/**
	 * Static editor references; onPreExecute reads values from whichever of them is non-null.
	 */
	static ModifyBasicInfoFragment basicInfoFragment;

	static ModifyDetailInfoFragment detailInfoFragment;

	DisplayUesrInfoFragment displayFragment;

	User currentUser;
	/**
	 * Lets handleSaveResult skip popping the back stack once the activity has been destroyed.
	 */
	boolean isDestroyed;
	private LoadingDialog loadingDialog;
	private final int REQUEST_CROP_ICON = 2;
	String defaultTitle = "我的资料";

	/**
	 * Builds a GET_CONTENT request for images with extras asking for a 1:1 crop to 200×200
	 * returned in the result data.
	 */
	public static Intent createCropIntent() {
		Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Expects the crop result's "data" extra to name a file in the app's private storage. A null
	 * intent, empty name, empty file or undecodable image returns without change; exceptions are
	 * printed. Otherwise the bitmap is scaled, shown and uploaded.
	 */
	private void loadCroppedAvatar(Intent data) {

		if (data == null) {
			return;
		}

		try {
			String name = data.getStringExtra("data");
			if (TextUtils.isEmpty(name)) {
				return;
			}

			FileInputStream in = openFileInput(name);

			if (in != null && in.available() > 0) {
				avatarBitmap = BitmapFactory.decodeStream(in);
			}

			if (avatarBitmap == null) {
				return;
			}

			// Scaled to 200×200 before showing and uploading.
			avatarBitmap = BitmapUtils.resizeBitmap(avatarBitmap, 200, 200);
			// Set before the task starts so saveProfile takes the avatar upload branch.
			avatarPending = true;
			displayFragment.avatarView.setImageBitmap(avatarBitmap);
			new SaveProfileTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats the literal string "null" like an empty value: it shows the placeholder in light
	 * gray; real text is shown in gray.
	 */
	static void setTextOrPlaceholder(TextView textView, String text,
			Context context) {
		Resources resources = context.getResources();
		if (TextUtils.isEmpty(text) || "null".equals(text)) {
			textView.setText(PLACEHOLDER_TEXT);
			textView.setTextColor(resources.getColor(R.color.light_gray));
		} else {
			textView.setText(text);
			textView.setTextColor(resources.getColor(R.color.gray));
		}
	}

	/**
	 * Hands the picked image's Uri, as a string, to ChangeUserIconActivity; its result comes back
	 * under REQUEST_CROP_ICON.
	 */
	public void startIconCrop(Uri data) {
		if (data == null) {
			return;
		}

		Intent intent = new Intent(this, ChangeUserIconActivity.class);
		intent.putExtra("data", data.toString());
		startActivityForResult(intent, REQUEST_CROP_ICON);
	}

	@Override
	protected void loadView() {
		setContentView(R.layout.framelayout);
		// The display fragment's constructor reads currentUser, so onCreate must set it before
		// calling this.
		displayFragment = new DisplayUesrInfoFragment(this);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.add(R.id.containers, displayFragment);
		transaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results are ignored; the superclass still receives every result afterwards.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_PICK_IMAGE) {
				// If the pick result carries no Uri, startIconCrop returns without starting the
				// crop.
				startIconCrop(data.getData());
			} else if (requestCode == REQUEST_CROP_ICON) {
				loadCroppedAvatar(data);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AppLog.logVerbose("================================getBackStackEntryCount"
				+ getSupportFragmentManager().getBackStackEntryCount());
		// A count of 1 means an editor is open over the display: the flags and the save title are
		// cleared and super pops it. With no editor, RESULT_OK is set before super finishes the
		// activity.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			isEditingBasicInfo = false;
			isEditingDetailInfo = false;
			setThreeTopBarTitle("");
		} else {
			setResult(Activity.RESULT_OK);
		}

		super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The fragments and the save task read currentUser, so the activity refuses to start
		// without one.
		currentUser = SynchroApi.currentUser;
		if (currentUser == null) {
			throw new RuntimeException("user not be allowed null");
		}

		AppLog.logVerbose("=======================================user"
				+ currentUser);

		loadingDialog = new LoadingDialog(this);
		hideInputMethod();

		setTitle(defaultTitle);
		loadView();
	}

	@Override
	protected void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	protected boolean onTopBackBarClick() {
		FragmentManager manager = getSupportFragmentManager();
		int count = manager.getBackStackEntryCount();

		AppLog.logVerbose("fragment count ...." + count);

		// Pops the open editor; in both branches the top bar then shows "完成" and the default
		// title.
		if (count > 0) {
			manager.popBackStack();
			isEditingBasicInfo = false;
			isEditingDetailInfo = false;

		} else {
			setResult(Activity.RESULT_OK);
			finish();
		}
		setThreeTopBarTitle("完成");
		setTitle(defaultTitle);
		return true;
	}

	/** 保存头像和资料 **/
	class SaveProfileTask extends AsyncTask<Void, Void, String> {
		/**
		 * Snapshot of editor values, filled on the UI thread in onPreExecute and read in the
		 * background by saveProfile.
		 */
		private String description;
		private String nickName;
		private String birthday;
		private int gender;

		@Override
		protected String doInBackground(Void... params) {

			return saveProfile(params);
		}

		protected String saveProfile(Void... params) {
			// When an avatar is pending, the bitmap is sent as PNG at quality 100 and the method
			// returns "ok" without sending field edits; if that attempt throws, it falls through
			// to the field update.
			if (avatarBitmap != null && avatarPending) {
				try {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					baos.close();

					String json = HttpUtils2.postBytes(
							SynchroApi.updateProfileImageUrl,
							baos.toByteArray());

					if (!TextUtils.isEmpty(json) && !"[]".equals(json)) {
						avatarPending = false;
					}

					return "ok";
				} catch (Exception e) {
				}
			}

			// An empty result marks failure in handleSaveResult, so every exception below resets
			// it to "".
			String resultString = "";
			try {
				JSONObject jsonObj = new JSONObject();

				// Only the open editor's group is compared; unchanged or placeholder values are
				// left out. For example, nickname "Amy" against stored "Amy" is omitted, and if
				// nothing differs the JSON is "{}", no request is made and the result is "ok".
				if (isEditingBasicInfo) {

					if (!description.equals(currentUser.description)
							&& !PLACEHOLDER_TEXT.equals(description)) {
						jsonObj.put("description", description);
					}

					if (!nickName.equals(currentUser.nickName)
							&& !PLACEHOLDER_TEXT.equals(nickName)) {
						jsonObj.put("nickname", nickName);
					}

				} else if (isEditingDetailInfo) {
					if (!birthday.equals(currentUser.birthday)
							&& !PLACEHOLDER_TEXT.equals(birthday)) {
						jsonObj.put("birthday", birthday);
					}

					if (currentUser.gender != gender) {
						jsonObj.put("gender", gender);
					}
				}

				String jsonStr = jsonObj.toString();
				if ("{}".equals(jsonStr)) {
					resultString = "ok";
				} else {

					AppLog.logVerbose("modify========================content"
							+ jsonStr);

					// Sends the changed fields as UTF-8 JSON; the raw response goes to
					// handleSaveResult.
					resultString = HttpUtils2.postBytesLogged(
							SynchroApi.updateProfileUrl,
							jsonStr.getBytes("UTF-8"));
					System.out.println("=====================" + resultString);
				}
			} catch (Exception e) {
				resultString = "";
			}

			return resultString;
		}

		/**
		 * Outcomes: "ok" only shows a success toast; a response that parses as a user replaces
		 * both user references, stores the raw response, refreshes the display and pops the
		 * editor; other non-empty text shows its JSON "message" or a generic failure; empty shows
		 * failure.
		 */
		protected void handleSaveResult(String resultString) {
			super.onPostExecute(resultString);
			if ("ok".equals(resultString)) {
				ToastHelper.show(ModifyMyInfomationActivity.this, "修改成功");
			} else if (!TextUtils.isEmpty(resultString)) {
				User updatedUser = User.parseUser(resultString);
				if (updatedUser != null) {
					SynchroApi.currentUser = updatedUser;
					currentUser = updatedUser;

					BackupStore.saveAccount(resultString);
					Toast.makeText(ModifyMyInfomationActivity.this, "修改成功",
							Toast.LENGTH_SHORT).show();
					displayFragment.refresh();

					// Popping the back stack after destruction is skipped.
					if (!isDestroyed) {
						getSupportFragmentManager().popBackStack();
					}
				} else {
					try {
						JSONObject jObj = new JSONObject(resultString);
						String message = jObj.optString("message");
						if (!TextUtils.isEmpty(message)) {
							Toast.makeText(ModifyMyInfomationActivity.this,
									message, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ModifyMyInfomationActivity.this,
									"修改失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(ModifyMyInfomationActivity.this, "修改失败",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			handleSaveResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Views are read here because this runs on the UI thread; the static references may
			// still point to an editor opened earlier.
			if (basicInfoFragment != null) {
				description = basicInfoFragment.descriptionInput.getText()
						.toString().trim();
				nickName = basicInfoFragment.nickNameInput.getText().toString()
						.trim();
			}

			if (detailInfoFragment != null) {
				birthday = detailInfoFragment.birthdayText.getText().toString();
				// Converts the shown label back to the gender number compared in saveProfile.
				gender = User.parserGenderToInteger(detailInfoFragment.sexText
						.getText().toString());
			}
			ToastHelper.show(ModifyMyInfomationActivity.this, "后台修改中...");
		}

	}

	@Override
	protected void onTopThreeBarClick(View v) {
		// 保存操作
		FragmentManager manager = getSupportFragmentManager();
		int count = manager.getBackStackEntryCount();

		AppLog.logVerbose("===========onTopThreeBarClick   count" + count);

		// With no editor open the save button just finishes. Otherwise popBackStack only queues
		// the pop, so the task's onPreExecute, run synchronously by execute on this thread, still
		// reads the editor's views.
		if (count == 0) {
			finish();
		} else {
			manager.popBackStack();
			new SaveProfileTask().execute();
		}

	}

	@Override
	public void setViewColor() {


	}

}
