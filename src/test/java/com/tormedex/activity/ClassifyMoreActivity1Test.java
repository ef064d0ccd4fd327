package com.tormedex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenrora.StandIns;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassifyMoreActivity1Test {

	@Test
	public void listsTheTypesOfAGroupAndATypeOpensItsBooks() throws Exception {
		StandIns.servers();
		Intent intent = new Intent().putExtra("bookSuperId", "1").putExtra("title", "Fiction");
		ClassifyMoreActivity1 more = Robolectric.buildActivity(ClassifyMoreActivity1.class, intent).setup().get();
		for (int i = 0; i < 100 && more.adapter.getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
		assertEquals(3, more.adapter.getCount());
		View urban = more.adapter.getView(1, null, more.listView);
		assertEquals("Urban", ((TextView) urban.findViewById(com.melroro.R.id.textview1_for_ll1)).getText().toString());

		urban.findViewById(com.melroro.R.id.layout_for_ll1).performClick();
		Intent books = shadowOf(more).getNextStartedActivity();
		assertEquals(BookstoreCategoryDirecActivity.class.getName(), books.getComponent().getClassName());
		assertEquals("12", books.getStringExtra("bookTypeId"));
	}
}
