package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.FileIndexHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The name search finds an indexed book by part of its name, in any case, and opens it. */
@RunWith(RobolectricTestRunner.class)
public class Search2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsAnIndexedBookByPartOfItsName() throws Exception {
		File book = tmp.newFile("The Great Novel.txt");
		Files.write(book.toPath(), "text".getBytes());
		FileIndexCache index = FileIndexCache.getInstance();
		index.setHolders(new ArrayList<FileIndexHolder>());
		index.addFile(book, false);
		index.addFile(tmp.newFile("other.epub"), false);

		Search2 search = Robolectric.buildActivity(Search2.class).setup().get();
		((EditText) search.findViewById(R.id.et_account)).setText("gREAT");
		search.findViewById(R.id.tv_search).performClick();

		ListView list = (ListView) search.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title);
		assertEquals("The Great Novel.txt", title.getText().toString());

		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TextReaderActivity.class.getName(), next.getComponent().getClassName());

		((EditText) search.findViewById(R.id.et_account)).setText("missing");
		search.findViewById(R.id.tv_search).performClick();
		assertEquals("没有找到相关书籍", ((TextView) search.findViewById(R.id.tv_account_count)).getText().toString());
	}

	@Test
	public void aSearchWithNoMatchesLeavesNoRowsOfTheSearchBefore() throws Exception {
		FileIndexCache index = FileIndexCache.getInstance();
		index.setHolders(new ArrayList<FileIndexHolder>());
		index.addFile(tmp.newFile("Moby Dick.txt"), false);

		Search2 search = Robolectric.buildActivity(Search2.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.listview);
		((EditText) search.findViewById(R.id.et_account)).setText("moby");
		search.findViewById(R.id.tv_search).performClick();
		assertEquals(1, list.getAdapter().getCount());
		((EditText) search.findViewById(R.id.et_account)).setText("missing");
		search.findViewById(R.id.tv_search).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}
}
