package cn.tormedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.fenrora.StandIns;
import com.fenrora.stub.Billing;
import com.tormedex.service.PerpareDataService;
import com.tormedex.service.ServiceBinder;
import com.tormedex.util.DbUtils;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AkBookServiceTest {
	Activity activity;
	AkBookService service;

	/** What a listener call gave: [resultTag==1 info, or fail message]. */
	static class Result implements AkListenerCall {
		volatile Object info;
		volatile String fail;

		@Override
		public void onComplete(int requestTag, int resultTag, Object o) {
			if (resultTag == 1) {
				info = o;
			}
		}

		@Override
		public void onFail(int requestTag, String errorMsg) {
			fail = errorMsg;
		}

		Result await() throws InterruptedException {
			for (int i = 0; i < 100 && info == null && fail == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
			return this;
		}
	}

	@Before
	public void bind() throws Exception {
		StandIns.servers();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<PerpareDataService> controller = Robolectric.buildService(PerpareDataService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PerpareDataService.class),
				new ServiceBinder(controller.get()));
		service = new AkBookService(activity);
		service.bind(new Result());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void freeChapterReadsAndNextFollows() throws Exception {
		Result first = new Result();
		service.bookBodyGet("1001", "", 1, first);
		first.await();
		AkBookInfo book = (AkBookInfo) first.info;
		assertNotNull(first.fail, book);
		assertEquals("1001001", book.cId);
		assertTrue(book.cContent.contains("Chapter 1"));

		Result next = new Result();
		service.bookBodyGet("1001", book.cId, 2, next);
		next.await();
		assertEquals("1001002", ((AkBookInfo) next.info).cId);
		assertEquals("1001002", AkBookService.bookInfoGet(activity, "1001").cId);
		assertEquals(2, AkBookService.chapterListGet(activity, "1001", 0)[0].payStatus);
	}

	@Test
	public void paidChapterStaysLockedWhileBillingAnswersUnpaidAndOpensOncePaid() throws Exception {
		Result paid = new Result();
		service.bookBodyGet("1002", "1002004", 1, paid);
		paid.await();
		assertEquals(null, paid.info);
		assertNotNull(paid.fail);
		assertEquals(0, AkBookService.chapterListGet(activity, "1002", 0)[3].payStatus);

		Billing.paid = true;
		try {
			Result bought = new Result();
			service.bookBodyGet("1002", "1002004", 1, bought);
			bought.await();
			assertTrue(((AkBookInfo) bought.info).cContent.contains("Chapter 4"));
		} finally {
			Billing.paid = false;
		}
	}

	@Test
	public void aShelfBookWithNewChaptersIsMarkedAndItsChapterListRefreshed() throws Exception {
		Result first = new Result();
		service.bookBodyGet("1003", "", 1, first);
		first.await();
		activity.getContentResolver().delete(DbUtils.catelogUri, "bookid=? and catelogid=?", new String[] {"1003", "1003006"});
		assertEquals(5, AkBookService.chapterListGet(activity, "1003", 1).length);

		ArrayList<AkBookInfo> shelf = new ArrayList<>();
		shelf.add(AkBookService.bookInfoGet(activity, "1003"));
		JSONObject update = new JSONArray(AkBookService.bookNewGetAll(activity, shelf)).getJSONObject(0);
		assertEquals(2, update.getInt("isUpdate"));
		assertEquals(6, AkBookService.chapterListGet(activity, "1003", 1).length);
	}

	@Test
	public void aShelfBookWithoutChaptersLeavesTheNextBooksUpdateIntact() throws Exception {
		for (String id : new String[] {"1001", "1003"}) {
			Result read = new Result();
			service.bookBodyGet(id, "", 1, read);
			read.await();
		}
		activity.getContentResolver().delete(DbUtils.catelogUri, "bookid=?", new String[] {"1001"});

		ArrayList<AkBookInfo> shelf = new ArrayList<>();
		shelf.add(AkBookService.bookInfoGet(activity, "1001"));
		shelf.add(AkBookService.bookInfoGet(activity, "1003"));
		JSONArray updates = new JSONArray(AkBookService.bookNewGetAll(activity, shelf));
		assertEquals(1, updates.length());
		assertEquals("1003", updates.getJSONObject(0).getString("bookId"));
	}

	@Test
	public void unknownBookFails() throws Exception {
		Result none = new Result();
		service.bookBodyGet("9999", "", 1, none);
		none.await();
		assertNotNull(none.fail);
	}
}
