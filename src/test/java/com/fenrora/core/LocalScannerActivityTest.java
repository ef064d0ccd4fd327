package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.core.util.FilterConfig;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.data.HistoryManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scanning a folder chosen in the folder selector finds the books and imports them to the shelf. */
@RunWith(RobolectricTestRunner.class)
public class LocalScannerActivityTest {

	@Before
	public void emptyIndexNoSession() {
		FileIndexCache.getInstance().setHolders(new ArrayList<FileIndexHolder>());
		SynchroApi.clearSynchroData();
	}

	static File write(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	/** A folder where the folder selector starts, so that it can be chosen there. */
	static File folder(String name) {
		File dir = new File(AppPaths.getStorageParent(), name);
		dir.mkdirs();
		return dir;
	}

	/** Chooses dir in the folder selector with the given minimum size and comes back, which starts the scan. */
	LocalScannerActivity scan(File dir, String minKb) {
		LocalScannerActivity activity = Robolectric.buildActivity(LocalScannerActivity.class).setup().get();
		activity.findViewById(R.id.custom_retrieval).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileSelector.class.getName(), intent.getComponent().getClassName());

		FileSelector selector = Robolectric.buildActivity(FileSelector.class, intent).setup().get();
		ListView list = (ListView) selector.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(dir.getAbsolutePath())) {
				row.findViewById(R.id.mark).performClick();
			}
		}
		// the bar with the confirm button shows its word readably
		int bar = ((android.graphics.drawable.ColorDrawable) selector.findViewById(R.id.title_bar_selected_label).getBackground()).getColor();
		float back = android.graphics.Color.luminance(bar), text = android.graphics.Color.luminance(((TextView) selector.findViewById(R.id.title_bar_hook)).getCurrentTextColor());
		assertTrue("confirm contrast", (Math.max(back, text) + 0.05) / (Math.min(back, text) + 0.05) >= 3);
		((TextView) selector.findViewById(R.id.assign_size)).setText(minKb);
		selector.findViewById(R.id.title_bar_hook).performClick();
		assertTrue(selector.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals(Arrays.asList(dir.getAbsolutePath()), Arrays.asList(FilterConfig.getInstance().getDirs()));

		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		return activity;
	}

	@Test
	public void findsTheBooksOfTheChosenFolderAndImportsThem() throws Exception {
		File dir = folder("books");
		File sub = new File(dir, "more");
		sub.mkdirs();
		write(dir, "alpha.txt", 20000);
		write(sub, "beta.umd", 20000);
		write(dir, "gamma.epub", 20000);
		write(dir, "small.txt", 100);
		write(dir, "delta.pdf", 20000);
		write(dir, ".hidden.txt", 20000);

		LocalScannerActivity activity = scan(dir, "16");
		FileIndexCache index = FileIndexCache.getInstance();
		assertTrue(Looping.until(() -> index.getHolders().size() == 3, 5000));
		List<String> found = new ArrayList<String>();
		for (FileIndexHolder h : index.getHolders()) {
			found.add(new File(h.getName()).getName());
			h.selected = true;
		}
		Collections.sort(found);
		assertEquals("[alpha.txt, beta.umd, gamma.epub]", found.toString());

		activity.findViewById(R.id.btn_download_bulk).performClick();
		assertTrue(Looping.until(() -> HistoryManager.getRecordByPath(activity,
				new File(dir, "gamma.epub").getAbsolutePath()) != null, 5000));
		assertNotNull(HistoryManager.getRecordByPath(activity, new File(dir, "alpha.txt").getAbsolutePath()));
		assertNotNull(HistoryManager.getRecordByPath(activity, new File(sub, "beta.umd").getAbsolutePath()));
		assertNull(HistoryManager.getRecordByPath(activity, new File(dir, "delta.pdf").getAbsolutePath()));

		// The row menu offers sharing; without a session it asks to log in first.
		ListView list = (ListView) activity.findViewById(R.id.listview);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		android.app.Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		((android.content.DialogInterface.OnClickListener) list.getOnItemLongClickListener()).onClick(menu, 2);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMenusWholeDiskScanFindsTheBooks() throws Exception {
		File dir = new File(AppPaths.getStorageRoot(), "whole");
		dir.mkdirs();
		write(dir, "omega.txt", 20000);
		LocalScannerActivity activity = Robolectric.buildActivity(LocalScannerActivity.class).setup().get();
		activity.findViewById(R.id.title_bar_expand_one).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_search).performClick();
		assertTrue(Looping.until(() -> FileIndexCache.getInstance().getHolders().stream()
				.anyMatch(h -> h.getName().endsWith("/whole/omega.txt")), 5000));
	}

	@Test
	public void anEmptyFolderSaysNoBooksWereFound() throws Exception {
		LocalScannerActivity activity = scan(folder("empty"), "0");
		String message = RuntimeEnvironment.getApplication().getString(R.string.no_books_by_scanned);
		assertTrue(Looping.until(() -> message.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.no_books_label).getVisibility());
	}
}
