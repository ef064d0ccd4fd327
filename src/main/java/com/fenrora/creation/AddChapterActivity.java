/*
 * Lets the user write a chapter that is new, a local draft, or an edit of a chapter already on the
 * server. A non-zero ChapterId extra selects server editing: the chapter is fetched and shown, and
 * the publish button sends only the changed fields. Otherwise, the optional _id extra names a row
 * in the local Chapter table. In that case the save button inserts or updates the row, and
 * publishing PUTs the full text to the book's chapters URL and then deletes the draft row.
 * Successful saves and submits end the screen with result code 101.
 */
package com.fenrora.creation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.database.CreationDbHelper;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public class AddChapterActivity extends AbsActivity {
	
	private EditText titleInput;
	private EditText contentInput;
	private int bookId;
	private int chapterId;
	/**
	 * Texts as first shown, used to detect which fields the user changed; they stay null for a
	 * brand-new chapter.
	 */
	private String originalTitle, originalContent;
	/**
	 * Row id of a local draft in the Chapter table; it is 0 for a new chapter or a server chapter.
	 */
	private int chapterDbId;
	private RelativeLayout loadingLayout;
	private AnimationDrawable loadingAnimation;
	
	private void loadChapter() {
		// Fills the inputs from the server JSON and hides the spinner on either outcome; it
		// depends on showLoading having run first, because hideLoading uses the animation that
		// showLoading stored.
		HttpHelper.getJson(AddChapterActivity.this,
				SynchroApi.writeChaptersUrl + chapterId,
				new HttpHelper.SuccessCallback() {

					@Override
					public void onSuccess(String result) {
						ChapterBean chapter = new Gson().fromJson(result, new TypeToken<ChapterBean>() {
								}.getType());
						originalTitle = chapter.getTitle();
						originalContent = chapter.getContent();
						titleInput.setText(originalTitle);
						contentInput.setText(originalContent);
						hideLoading();
					}

				}, new HttpHelper.FailureCallback() {

					@Override
					public void onFailure(int code) {
						hideLoading();
					}
				});
	}

	private void publishChapter() {

		String url = SynchroApi.writeBookUrl + bookId + "/chapters";

		JsonObject properties = new JsonObject();
		properties.addProperty("title", titleInput.getText().toString());
		properties.addProperty("content", contentInput.getText().toString());
		String request = properties.toString();

		HttpHelper.putJson(AddChapterActivity.this, url, request,
				new HttpHelper.SuccessCallback() {
					@Override
					public void onSuccess(String result) {
						// Publishing a draft removes its local row once the server has it; a new
						// unsaved chapter has no row to delete.
						if (chapterDbId != 0) {
							CreationDbHelper dbHelper = new CreationDbHelper(
									AddChapterActivity.this);
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.delete("Chapter", "_id=?",
									new String[] { "" + chapterDbId });
							db.close();
						}
						ToastHelper.show(AddChapterActivity.this, "章节发布成功！");
						setResult(101);
						finish();
					}

				}, new HttpHelper.FailureCallback() {
					@Override
					public void onFailure(int code) {
					}
				});
	}
	
	private void updateChapter() {
		final String url = SynchroApi.writeChaptersUrl + chapterId;
		boolean hasChange = false;
		JsonObject properties = new JsonObject();
		final String title = titleInput.getText().toString();
		final String content = contentInput.getText().toString();
		// Only changed fields go into the PATCH body. For example, a new title with unchanged
		// content sends just {"title":...}, and an edit with no changes is refused before any
		// request.
		if (!title.equals(originalTitle)) {
			properties.addProperty("title", title);
			hasChange = true;
		}
		if (!content.equals(originalContent)) {
			properties.addProperty("content", content);
			hasChange = true;
		}
		if (!hasChange) {
			ToastHelper.show(AddChapterActivity.this, "章节未修改不能提交");
			return;
		}
		final String body = properties.toString();
		
		// patchStatusCode returns the status directly, so it runs on a plain thread, and the
		// outcome is posted back to the UI thread; only status 204 counts as success.
		new Thread(new Runnable() {
			public void run() {
				boolean success = HttpHelper.patchStatusCode(url, body) == 204;
				if (success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastHelper.show(AddChapterActivity.this, "章节修改成功！");
							setResult(101);
							finish();
						}
					});
					
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastHelper.show(AddChapterActivity.this, "章节修改失败");
						}
					});
				}
			};
		}).start();
	}
	
	private void showLoading(){
		loadingLayout = (RelativeLayout) findViewById(R.id.pullrefresh_loading);
		loadingLayout.setVisibility(View.VISIBLE);
		ImageView loadingDrawable = (ImageView) findViewById(R.id.loading_drawable);
		ThemeManager.applyBackground(loadingLayout);
		loadingAnimation = (AnimationDrawable) loadingDrawable.getDrawable();
		loadingAnimation.start();
	}
	
	private void hideLoading(){
		loadingAnimation.stop();
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	protected void loadView() {
		this.setContentView(R.layout.creation_addchapter_activity);
		setTitle("新建章节");
		this.setViewColor();
		// The save button appears only outside server-editing mode, so a server chapter is never
		// written to the local table.
		if(chapterId == 0) {
			setTwoTopBarTitle("保存");
		}
		setThreeTopBarTitle("发布");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookId = getIntent().getIntExtra("BookId", 0);
		chapterId = getIntent().getIntExtra("ChapterId", 0);
		// loadView must run before the text is set, because setViewColor, called from it, looks up
		// the two inputs.
		loadView();
		if (chapterId != 0) {
			showLoading();
			// 请求接口获取章节
			loadChapter();
		}else {
			// The Title and Content extras seed both the inputs and the originals, so saving
			// compares against the draft as it was opened.
			chapterDbId = getIntent().getIntExtra("_id", 0);
			if(chapterDbId != 0){
				originalTitle = getIntent().getStringExtra("Title");
				originalContent = getIntent().getStringExtra("Content"); 
				titleInput.setText(originalTitle);
				contentInput.setText(originalContent);
			}
		}
	}

	@Override
	protected void onTopThreeBarClick(View v) {
		super.onTopThreeBarClick(v);
		// Without a server chapter, both fields are required to publish; with one, the network is
		// checked first and updateChapter works out what changed.
		if (chapterId == 0) {
			if (!TextUtils.isEmpty(titleInput.getText())
					&& !TextUtils.isEmpty(contentInput.getText())) {
				publishChapter();
			} else {
				ToastHelper.show(AddChapterActivity.this, "填写完整才能发布哦");
			}
		} else {
			if (NetworkUtil.isNetworkAvailable(this)) {
				updateChapter();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastHelper.show(AddChapterActivity.this, "您的网络好像有问题哦");
					}
				});
			}
		}
	}
	@Override
	protected void onTopTwoBarClick(View v) {
		super.onTopTwoBarClick(v);
		CreationDbHelper dbHelper = new CreationDbHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		String modifiedTitle = titleInput.getText().toString();
		String modifiedContent = contentInput.getText().toString();

		if (chapterDbId != 0) {
			// For a draft, only changed columns go into the update; a null original counts as
			// changed because equals(null) is false.
			if (!modifiedTitle.equals(originalTitle)) {
				values.put("title", modifiedTitle);
			}
			if (!modifiedContent.equals(originalContent)) {
				values.put("content", modifiedContent);
			}
			if (values.size() <= 0) {
				ToastHelper.show(this, "章节未进行修改");
				db.close();
				return;
			}
			db.update("Chapter", values, "_id=?",new String[] { "" + chapterDbId });
		} else {
			// A new draft needs a title but may have empty content; each early return closes the
			// database it opened.
			if (TextUtils.isEmpty(titleInput.getText())) {
				ToastHelper.show(this, "填写标题才可以保存哦");
				db.close();
				return;
			}
			values.put("book_id", bookId);
			values.put("title", modifiedTitle);
			values.put("content", modifiedContent);
			db.insert("Chapter", null, values);
		}
		db.close();
		ToastHelper.show(this, "章节已保存");
		setResult(101);
		finish();
		
	}
	
	@Override
	public void setViewColor() {
		// Besides colouring, this binds the two inputs, so the rest of the activity depends on
		// loadView calling it.
		titleInput = (EditText) findViewById(R.id.add_chapter_title);
		contentInput = (EditText) findViewById(R.id.add_chapter_content);
		View dividerLine = findViewById(R.id.creation_addchapter_line1);
		ThemeManager.applyTextColor(titleInput);
		ThemeManager.applyTextColor(contentInput);
		ThemeManager.applyBackground(titleInput);
		ThemeManager.applyBackground(contentInput);
		ThemeManager.applyDividerColor(dividerLine);
	}

}
