package com.fenrora.bookclub.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.bookclub.core.bean.BookClubBean;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.view.PullRefreshListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BookClubPostsDetailActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void platesOncePublishTopicWithImageListOpenStarReportAndReply() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		Application app = RuntimeEnvironment.getApplication();

		// the forum from the main screen: each plate once, the built-in topic lists first
		BookFriendClubActivity home = Net.source("书友吧");
		ExpandableListView listView = (ExpandableListView) home.findViewById(R.id.listview);
		ExpandableListAdapter plates = listView.getExpandableListAdapter();
		Set<String> names = new HashSet<String>();
		for (int g = 0; g < plates.getGroupCount(); g++) {
			assertTrue(names.add(((BookClubBean) plates.getGroup(g)).name));
		}
		assertEquals(3, names.size());

		// a topic with one picture from the album, published in the plate 书友茶馆
		File picture = tmp.newFile("pic1.png");
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366aa);
		FileOutputStream out = new FileOutputStream(picture);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageCache.cacheDir = tmp.newFolder("upload").getPath() + "/";
		ImageCodec.selectedPaths.add(picture.getPath());
		plates.getChildView(1, 0, false, null, listView).performClick();
		BookClubAllPostsByPlateActivity plate = Net.next();
		plate.findViewById(R.id.title_bar_text_expand_three).performClick();
		final PublishTopicsActivity publish = Net.next();
		Net.until(() -> ImageCodec.decodeCount == 1);
		Net.lay(publish);
		assertTrue(publish.findViewById(R.id.noScrollgridview).getHeight() > 0);
		((EditText) publish.findViewById(R.id.et_title)).setText("abc");
		((EditText) publish.findViewById(R.id.et_content)).setText("the topic text");
		publish.findViewById(R.id.title_bar_text_expand_three).performClick();
		assertEquals("标题名称太短,至少6个汉字(12个英文字符)～", ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.et_title)).setText("Robolectric topic title");
		((EditText) publish.findViewById(R.id.et_content)).setText("the topic text");
		publish.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> publish.isFinishing());

		// 所有话题 lists it; a tap opens it
		plates.getChildView(0, 0, false, null, listView).performClick();
		final BookClubAllPostsActivity all = Net.next();
		Net.until(() -> all.posts.size() > 0);
		assertEquals("Robolectric topic title", all.posts.get(0).getTitle());
		int topicId = all.posts.get(0).getPostsid();
		ListView topics = (ListView) all.findViewById(R.id.pullrefresh_listview);
		Net.lay(all);
		assertTrue(topics.getChildAt(topics.getHeaderViewsCount()).findViewById(R.id.cardview).getHeight() > 0);
		topics.performItemClick(null, 1, 1);
		final BookClubPostsDetailActivity detail = Net.next();
		// the topic with its replies; star it and report it
		Net.until(() -> detail.posts.size() > 0);
		assertEquals(1, new JSONObject(HttpUtils2.getText(SynchroApi.forumTopicItemUrl + topicId)).getJSONArray("images").length());
		// its picture, tapped, fills the zoom screen
		Net.lay(detail);
		((ViewGroup) detail.findViewById(R.id.lt_ima_gcontainer)).getChildAt(0).performClick();
		BookClubPhotoZoomActivity zoom = Net.next();
		Net.lay(zoom);
		assertTrue(zoom.findViewById(R.id.image).getHeight() > 400);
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
		final PublishTopicsActivity reply = Net.next();
		((EditText) reply.findViewById(R.id.et_content)).setText("a reply");
		reply.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> reply.isFinishing());
		assertTrue(HttpUtils2.getText(SynchroApi.baseUrl + "v1/forum/replies/" + topicId + "?p=1").contains("a reply"));

		// the topic's page list, in its dialog on a 480x800 screen
		Net.result(detail, reply);
		Net.until(() -> detail.totalPages == 1);
		detail.findViewById(R.id.tv_page).performClick();
		View pageDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		pageDialog.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		pageDialog.layout(0, 0, pageDialog.getMeasuredWidth(), pageDialog.getMeasuredHeight());
		assertTrue(pageDialog.findViewById(R.id.list).getHeight() > 0);
	}

	@Test
	public void topicListsLoadTheNextPageAndRefreshFromTheFirst() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		for (int i = 0; i < 21; i++) {
			HttpUtils2.putBytes(SynchroApi.forumTopicsUrl, new JSONObject().put("title", "paged topic " + i)
					.put("content", "text").put("node_id", 2).toString().getBytes("UTF-8"));
		}
		BookFriendClubActivity home = Net.source("书友吧");
		ExpandableListView listView = (ExpandableListView) home.findViewById(R.id.listview);
		listView.getExpandableListAdapter().getChildView(1, 1, false, null, listView).performClick();
		final BookClubAllPostsByPlateActivity plate = Net.next();
		Net.until(() -> plate.posts.size() == 20);
		loadMore(plate);
		Net.until(() -> plate.posts.size() > 20);

		// a topic posted since, then a pull down on the list
		HttpUtils2.putBytes(SynchroApi.forumTopicsUrl, new JSONObject().put("title", "fresh topic")
				.put("content", "text").put("node_id", 2).toString().getBytes("UTF-8"));
		PullRefreshListView list = (PullRefreshListView) plate.findViewById(R.id.pullrefresh_listview);
		list.setSelection(0);
		Net.lay(plate);
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 100; y <= 600; y += 20) {
			list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 600, 0));
		Net.until(() -> !plate.posts.isEmpty() && "fresh topic".equals(plate.posts.get(0).getTitle()));

		listView.getExpandableListAdapter().getChildView(0, 0, false, null, listView).performClick();
		final BookClubAllPostsActivity all = Net.next();
		Net.until(() -> all.posts.size() == 20);
		loadMore(all);
		Net.until(() -> all.posts.size() > 20);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureThatCannotBeDecodedIsLeftOut() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		// a damaged photo over 256 KB
		File broken = tmp.newFile("broken.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		out.write(new byte[300 * 1024]);
		out.close();
		ImageCache.cacheDir = tmp.newFolder("upload").getPath() + "/";
		ImageCodec.selectedPaths.add(broken.getPath());
		BookFriendClubActivity home = Net.source("书友吧");
		ExpandableListView listView = (ExpandableListView) home.findViewById(R.id.listview);
		listView.getExpandableListAdapter().getChildView(1, 0, false, null, listView).performClick();
		((Activity) Net.next()).findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.next();
		Net.until(() -> ImageCodec.selectedPaths.isEmpty());
	}

	/** Scrolls to the last topic and taps the footer below it. */
	private static void loadMore(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.pullrefresh_listview);
		list.setSelection(list.getCount() - 2);
		Net.lay(screen);
		assertTrue(Net.clickText(list, screen.getString(R.string.pullrefresh_listview_footer_hint_normal)));
	}
}
