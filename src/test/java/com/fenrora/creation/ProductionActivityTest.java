package com.fenrora.creation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.synchro.SynchroApi;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProductionActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static JSONObject ownBook(String title) throws Exception {
		JSONArray books = new JSONObject(HttpUtils2.getText(SynchroApi.ownWriteBooksUrl + "?p=1")).getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			if (title.equals(books.getJSONObject(i).optString("title"))) {
				return books.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void createWorkAddChapterThenAnotherUserReadsStarsAndComments() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		LoginActivityTest.signUp();

		// a new work: title, tags, cover
		final ProductionActivity create = Robolectric.buildActivity(ProductionActivity.class,
				new Intent(app, ProductionActivity.class).putExtra("isNewProduction", true)).setup().get();
		((EditText) create.findViewById(R.id.edt_title)).setText("My first work");
		create.findViewById(R.id.ll_tag2).performClick();
		Intent tags = shadowOf(create).getNextStartedActivity();
		shadowOf(create).receiveResult(tags, 100, new Intent().putStringArrayListExtra("Tags",
				new ArrayList<String>(Arrays.asList("都市", "科幻"))));
		File picture = tmp.newFile("cover.png");
		Bitmap bmp = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff884422);
		FileOutputStream out = new FileOutputStream(picture);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		create.openCropper(Uri.fromFile(picture));
		Intent crop = shadowOf(create).getNextStartedActivity();
		final ChangeCoverActivity cropper = Robolectric.buildActivity(ChangeCoverActivity.class, crop).setup().get();
		cropper.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> cropper.isFinishing());
		shadowOf(create).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		create.findViewById(R.id.tv_btn).performClick();
		Net.until(() -> create.isFinishing());
		JSONObject created = ownBook("My first work");
		assertEquals(2, created.getJSONArray("tags").length());
		assertFalse(created.optString("cover").isEmpty());
		BookBean book = new Gson().fromJson(created.toString(), BookBean.class);

		// its state
		final ProductionActivity edit = Robolectric.buildActivity(ProductionActivity.class,
				new Intent(app, ProductionActivity.class).putExtra("isNewProduction", false).putExtra("Production", book)).setup().get();
		edit.findViewById(R.id.rl_tag3).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 102, new Intent().putExtra("CurrentState", true));
		edit.findViewById(R.id.rl_tag4).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 103, new Intent().putExtra("CurrentState", true));
		edit.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> ownBook("My first work").getBoolean("finished") && ownBook("My first work").getBoolean("public"));

		// a chapter, then an edit of it
		final AddChapterActivity add = Robolectric.buildActivity(AddChapterActivity.class,
				new Intent(app, AddChapterActivity.class).putExtra("BookId", book.getId())).setup().get();
		((EditText) add.findViewById(R.id.add_chapter_title)).setText("Chapter one");
		((EditText) add.findViewById(R.id.add_chapter_content)).setText("It was a quiet night.");
		add.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> add.isFinishing());
		JSONObject chapter = new JSONObject(HttpUtils2.getText(SynchroApi.writeBookUrl + book.getId() + "/chapters"))
				.getJSONArray("chapters").getJSONObject(0);
		final AddChapterActivity change = Robolectric.buildActivity(AddChapterActivity.class,
				new Intent(app, AddChapterActivity.class).putExtra("BookId", book.getId())
						.putExtra("ChapterId", chapter.getInt("id"))).setup().get();
		Net.until(() -> "Chapter one".equals(((EditText) change.findViewById(R.id.add_chapter_title)).getText().toString()));
		((EditText) change.findViewById(R.id.add_chapter_content)).setText("It was a loud night.");
		change.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> HttpUtils2.getText(SynchroApi.writeChaptersUrl + chapter.getInt("id")).contains("loud night"));

		// another user reads, stars and comments
		LoginActivityTest.signUp();
		final ParticularsActivity details = Robolectric.buildActivity(ParticularsActivity.class,
				new Intent(app, ParticularsActivity.class).putExtra("Production", book)).setup().get();
		Net.settle();
		details.findViewById(R.id.particulars_collect).performClick();
		Net.until(() -> HttpUtils2.getText(SynchroApi.starredBooksUrl + "?p=1").contains("My first work"));
		details.findViewById(R.id.particulars_try_read).performClick();
		assertEquals(OriReaderActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		final SendCommentActivity comment = Robolectric.buildActivity(SendCommentActivity.class,
				new Intent(app, SendCommentActivity.class).putExtra("BookId", book.getId())).setup().get();
		((EditText) comment.findViewById(R.id.et_content)).setText("Nice start!");
		comment.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> comment.isFinishing());
		assertTrue(HttpUtils2.getText(SynchroApi.writeBookUrl + book.getId() + "/comments?p=1").contains("Nice start!"));
	}
}
