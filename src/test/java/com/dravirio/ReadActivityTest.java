package com.dravirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dravirio.layout.PageController;
import com.fenrora.AnyviewApp;
import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.Book;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.booknote.SaveBookNoteActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The EPUB reader opened on a small book, driven through its keys, taps and panels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ReadActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File book;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		book = EpubFixture.write(tmp.getRoot(), "sea.epub", true);
	}

	private ActivityController<ReadActivity> open(File file) throws Exception {
		((AnyviewApp) app).setCurrentBook(new Book(FormatType.EPUB, file.getAbsolutePath(), file.getName(), true));
		ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class,
				new Intent(app, ReadActivity.class)).setup();
		draw(c.get());
		if (core(c.get()).state == 1) {
			waitSettled(c.get());
			if ((Boolean) field(c.get().readView, com.dravirio.view.ReadView.class, "hintVisible")) {
				tap(c.get().readView, 240, 400); // the first tap only closes the click-zone hint
			}
		}
		return c;
	}

	static PageController core(ReadActivity activity) {
		return (PageController) field(activity, ReadActivity.class, "readerCore");
	}

	static Object field(Object o, Class<?> type, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Lays the window out at 480x800 and draws it, as a frame would; returns the frame. */
	static Bitmap draw(ReadActivity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
		return frame;
	}

	static boolean settled(PageController core) {
		int prev = core.pagePrev.status, current = core.pageCurrent.status, next = core.pageNext.status;
		// 2 and 3 are the prompt pages before the start and after the end, 4 the nothing beyond them
		return core.state == 1 && (current == 0 || current == 3)
				&& (next == 0 || next == 3 || next == 4) && (prev == 0 || prev == 2 || prev == 4);
	}

	private static boolean fail(PageController core) {
		throw new AssertionError("pages not laid out: state " + core.state + ", page " + core.pageCurrent.webPageId + ":"
				+ core.pageCurrent.getStartFilePosition() + ", statuses " + core.pagePrev.status + "/"
				+ core.pageCurrent.status + "/" + core.pageNext.status);
	}

	static void waitSettled(ReadActivity activity) throws Exception {
		PageController core = core(activity);
		assertTrue("pages laid out", Looping.until(() -> {
			draw(activity);
			return settled(core);
		}, 15000) || fail(core));
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void key(ReadActivity activity, int code) {
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static int position(PageController core) {
		return core.pageCurrent.webPageId * 1000000 + core.pageCurrent.getStartFilePosition();
	}

	@SuppressWarnings("unchecked")
	private static RelativeLayout barItem(ReadActivity activity, int index) {
		return ((ArrayList<RelativeLayout>) field(activity.coverPanel, ReaderCoverPanel.class, "barItems")).get(index);
	}

	private static void showCover(ReadActivity activity) {
		tap(activity.readView, 240, 400);
		assertEquals(View.VISIBLE, activity.coverPanel.coverLayout.getVisibility());
	}

	@Test
	public void opensAtFirstPageAndTurnsInEachMode() throws Exception {
		for (int mode : new int[] {2, 0, 1, 4, 5}) {
			AppPreferences.setAnimateMode(app, mode);
			ActivityController<ReadActivity> c = open(book);
			ReadActivity activity = c.get();
			waitSettled(activity);
			PageController core = core(activity);
			assertEquals(0, core.pageCurrent.webPageId);
			assertEquals("the first page has the start of the book before it", 2, core.pagePrev.status);
			int first = position(core);

			key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
			draw(activity);
			waitSettled(activity);
			int second = position(core);
			assertTrue("mode " + mode + " turns forward", second > first);

			key(activity, KeyEvent.KEYCODE_DPAD_UP);
			draw(activity);
			waitSettled(activity);
			assertEquals("mode " + mode + " turns back", first, position(core));
			c.pause().stop().destroy();
		}
	}

	private static String text(com.dravirio.bean.PaperContentBean page) {
		StringBuilder b = new StringBuilder();
		for (com.dravirio.bean.ContentLineBean line : page.getAllContentLines()) {
			for (int i = 0; i < line.getContentSize(); i++) {
				String s = line.getSpecifiedBox(i).getContentItem().contentString;
				b.append(s == null ? "" : s);
			}
			b.append(' ');
		}
		return b.toString();
	}

	private static int count(String text, String word) {
		int n = 0;
		for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + 1)) {
			n++;
		}
		return n;
	}

	/** Paging through the whole book loses and repeats no text, crosses into chapter two and stops at the end. */
	@Test
	public void paginatesTheWholeBookWithoutGaps() throws Exception {
		AppPreferences.setAnimateMode(app, 0);
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		PageController core = core(activity);
		StringBuilder[] chapters = {new StringBuilder(), new StringBuilder()};
		int pages = 0;
		int lastEnd = -1;
		int lastChapter = 0;
		while (core.pageCurrent.status == 0) {
			int chapter = core.pageCurrent.webPageId;
			if (chapter == lastChapter) {
				assertTrue("page starts after the previous one", core.pageCurrent.getStartFilePosition() > lastEnd);
			}
			lastChapter = chapter;
			lastEnd = core.pageCurrent.getEndFilePosition();
			chapters[chapter].append(text(core.pageCurrent));
			pages++;
			key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
			waitSettled(activity);
			assertTrue("too many pages", pages < 200);
		}
		assertEquals("the end prompt follows chapter two", 1, lastChapter);
		assertTrue(pages > 4);
		for (int i = 1; i <= 24; i++) {
			assertEquals("chapter one, Line " + i, 4, count(chapters[0].toString(), "Line " + i + " goes"));
			assertEquals("chapter two, Line " + i, 4, count(chapters[1].toString(), "Line " + i + " goes"));
		}
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		waitSettled(activity);
		assertEquals("nothing after the end prompt", 3, core.pageCurrent.status);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		waitSettled(activity);
		assertEquals(lastEnd, core.pageCurrent.getEndFilePosition());
	}

	/** Two quick page-backs, the second before the first's previous page is laid out, land two pages back. */
	@Test
	public void twoQuickPageBacksShowThePageTwoBack() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		PageController core = core(activity);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		waitSettled(activity);
		int second = position(core);
		String text = text(core.pageCurrent);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		waitSettled(activity);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		waitSettled(activity);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		waitSettled(activity);
		assertEquals(second, position(core));
		assertEquals(text, text(core.pageCurrent));
	}

	private static Bitmap drawReadView(ReadActivity activity) {
		Bitmap frame = Bitmap.createBitmap(activity.readView.getWidth(), activity.readView.getHeight(), Bitmap.Config.ARGB_8888);
		activity.readView.draw(new Canvas(frame));
		return frame;
	}

	/** With no page animation, dragging a page that is still being laid out shows the same loading prompt as at rest. */
	@Test
	public void draggingAPendingPageWithoutAnimationShowsTheLoadingPrompt() throws Exception {
		AppPreferences.readConfigure(app, false); // the first read of the settings resets them all
		AppPreferences.setAnimateMode(app, 0);
		ReadActivity activity = open(book).get();
		assertTrue(field(activity.readView, com.dravirio.view.ReadView.class, "pageTurner") instanceof com.dravirio.view.NoAnimationView);
		waitSettled(activity);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		waitSettled(activity);
		PageController core = core(activity);
		core.stopLoading(); // as at onStop: the page turned to stays pending
		Thread.sleep(200);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(1, core.pageCurrent.status);
		touch(activity.readView, MotionEvent.ACTION_DOWN, 400, 400);
		touch(activity.readView, MotionEvent.ACTION_MOVE, 200, 400);
		Bitmap dragged = drawReadView(activity);
		touch(activity.readView, MotionEvent.ACTION_UP, 200, 400);
		assertTrue(drawReadView(activity).sameAs(dragged));
	}

	/** Chapter one sets the word "morning" in an em tag: it is drawn italic, not bold. */
	@Test
	public void emphasisIsDrawnItalic() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		com.dravirio.bean.ContentBoxBean word = null;
		for (com.dravirio.bean.ContentLineBean line : core(activity).pageCurrent.getAllContentLines()) {
			for (int i = 0; i < line.getContentSize() && word == null; i++) {
				if ("morning".equals(line.getSpecifiedBox(i).getContentItem().contentString)) {
					word = line.getSpecifiedBox(i);
				}
			}
		}
		android.graphics.Typeface face = word.getPaint().getTypeface();
		assertTrue("drawn italic", face != null && face.isItalic());
		assertFalse("not bold", word.getPaint().isFakeBoldText());
	}

	@Test
	public void catalogueJumpsToChapterTwo() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		showCover(activity);
		barItem(activity, 5).performClick();
		assertTrue(com.fenrora.adisk.Net.readable(activity, (android.widget.TextView) activity.findViewById(R.id.label_one)));
		ListView chapters = (ListView) field(activity.coverPanel, ReaderCoverPanel.class, "chapterListView");
		assertEquals(2, chapters.getAdapter().getCount());
		chapters.performItemClick(null, 1, 1);
		waitSettled(activity);
		assertEquals(1, core(activity).pageCurrent.webPageId);
		assertEquals(View.GONE, activity.coverPanel.catalogueLayout.getVisibility());
	}

	/** Paging back from the start of chapter two shows the end of chapter one, the words after its last paragraph too. */
	@Test
	public void pagingBackFromChapterTwoShowsTheEndOfChapterOne() throws Exception {
		ReadActivity activity = open(EpubFixture.write(tmp.getRoot(), "end.epub", "", "Its very end.", null)).get();
		waitSettled(activity);
		showCover(activity);
		barItem(activity, 5).performClick();
		((ListView) field(activity.coverPanel, ReaderCoverPanel.class, "chapterListView")).performItemClick(null, 1, 1);
		waitSettled(activity);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		waitSettled(activity);
		assertEquals(0, core(activity).pageCurrent.webPageId);
		String page = text(core(activity).pageCurrent);
		assertTrue(page, page.contains("Line 24 goes") && page.contains("very end"));
	}

	@Test
	public void anNcxWithAPageListKeepsItsChapters() throws Exception {
		File paged = EpubFixture.write(tmp.getRoot(), "paged.epub", "<pageList><pageTarget id=\"p1\" value=\"1\" type=\"normal\">"
				+ "<navLabel><text>1</text></navLabel><content src=\"chapter2.xhtml\"/></pageTarget></pageList>", null);
		ReadActivity activity = open(paged).get();
		waitSettled(activity);
		showCover(activity);
		barItem(activity, 5).performClick();
		ListView chapters = (ListView) field(activity.coverPanel, ReaderCoverPanel.class, "chapterListView");
		assertEquals(2, chapters.getAdapter().getCount());
	}

	@Test
	public void aChapterWithAnUnclosedParagraphIsRepairedAndShowsTheTrademarkSign() throws Exception {
		File loose = EpubFixture.write(tmp.getRoot(), "loose.epub", "", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter Two</title></head><body>"
				+ "<p>The lamp burned all night at AT&T</p><p>Made by Sea&trade; Lamps</body></html>");
		ReadActivity activity = open(loose).get();
		waitSettled(activity);
		showCover(activity);
		barItem(activity, 5).performClick();
		((ListView) field(activity.coverPanel, ReaderCoverPanel.class, "chapterListView")).performItemClick(null, 1, 1);
		waitSettled(activity);
		assertEquals(1, core(activity).pageCurrent.webPageId);
		String page = text(core(activity).pageCurrent);
		assertTrue(page, page.contains("lamp") && page.contains("AT&T") && page.contains("\u2122"));
	}

	@Test
	public void theChapterTabAnswersAfterASwipeToBookmarks() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		showCover(activity);
		barItem(activity, 5).performClick();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.reader_cover_viewpager);
		pager.setCurrentItem(1, false); // as a swipe ends
		activity.findViewById(R.id.label_one).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void theScreenStaysOnThroughAMinuteAndAHalfWithoutTouch() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(90));
		assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void bookmarkIsAddedListedAndRemoved() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		waitSettled(activity);
		showCover(activity);
		activity.findViewById(R.id.reader_add_bookmark).performClick();
		assertTrue(Looping.until(() -> activity.coverPanel.coverLayout.getVisibility() == View.GONE, 3000));
		showCover(activity);
		barItem(activity, 5).performClick();
		activity.findViewById(R.id.label_two).performClick();
		draw(activity);
		ListView marks = (ListView) field(activity.coverPanel, ReaderCoverPanel.class, "bookmarkListView");
		assertEquals(1, marks.getAdapter().getCount());
		View row = marks.getAdapter().getView(0, null, marks);
		row.findViewById(R.id.reader_bookmark_item_delete).performClick();
		assertEquals(0, marks.getAdapter().getCount());
	}

	@Test
	public void searchFindsAWordInChapterTwo() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		showCover(activity);
		activity.findViewById(R.id.reader_search).performClick();
		((EditText) activity.findViewById(R.id.reader_cover_content_search_keyword)).setText(EpubFixture.SEARCH_WORD);
		activity.findViewById(R.id.reader_cover_content_search_start_search).performClick();
		ListView results = (ListView) activity.findViewById(R.id.reader_cover_content_search_content);
		assertTrue(Looping.until(() -> {
			ListAdapter a = results.getAdapter();
			return a.getCount() - ((android.widget.HeaderViewListAdapter) a).getFootersCount() >= 1
					&& !activity.isFinishing();
		}, 15000));
		results.performItemClick(null, 0, 0);
		waitSettled(activity);
		assertEquals(1, core(activity).pageCurrent.webPageId);
	}

	/** The book, opened and auto reading from the reader's own button. */
	private ReadActivity startAutoRead() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		AppPreferences.consumeAutoReadFirstUsed(activity);
		showCover(activity);
		activity.findViewById(R.id.reader_auto_read).performClick();
		return activity;
	}

	private static float scrollY(ReadActivity activity) {
		return (Float) field(activity.readView.autoScroller, com.dravirio.view.AutoReadView.class, "scrollY");
	}

	@Test
	public void autoReadScrollsThePage() throws Exception {
		ReadActivity activity = startAutoRead();
		assertTrue(activity.readView.isAutoReading);
		float start = scrollY(activity);
		assertTrue(Looping.until(() -> scrollY(activity) > start + 20, 5000));
		draw(activity);
	}

	/** While auto reading, the reading line near the top follows a finger dragged down. */
	@Test
	public void autoReadLineFollowsADragDown() throws Exception {
		ReadActivity activity = startAutoRead();
		float start = scrollY(activity);
		touch(activity.readView, MotionEvent.ACTION_DOWN, 240, 300);
		touch(activity.readView, MotionEvent.ACTION_MOVE, 240, 330);
		touch(activity.readView, MotionEvent.ACTION_MOVE, 240, 450);
		assertTrue(scrollY(activity) + " from " + start, scrollY(activity) >= start + 100);
		touch(activity.readView, MotionEvent.ACTION_UP, 240, 450);
	}

	/** Presses on a word of the third text line for the long-press time, then lifts. */
	private static void longPressWord(ReadActivity activity) throws Exception {
		com.dravirio.bean.ContentLineBean line = core(activity).pageCurrent.getAllContentLines().get(3);
		com.dravirio.bean.ContentBoxBean box = line.getSpecifiedBox(0);
		float x = activity.readView.getPaddingLeft() + box.linePixelX + box.getBoxWidth() / 2;
		float y = activity.readView.getPaddingTop() + line.paperPixelY + line.getLineHeight() / 2;
		touch(activity.readView, MotionEvent.ACTION_DOWN, x, y);
		Looping.until(() -> activity.readView.touchMode == 6, 3000);
		touch(activity.readView, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void selectionIsCopiedSharedAndSavedAsNote() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		longPressWord(activity);
		assertEquals(View.VISIBLE, activity.selectActionLayout.getVisibility());
		String selected = activity.readView.getSelectString();
		assertFalse(selected.isEmpty());

		activity.findViewById(R.id.reader_select_copy).performClick();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(selected, clip.getPrimaryClip().getItemAt(0).getText().toString());

		longPressWord(activity);
		activity.findViewById(R.id.reader_select_share).performClick();
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(com.fenrora.core.ShareText.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("content").startsWith(selected));

		longPressWord(activity);
		activity.findViewById(R.id.reader_select_search).performClick();
		Intent note = shadowOf(app).getNextStartedActivity();
		assertEquals(SaveBookNoteActivity.class.getName(), note.getComponent().getClassName());
		assertEquals(selected, note.getStringExtra("reference"));
		assertEquals("local", note.getStringExtra("book_type"));
	}

	@Test
	public void readAloudStepsThroughSentences() throws Exception {
		ReadActivity activity = open(book).get();
		waitSettled(activity);
		showCover(activity);
		barItem(activity, 4).performClick();
		com.dravirio.bean.CoverItemBean mark = (com.dravirio.bean.CoverItemBean) field(activity.speechController,
				TtsReaderController.class, "markItem");
		assertTrue(activity.speechSynthesizer.isSpeaking());
		int firstEnd = mark.endFilePosition;
		assertTrue(Looping.until(() -> mark.startFilePosition > firstEnd, 15000));
		activity.speechController.stopReading();
		assertFalse(activity.speechSynthesizer.isSpeaking());
	}

	@Test
	public void reopeningReturnsToTheLastPosition() throws Exception {
		ActivityController<ReadActivity> c = open(book);
		ReadActivity activity = c.get();
		waitSettled(activity);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		waitSettled(activity);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		waitSettled(activity);
		int where = position(core(activity));
		assertNotEquals(0, where);
		c.pause().stop().destroy();

		ReadActivity again = open(book).get();
		waitSettled(again);
		assertEquals(where, position(core(again)));
	}

	@Test
	public void anEpubWithoutNcxShowsTheEngineMessage() throws Exception {
		File broken = EpubFixture.write(tmp.getRoot(), "nonx.epub", false);
		ReadActivity activity = open(broken).get();
		assertTrue(Looping.until(() -> core(activity).state == 2, 10000));
		draw(activity);
		assertFalse(activity.isFinishing());
	}
}
