package com.tormedex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrora.StandIns;
import com.tormedex.activity.BookDetailActivity;
import com.tormedex.activity.BookstoreCategoryDirecActivity;
import com.tormedex.bean.BookInfoResBeanInfo;
import com.tormedex.bean.BookstoreSearchResultBeanInfo;
import com.tormedex.view.BookStoreCategoryItemNewView;
import com.tormedex.view.BookStoreRankTopMainItemView;
import com.tormedex.view.CustomizeGridView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.tormedex.sdk.AkBookStore;

@RunWith(RobolectricTestRunner.class)
public class BookstoreFragmentsTest {
	FragmentActivity activity;

	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
	}

	@Before
	public void start() throws Exception {
		StandIns.servers();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (the store loads in the background), at most a few seconds. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
	}

	/** The next screen the store opens; the detail request runs in the background first. */
	Intent nextStarted() throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 10 && next == null; i++) {
			settle();
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	<T extends Fragment> T show(Fragment fragment) throws Exception {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		@SuppressWarnings("unchecked")
		T t = (T) fragment;
		return t;
	}

	@Test
	public void searchFindsABookByAWordOfItsTitleAndItsDetailOpens() throws Exception {
		BookstoreSearchFragment search = show(AkBookStore.newFragmentSearch());
		waitFor(() -> search.hotAdapter.getCount() > 0);
		assertEquals(3, search.hotAdapter.getCount());

		search.keywordView.setText("voyage");
		search.searchButton.performClick();
		waitFor(() -> search.listView.getAdapter() == search.resultAdapter);
		assertEquals(1, search.listView.getAdapter().getCount());
		BookstoreSearchResultBeanInfo.SearchBookBean found = (BookstoreSearchResultBeanInfo.SearchBookBean) search.listView.getAdapter().getItem(0);
		assertEquals("Star Sea Voyage", found.getBookName());

		search.listView.performItemClick(null, 0, 0);
		Intent detail = nextStarted();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		BookInfoResBeanInfo.BookInfoResBean bean = (BookInfoResBeanInfo.BookInfoResBean) detail.getSerializableExtra("bookInfoBean");
		assertEquals("1003", bean.getBookDetailInfoResBean().getBookId());
		assertEquals(6, bean.getChapterList().size());
	}

	@Test
	public void searchWithAnEmptyWordGivesTheStoresMessage() throws Exception {
		BookstoreSearchFragment search = show(AkBookStore.newFragmentSearch());
		search.keywordView.setText("  ");
		search.searchButton.performClick();
		assertEquals(activity.getString(com.melroro.R.string.input_key_word), ShadowToast.getTextOfLatestToast());
		search.keywordView.setText("nothing-like-this");
		search.searchButton.performClick();
		waitFor(() -> search.listView.getAdapter() == search.resultAdapter);
		assertEquals(0, search.listView.getAdapter().getCount());
		assertEquals(activity.getString(com.melroro.R.string.no_search_book_about_young), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topShowsTheRankingsWithTheServersBooks() throws Exception {
		BookstoreTopFragment1 top = show(AkBookStore.newFragmentTop());
		waitFor(() -> top.adapter.getCount() > 0);
		assertEquals(1, top.adapter.getCount());
		BookStoreRankTopMainItemView item = (BookStoreRankTopMainItemView) top.adapter.getView(0, null, top.listView);
		TextView first = (TextView) item.findViewById(com.melroro.R.id.listview_booktop_item).getRootView()
				.findViewById(com.melroro.R.id.textview_rank_super_name);
		assertEquals("Rankings", first.getText().toString());
		View rank = ((android.widget.ListView) item.findViewById(com.melroro.R.id.listview_booktop_item)).getAdapter().getView(0, null, null);
		assertEquals("《Mountain Wind》", ((TextView) rank.findViewById(com.melroro.R.id.textview_recommend_bookname1)).getText().toString());
	}

	@Test
	public void classifyOpensTheBooksOfAType() throws Exception {
		BookstoreClassifyFragment classify = show(AkBookStore.newFragmentClassify());
		waitFor(() -> classify.adapter.getCount() > 0);
		assertEquals(1, classify.adapter.getCount());
		assertEquals("Mountain Wind", ((TextView) classify.footView.findViewById(com.melroro.R.id.textview_change_book_name1)).getText().toString());
		BookStoreCategoryItemNewView item = (BookStoreCategoryItemNewView) classify.adapter.getView(0, null, classify.listView);
		CustomizeGridView grid = (CustomizeGridView) item.findViewById(com.melroro.R.id.gv_classify);
		TextView wuxia = (TextView) ((LinearLayout) grid.getChildAt(0)).getChildAt(0);
		assertEquals("Wuxia", wuxia.getText().toString());
		wuxia.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookstoreCategoryDirecActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("11", intent.getStringExtra("bookTypeId"));

		BookstoreCategoryDirecActivity books = Robolectric.buildActivity(BookstoreCategoryDirecActivity.class, intent).setup().get();
		android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) books.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(com.melroro.R.id.textview_book_name)).getText().toString().contains("Mountain Wind"));
	}

	@Test
	public void featuredLoadsTheServersStorePage() throws Exception {
		H5BookStoreBaseFragment featured = show(AkBookStore.newFragmentFeatured());
		String url = shadowOf(featured.getWebView()).getLastLoadedUrl();
		assertEquals(System.getProperty("tormedex.server") + "h5/featured.html", url);

		// a book link of the page calls the "bookSotre" bridge with type "1": the book's detail opens
		Object bridge = shadowOf(featured.getWebView()).getJavascriptInterface("bookSotre");
		bridge.getClass().getMethod("bookStoreClick", String.class, String.class, String.class, String.class)
				.invoke(bridge, "1001", "1", "", "");
		Intent detail = nextStarted();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
	}

	@Test
	public void aPhoneLinkOfTheStorePageOpensTheDialerWithItsNumber() throws Exception {
		H5BookStoreBaseFragment featured = show(AkBookStore.newFragmentFeatured());
		WebView web = featured.getWebView();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
		assertEquals(Uri.parse("tel:10086"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void aLinkNoAppOpensLeavesTheStorePageAsItIs() throws Exception {
		H5BookStoreBaseFragment featured = show(AkBookStore.newFragmentFeatured());
		shadowOf(activity.getApplication()).checkActivities(true);
		WebView web = featured.getWebView();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
