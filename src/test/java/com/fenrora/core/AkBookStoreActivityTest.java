package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.fenrora.StandIns;
import com.tormedex.fragment.BookstoreClassifyFragment;
import com.tormedex.fragment.BookstoreSearchFragment;
import com.tormedex.fragment.BookstoreTopFragment1;
import com.tormedex.fragment.H5BookStoreBaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookStore;

@RunWith(RobolectricTestRunner.class)
public class AkBookStoreActivityTest {

	@Test
	public void storeTabsShowTheFourPagesAndReadingABookOpensTheStoreBookReader() throws Exception {
		StandIns.servers();
		AkBookStoreActivity store = Robolectric.buildActivity(AkBookStoreActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) store.findViewById(com.fenrora.R.id.book_store_pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(store.getSupportFragmentManager().getFragments().get(0) instanceof H5BookStoreBaseFragment);

		store.findViewById(com.fenrora.R.id.rb_search).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof BookstoreTopFragment1);
		assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof BookstoreClassifyFragment);
		assertTrue(pager.getAdapter().instantiateItem(pager, 3) instanceof BookstoreSearchFragment);

		AkBookInfo book = new AkBookInfo();
		book.bookId = "1001";
		book.bookName = "Mountain Wind";
		AkBookStore.getListenerStore().onSetBook(2, book);
		Intent reader = shadowOf(store).getNextStartedActivity();
		assertEquals(AikanReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("1001", ((AkBookInfo) reader.getSerializableExtra("bookinfo")).bookId);
	}
}
