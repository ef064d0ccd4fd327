package com.tormedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenrora.StandIns;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;
import cn.tormedex.sdk.AkBookStore;
import cn.tormedex.sdk.AkListenerBookStore;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
	}

	@Test
	public void storeOpensABooksDetailAndReadOrAddHandsTheSavedBookToTheHost() throws Exception {
		StandIns.servers();
		final int[] op = {0};
		final AkBookInfo[] given = {null};
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AkBookStore.intentBookStore(host, "1002", new AkListenerBookStore() {
			@Override
			public void onSetBook(int o, AkBookInfo book) {
				op[0] = o;
				given[0] = book;
			}

			@Override
			public int getBookStatus(String bookid) {
				return 0;
			}
		});
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		for (int i = 0; i < 10 && detail.chapters.getCount() == 0; i++) {
			settle();
		}
		assertTrue(detail.titleView.getText().toString().startsWith("City of Rivers"));
		assertEquals(4, detail.chapters.getCount());
		View paid = detail.chapters.getView(3, null, null);
		assertEquals("Chapter 4", ((TextView) paid.findViewById(com.melroro.R.id.textView_name)).getText().toString());
		assertEquals(View.VISIBLE, paid.findViewById(com.melroro.R.id.textView_fee_tips).getVisibility());
		assertEquals(View.GONE, detail.chapters.getView(0, null, null).findViewById(com.melroro.R.id.textView_fee_tips).getVisibility());

		detail.readButton.performClick();
		for (int i = 0; i < 10 && op[0] == 0; i++) {
			settle();
		}
		assertEquals(2, op[0]);
		assertEquals("1002", given[0].bookId);
		assertEquals("City of Rivers", AkBookService.bookInfoGet(detail, "1002").bookName);
		assertEquals(4, AkBookService.chapterListGet(detail, "1002", 0).length);
		assertEquals(0, AkBookService.bookInfoGetAll(detail).size());

		detail.addButton.performClick();
		for (int i = 0; i < 10 && op[0] != 1; i++) {
			settle();
		}
		assertEquals(1, op[0]);
		assertEquals("1002", ((AkBookInfo) AkBookService.bookInfoGetAll(detail).get(0)).bookId);
	}
}
