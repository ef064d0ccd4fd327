package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.api.network.BookOpener;
import com.fenrora.util.TestArchives;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The archive explorer lists a .zip and a .rar, extracts the chosen entry and opens it. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveExplorerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app = RuntimeEnvironment.getApplication();

	/** Opens the archive as a file manager would and clicks the entry named entry. */
	void openAndExtract(File archive, String entry, String text) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BookOpener.openPath(host, archive.getAbsolutePath());
		Intent intent = shadowOf(app).getNextStartedActivity();
		ArchiveExplorer explorer = Robolectric.buildActivity(ArchiveExplorer.class, intent).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.listview);
		assertTrue(Looping.until(() -> list.getAdapter().getCount() > 1, 5000));

		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			android.widget.TextView title = (android.widget.TextView) row.findViewById(R.id.tv_title);
			if (title != null && entry.equals(title.getText().toString())) {
				position = i;
			}
		}
		assertTrue(entry + " listed", position >= 0);
		shadowOf(list).performItemClick(position);

		final Intent[] reader = new Intent[1];
		assertTrue(Looping.until(() -> (reader[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
		assertEquals(TextReaderActivity.class.getName(), reader[0].getComponent().getClassName());
		File out = new File(archive.getParent(), entry.replace('\\', '/'));
		assertEquals(text, new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	public void listsExtractsAndOpensZipAndRarEntries() throws Exception {
		openAndExtract(TestArchives.zip(tmp.newFile("books.zip"), new String[] {"one.txt", "two.txt"},
				new String[] {"first book", "second book"}), "two.txt", "second book");
		openAndExtract(TestArchives.rar(tmp.newFile("books.rar"), new String[] {"three.txt", "four.txt"},
				new String[] {"third book", "fourth book"}), "four.txt", "fourth book");
	}

	/** A RAR folder lists its own entries, not a sibling whose name begins with the folder's. */
	@Test
	public void aRarFolderListsOnlyItsOwnEntries() throws Exception {
		File rar = TestArchives.rar(tmp.newFile("shelf.rar"), new String[] {"ab.txt", "a\\", "a\\one.txt"},
				new String[] {"sibling", "", "first"});
		BookOpener.openPath(Robolectric.buildActivity(Activity.class).setup().get(), rar.getAbsolutePath());
		ArchiveExplorer explorer = Robolectric.buildActivity(ArchiveExplorer.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.listview);
		assertTrue(Looping.until(() -> list.getAdapter().getCount() == 2, 5000));
		shadowOf(list).performItemClick(titles(list).indexOf("a"));
		assertEquals(java.util.Arrays.asList("..", "a\\one.txt"), titles(list));
	}

	static java.util.List<String> titles(ListView list) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
		}
		return titles;
	}
}
