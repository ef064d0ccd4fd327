package com.fenrora.creation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.synchro.SynchroApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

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

	static AddChapterActivity addChapter(ManageProductionActivity manage, String title) throws Exception {
		assertTrue(Net.clickText(manage.getWindow().getDecorView(), "添加章节"));
		final AddChapterActivity add = Net.next();
		((EditText) add.findViewById(R.id.add_chapter_title)).setText(title);
		((EditText) add.findViewById(R.id.add_chapter_content)).setText("It was a quiet night.");
		Net.lay(add);
		assertTrue(add.findViewById(R.id.add_chapter_content).getHeight() > 400 && !add.findViewById(R.id.loading_drawable).isShown());
		add.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> add.isFinishing());
		Net.result(manage, add);
		return add;
	}

	/** 原创 -> 我的作品 -> 添加新作品 with only a title, then the work's chapter list. */
	static ManageProductionActivity newWork(String title) throws Exception {
		CreationMainActivity main = Net.source("原创");
		main.findViewById(R.id.title_bar_text_expand_three).performClick();
		final MyProductionActivity mine = Net.next();
		mine.findViewById(R.id.title_bar_text_expand_three).performClick();
		final ProductionActivity create = Net.next();
		((EditText) create.findViewById(R.id.edt_title)).setText(title);
		create.findViewById(R.id.tv_btn).performClick();
		Net.until(() -> create.isFinishing());
		Net.result(mine, create);
		ListView works = (ListView) mine.findViewById(R.id.pullrefresh_listview);
		Net.until(() -> works.getAdapter().getCount() > works.getHeaderViewsCount() + works.getFooterViewsCount());
		works.performItemClick(null, works.getHeaderViewsCount(), 0);
		return Net.next();
	}

	/** A finger's tap at the middle of a view on the screen. */
	public static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createWorkAddChaptersThenAnotherUserFindsReadsStarsAndComments() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		LoginActivityTest.signUp();

		// 原创 -> 我的作品 -> 添加新作品: title, tags, cover; no state rows yet
		CreationMainActivity main = Net.source("原创");
		main.findViewById(R.id.title_bar_text_expand_three).performClick();
		final MyProductionActivity mine = Net.next();
		mine.findViewById(R.id.title_bar_text_expand_three).performClick();
		final ProductionActivity create = Net.next();
		assertFalse(create.findViewById(R.id.rl_tag3).isShown());
		((EditText) create.findViewById(R.id.edt_title)).setText("My first work");
		create.findViewById(R.id.ll_tag2).performClick();
		final ChoiceTagsNewActivity tags = Net.next();
		final GridView tagGrid = (GridView) tags.findViewById(R.id.gv_tags);
		Net.until(() -> tagGrid.getCount() > 0);
		Net.lay(tags);
		assertTrue(tagGrid.getHeight() > 0);
		Net.clickText(tagGrid, "都市");
		Net.clickText(tagGrid, "科幻");
		tags.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.result(create, tags);
		File picture = tmp.newFile("cover.png");
		Bitmap bmp = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff884422);
		FileOutputStream out = new FileOutputStream(picture);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		create.openCropper(Uri.fromFile(picture));
		final ChangeCoverActivity cropper = Net.next();
		cropper.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> cropper.isFinishing());
		Net.result(create, cropper);
		create.findViewById(R.id.tv_btn).performClick();
		Net.until(() -> create.isFinishing());
		JSONObject created = ownBook("My first work");
		assertEquals(2, created.getJSONArray("tags").length());
		assertFalse(created.optString("cover").isEmpty());

		// the work in 我的作品 opens its chapter list; two chapters, each opens itself
		Net.result(mine, create);
		ListView works = (ListView) mine.findViewById(R.id.pullrefresh_listview);
		Net.until(() -> works.getAdapter().getCount() > works.getHeaderViewsCount() + works.getFooterViewsCount());
		works.performItemClick(null, works.getHeaderViewsCount(), 0);
		final ManageProductionActivity manage = Net.next();
		addChapter(manage, "Chapter one");
		addChapter(manage, "Chapter two");
		ListView chapters = (ListView) manage.findViewById(R.id.pullrefresh_listview);
		Net.until(() -> chapters.getAdapter().getCount() == chapters.getHeaderViewsCount() + 2 + chapters.getFooterViewsCount());
		String[] newestFirst = {"Chapter two", "Chapter one"};
		for (int i = 0; i < 2; i++) {
			chapters.performItemClick(null, chapters.getHeaderViewsCount() + i, 0);
			final AddChapterActivity chapter = Net.next();
			final String title = newestFirst[i];
			Net.until(() -> title.equals(((EditText) chapter.findViewById(R.id.add_chapter_title)).getText().toString()));
		}

		// its state: finished and public
		manage.findViewById(R.id.title_bar_text_expand_three).performClick();
		final ProductionActivity edit = Net.next();
		for (int row : new int[] {R.id.rl_tag3, R.id.rl_tag4}) {
			edit.findViewById(row).performClick();
			SelectStateActivity state = Net.next();
			Net.lay(state);
			tap(state.findViewById(R.id.select_item_rl2));
			state.findViewById(R.id.title_bar_text_expand_three).performClick();
			Net.result(edit, state);
		}
		edit.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> ownBook("My first work").getBoolean("finished") && ownBook("My first work").getBoolean("public"));

		// another user finds it under 推荐 and 最新, shown on the screen, reads, stars and comments
		LoginActivityTest.signUp();
		final CreationMainActivity other = Net.source("原创");
		ViewPager pages = (ViewPager) other.findViewById(R.id.creation_content);
		int[] labels = {R.id.title_bar_label_one, R.id.title_bar_label_two, R.id.title_bar_label_three};
		View row = null;
		// both lists asked for at once: each page's loading veil goes when its own list comes
		other.findViewById(labels[2]).performClick();
		other.findViewById(labels[1]).performClick();
		for (int tab = 2; tab > 0; tab--) {
			other.findViewById(labels[tab]).performClick();
			final ListView list = (ListView) pages.getChildAt(tab).findViewById(R.id.pullrefresh_listview);
			Net.until(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
			assertEquals(View.GONE, pages.getChildAt(tab).findViewById(R.id.pullrefresh_loading).getVisibility());
			assertEquals("My first work", ((BookBean) list.getItemAtPosition(list.getHeaderViewsCount())).getTitle());
			Net.settle();
			Net.lay(other);
			row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
			assertNotNull(row);
			assertTrue(row.getHeight() > 0 && row.getGlobalVisibleRect(new Rect()));
		}
		tap(row);
		final ParticularsActivity details = Net.next();
		Net.settle();
		details.findViewById(R.id.particulars_collect).performClick();
		Net.until(() -> HttpUtils2.getText(SynchroApi.starredBooksUrl + "?p=1").contains("My first work"));
		details.findViewById(R.id.particulars_try_read).performClick();
		assertEquals(OriReaderActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		details.findViewById(R.id.title_bar_text_expand_three).performClick();
		ParticularsCommentActivity comments = Net.next();
		comments.findViewById(R.id.title_bar_text_expand_three).performClick();
		final SendCommentActivity comment = Net.next();
		Net.lay(comment);
		assertTrue(comment.findViewById(R.id.et_content).getWidth() > 400);
		((EditText) comment.findViewById(R.id.et_content)).setText("Nice start!");
		comment.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> comment.isFinishing());
		assertTrue(HttpUtils2.getText(SynchroApi.writeBookUrl + created.getInt("id") + "/comments?p=1").contains("Nice start!"));
		// the comment shows in its row, which holds no loading image of the screen's own
		Net.result(comments, comment);
		final ListView shown = (ListView) comments.findViewById(R.id.pullrefresh_listview);
		Net.until(() -> shown.getAdapter().getCount() > shown.getHeaderViewsCount() + shown.getFooterViewsCount());
		Net.lay(comments);
		assertFalse(comments.findViewById(R.id.loading_drawable).isShown());
	}

	@Test
	public void twoChaptersDeletedOneRightAfterTheOtherBothLeaveTheList() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		ManageProductionActivity manage = newWork("Two chapters");
		addChapter(manage, "Chapter one");
		addChapter(manage, "Chapter two");
		final ListView chapters = (ListView) manage.findViewById(R.id.pullrefresh_listview);
		final int first = chapters.getHeaderViewsCount();
		Net.until(() -> chapters.getAdapter().getCount() == first + 2 + chapters.getFooterViewsCount());
		String onServer = SynchroApi.writeBookUrl + ownBook("Two chapters").getInt("id") + "/chapters";

		// "Chapter two" (first row) is deleted; its answer is back before "Chapter one" is deleted
		chapters.getOnItemLongClickListener().onItemLongClick(chapters, null, first, first);
		Net.chooseInDialog("删除");
		for (int i = 0; i < 100 && HttpUtils2.getText(onServer).contains("Chapter two"); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		chapters.getOnItemLongClickListener().onItemLongClick(chapters, null, first + 1, first + 1);
		Net.chooseInDialog("删除");
		Net.until(() -> chapters.getAdapter().getCount() == first + chapters.getFooterViewsCount());
	}

	@Test
	public void anEditThatCouldNotBeSavedIsSentOnTheNextTap() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		ManageProductionActivity manage = newWork("Old title");
		manage.findViewById(R.id.title_bar_text_expand_three).performClick();
		final ProductionActivity edit = Net.next();
		((EditText) edit.findViewById(R.id.edt_title)).setText("New title");
		// the first tap finds the network down
		String server = SynchroApi.writeBookUrl;
		SynchroApi.writeBookUrl = "http://127.0.0.1:1/";
		try {
			edit.findViewById(R.id.title_bar_text_expand_three).performClick();
			Net.until(() -> ShadowToast.getLatestToast() != null && "作品信息修改失败".equals(
					((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textview1)).getText().toString()));
		} finally {
			SynchroApi.writeBookUrl = server;
		}
		assertFalse(edit.isFinishing());
		edit.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> edit.isFinishing());
		assertNotNull(ownBook("New title"));
	}
}
