package com.fenrora.bookclub.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.synchro.SynchroApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BookClubPostsDetailActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void publishTopicWithImageListOpenStarReportAndReply() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		Application app = RuntimeEnvironment.getApplication();
		JSONObject node = new JSONArray(HttpUtils2.getText(SynchroApi.forumNodesAllUrl)).getJSONObject(0);

		// plate list: the forum home shows the built-in plates
		BookFriendClubActivity home = Robolectric.buildActivity(BookFriendClubActivity.class,
				new Intent(app, BookFriendClubActivity.class)).setup().get();
		assertTrue(((android.widget.ExpandableListView) home.findViewById(R.id.listview)).getExpandableListAdapter().getGroupCount() > 0);

		// a topic with one picture from the album
		File picture = tmp.newFile("pic1.png");
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366aa);
		FileOutputStream out = new FileOutputStream(picture);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageCache.cacheDir = tmp.newFolder("upload").getPath() + "/";
		ImageCodec.selectedPaths.add(picture.getPath());
		BookClubPlateIntent plate = new BookClubPlateIntent();
		plate.setPostsPlateId(node.getInt("id") + "");
		plate.setPostsPlateName(node.getString("name"));
		final PublishTopicsActivity publish = Robolectric.buildActivity(PublishTopicsActivity.class,
				new Intent(app, PublishTopicsActivity.class).putExtra("holder", plate)).setup().get();
		Net.until(() -> ImageCodec.decodeCount == 1);
		((EditText) publish.findViewById(R.id.et_title)).setText("abc");
		((EditText) publish.findViewById(R.id.et_content)).setText("the topic text");
		publish.findViewById(R.id.title_bar_text_expand_three).performClick();
		assertEquals("标题名称太短,至少6个汉字(12个英文字符)～", ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.et_title)).setText("Robolectric topic title");
		((EditText) publish.findViewById(R.id.et_content)).setText("the topic text");
		publish.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> publish.isFinishing());

		// the list of all topics holds it
		final BookClubAllPostsActivity all = Robolectric.buildActivity(BookClubAllPostsActivity.class,
				new Intent(app, BookClubAllPostsActivity.class).putExtra("all_posts_by_id", 1)).setup().get();
		Net.until(() -> all.posts.size() > 0);
		assertEquals("Robolectric topic title", all.posts.get(0).getTitle());
		int topicId = all.posts.get(0).getPostsid();

		// the topic with its replies; star it and report it
		final BookClubPostsDetailActivity detail = Robolectric.buildActivity(BookClubPostsDetailActivity.class,
				new Intent(app, BookClubPostsDetailActivity.class).putExtra("noteId", topicId)).setup().get();
		Net.until(() -> detail.posts.size() > 0);
		assertEquals(1, new JSONObject(HttpUtils2.getText(SynchroApi.forumTopicItemUrl + topicId)).getJSONArray("images").length());
		detail.findViewById(R.id.iv_collect).performClick();
		Net.until(() -> HttpUtils2.getText(SynchroApi.baseUrl + "v1/forum/starred?p=1").contains("Robolectric topic title"));
		detail.findViewById(R.id.title_bar_expand_one).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(Net.clickText(shadowOf(app).getLatestPopupWindow().getContentView(), "举报"));
		final int toasts = ShadowToast.shownToastCount();
		Net.chooseInDialog("广告");
		Net.until(() -> ShadowToast.shownToastCount() > toasts);

		// a reply from the detail screen
		detail.findViewById(R.id.btn_publish).performClick();
		Intent replyIntent = shadowOf(detail).getNextStartedActivity();
		final PublishTopicsActivity reply = Robolectric.buildActivity(PublishTopicsActivity.class, replyIntent).setup().get();
		((EditText) reply.findViewById(R.id.et_content)).setText("a reply");
		reply.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> reply.isFinishing());
		assertTrue(HttpUtils2.getText(SynchroApi.baseUrl + "v1/forum/replies/" + topicId + "?p=1").contains("a reply"));
	}
}
