package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.AnyviewApp;
import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.Splash;
import com.fenrora.StandIns;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.Book;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.data.MarkPointStore;
import com.fenrora.reader.TextPageView;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.TextLineBean;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextReaderActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static <T extends ReaderActivity> ActivityController<T> open(Class<T> type, File file, FormatType format) {
		AnyviewApp app = (AnyviewApp) RuntimeEnvironment.getApplication();
		app.setCurrentBook(new Book(format, file.getAbsolutePath(), file.getName(), true));
		ActivityController<T> c = Robolectric.buildActivity(type, new Intent()).setup();
		View root = c.get().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static void key(Activity a, int code) {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle();
	}

	/** Each encoding opens at its first page, with its text decoded, and turns forward and back. */
	@Test
	public void txtInThreeEncodingsOpensAndTurns() throws Exception {
		String text = Books.text(300);
		File[] files = {
				Books.write(tmp.getRoot(), "u8.txt", new byte[0], text, "UTF-8"),
				Books.write(tmp.getRoot(), "u16.txt", new byte[] {(byte) 0xff, (byte) 0xfe}, text, "UTF-16LE"),
				Books.write(tmp.getRoot(), "gbk.txt", new byte[0], text, "GBK")};
		int[] first = {0, 2, 0};
		for (int i = 0; i < files.length; i++) {
			ReaderActivity a = open(TextReaderActivity.class, files[i], FormatType.TXT).get();
			TextPageView page = (TextPageView) a.getReader();
			assertEquals(files[i].getName(), first[i], page.getCurrentPosition());
			assertTrue(page.loader.getLine(0).getComposingString().contains("第0段 春眠不觉晓"));
			key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
			assertTrue(page.getCurrentPosition() > first[i]);
			key(a, KeyEvent.KEYCODE_DPAD_LEFT);
			assertEquals(first[i], page.getCurrentPosition());
		}
	}

	/** After a UTF-8 line of emoji, each line's position is still its byte offset in the file. */
	@Test
	public void utf8EmojiKeepsLineOffsets() throws Exception {
		String text = "\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\n" + Books.text(300);
		File f = Books.write(tmp.getRoot(), "emoji.txt", new byte[0], text, "UTF-8");
		ReaderActivity a = open(TextReaderActivity.class, f, FormatType.TXT).get();
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		TextPageView page = (TextPageView) a.getReader();
		int pos = page.getCurrentPosition();
		String line = page.loader.getLine(page.getCurrentLine() - page.keepLastLine).getComposingString();
		byte[] bytes = text.getBytes("UTF-8");
		String at = new String(bytes, pos, bytes.length - pos, "UTF-8");
		assertTrue(line + " at " + pos, at.startsWith(line.replace("\u3000", "").trim()));
	}

	/** A word wrapped at a paragraph's end starts its line at its own first byte. */
	@Test
	public void wordWrappedAtParagraphEndKeepsItsOffset() throws Exception {
		String verse = "春眠不觉晓处处闻啼鸟夜来风雨声花落知多少床前明月光疑是地上霜举头望明月低头思故乡";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < verse.length(); i++) {
			sb.append(verse, 0, i + 1).append("wrapping\n");
		}
		String text = sb.toString();
		File f = Books.write(tmp.getRoot(), "wrap.txt", new byte[0], text, "UTF-8");
		TextPageView page = (TextPageView) open(TextReaderActivity.class, f, FormatType.TXT).get().getReader();
		byte[] bytes = text.getBytes("UTF-8");
		int words = 0;
		for (int k = 0; k < 3 * page.linesPerPage && page.loader.getLine(k) != null; k++) {
			TextLineBean line = page.loader.getLine(k);
			String s = line.str.replace("\n", "").replace("\r", "");
			String at = new String(bytes, line.offset, Math.min(bytes.length - line.offset, 3 * s.length()), "UTF-8");
			assertTrue(s + " at " + line.offset, at.startsWith(s));
			words += s.startsWith("wrapping") ? 1 : 0;
		}
		assertTrue(words > 0);
	}

	/** An empty book gives the reader's message. */
	@Test
	public void emptyFileGivesMessage() throws Exception {
		File f = Books.write(tmp.getRoot(), "empty.txt", new byte[0], "", "UTF-8");
		open(TextReaderActivity.class, f, FormatType.TXT);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.equals("The book is empty") || toast.equals("The book could not be opened"));
	}

	/** On an empty book's message, a bigger font changes the paint and lays the page out again. */
	@Test
	public void fontSizeOnEmptyFileRelaysOut() throws Exception {
		File f = Books.write(tmp.getRoot(), "blank.txt", new byte[0], "", "UTF-8");
		ReaderActivity a = open(TextReaderActivity.class, f, FormatType.TXT).get();
		TextPageView page = (TextPageView) a.getReader();
		int lines = page.linesPerPage;
		a.onToggleMenu();
		a.showFontSizePanel();
		a.findViewById(R.id.reader_control_fontsize_add).performClick();
		a.findViewById(R.id.reader_control_fontsize_add).performClick();
		assertTrue(page.linesPerPage < lines);
	}

	/** Position and bookmarks are saved and come back after reopening. */
	@Test
	public void positionAndBookmarkComeBack() throws Exception {
		File f = Books.write(tmp.getRoot(), "keep.txt", new byte[0], Books.text(300), "UTF-8");
		ActivityController<TextReaderActivity> c = open(TextReaderActivity.class, f, FormatType.TXT);
		key(c.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		key(c.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		int pos = c.get().getReader().getCurrentPosition();
		assertTrue(c.get().getReader().addBookmark());
		c.pause().stop().destroy();
		ReaderActivity again = open(TextReaderActivity.class, f, FormatType.TXT).get();
		assertEquals(pos, again.getReader().getCurrentPosition());
		assertEquals(1, MarkPointStore.loadMarks(f.getAbsolutePath()).length);
	}

	/** Full-text search finds a word and a tap on the result jumps to it. */
	@Test
	public void searchFindsWordAndJumps() throws Exception {
		String text = Books.text(300) + "独一无二的词\n" + Books.text(5);
		File f = Books.write(tmp.getRoot(), "find.txt", new byte[0], text, "UTF-8");
		ReaderActivity a = open(TextReaderActivity.class, f, FormatType.TXT).get();
		a.findViewById(R.id.reader_search).performClick();
		((EditText) a.findViewById(R.id.reader_cover_content_search_keyword)).setText("独一无二");
		a.findViewById(R.id.reader_cover_content_search_start_search).performClick();
		ListView list = (ListView) a.findViewById(R.id.reader_cover_content_search_content);
		Looping.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount(), 10000);
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		list.performItemClick(null, 0, 0);
		idle();
		int expected = Books.text(300).getBytes("UTF-8").length;
		TextPageView page = (TextPageView) a.getReader();
		assertTrue(page.getPageText(0).contains("独一无二"));
		assertTrue(page.getCurrentPosition() <= expected);
	}

	/** A search panel opened a second time drops its loading footer once the search ends. */
	@Test
	public void searchOpenedTwiceEndsWithoutFooter() throws Exception {
		File f = Books.write(tmp.getRoot(), "twice.txt", new byte[0], Books.text(50) + "独一无二的词\n", "UTF-8");
		ReaderActivity a = open(TextReaderActivity.class, f, FormatType.TXT).get();
		a.findViewById(R.id.reader_search).performClick();
		a.findViewById(R.id.reader_cover_content_search_back).performClick();
		a.findViewById(R.id.reader_search).performClick();
		((EditText) a.findViewById(R.id.reader_cover_content_search_keyword)).setText("独一无二");
		a.findViewById(R.id.reader_cover_content_search_start_search).performClick();
		ListView list = (ListView) a.findViewById(R.id.reader_cover_content_search_content);
		assertTrue(Looping.until(() -> list.getFooterViewsCount() == 0, 10000));
	}

	/** Font size, brightness, theme and auto-read change the page. */
	@Test
	public void fontBrightnessThemeAndAutoReadChangeThePage() throws Exception {
		File f = Books.write(tmp.getRoot(), "look.txt", new byte[0], Books.text(300), "UTF-8");
		ReaderActivity a = open(TextReaderActivity.class, f, FormatType.TXT).get();
		TextPageView page = (TextPageView) a.getReader();
		a.onToggleMenu();
		int lines = page.linesPerPage;
		a.showFontSizePanel();
		a.findViewById(R.id.reader_control_fontsize_add).performClick();
		a.findViewById(R.id.reader_control_fontsize_add).performClick();
		assertTrue(page.linesPerPage < lines);

		a.showBrightnessPanel();
		((CheckBox) a.findViewById(R.id.reader_control_brightness_checkbox)).setChecked(true);
		assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		((CheckBox) a.findViewById(R.id.reader_control_brightness_checkbox)).setChecked(false);
		assertTrue(a.getWindow().getAttributes().screenBrightness > 0);

		a.showThemePanel();
		GridView grid = (GridView) a.findViewById(R.id.themesGridview);
		String before = a.config.currentTheme.name;
		int color = page.textPaint.getPaint().getColor();
		for (int i = 0; i < grid.getAdapter().getCount() && a.config.currentTheme.name.equals(before); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			item.performClick();
		}
		assertTrue(!a.config.currentTheme.name.equals(before));
		assertTrue(color != page.textPaint.getPaint().getColor() || a.config.currentTheme.bgColor != 0);

		int pos = page.getCurrentPosition();
		a.getReaderView().autoReadSpeed = 6F;
		a.getReaderView().startAutoScroll();
		assertTrue(a.getReaderView().isAutoScrolling());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(page.getCurrentPosition() > pos);
	}

	/** Read-aloud, started from the menu of a long book opened by the launcher, reads on to the book's end. */
	@Test
	public void readAloudReadsALongBookToItsEnd() throws Exception {
		File f = Books.write(tmp.getRoot(), "say.txt", new byte[0], Books.text(2000), "UTF-8");
		AnyviewApp app = (AnyviewApp) RuntimeEnvironment.getApplication();
		StandIns.device(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Splash.class, launch.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(f))).setup();
		ReaderActivity a = OtherReadersTest.next(TextReaderActivity.class).get();
		a.onToggleMenu();
		((View) OtherReadersTest.text(a.getWindow().getDecorView(), "听书").getParent()).performClick();
		idle();
		assertTrue(a.ttsPlayer.isReading());
		for (int i = 0; i < 200 && a.ttsPlayer.isReading(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		}
		assertTrue(a.getReader().isLastPage());
	}

	/** A selection is copied, shared and translated. */
	@Test
	public void selectionIsCopiedSharedAndTranslated() throws Exception {
		com.fenrora.StandIns.servers();
		File f = Books.write(tmp.getRoot(), "sel.txt", new byte[0], "hello world book\n" + Books.text(50), "UTF-8");
		ReaderActivity a = open(TextReaderActivity.class, f, FormatType.TXT).get();
		a.setMarkMode(true);
		a.getReader().selection.setSelectionRange(0, 0, 10, 0);
		a.onLongPressSelect();
		a.findViewById(R.id.reader_select_copy).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("hello"));
		a.setMarkMode(true);
		a.getReader().selection.setSelectionRange(0, 0, 10, 0);
		a.findViewById(R.id.reader_select_share).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareText.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("content").startsWith("hello"));
		ShareText sharing = Robolectric.buildActivity(ShareText.class, share).setup().get();
		assertTrue(((EditText) sharing.findViewById(R.id.share_text_main_share_text)).getText().toString().startsWith("hello"));
		sharing.findViewById(R.id.share_text_main_other).performClick();
		Intent send = shadowOf(sharing).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("hello"));
		a.onToggleMenu();
		a.setMarkMode(true);
		a.getReader().selection.setSelectionRange(0, 0, 10, 0);
		a.findViewById(R.id.reader_translation_start).performClick();
		TextView result = (TextView) a.findViewById(R.id.reader_translation_result);
		for (int i = 0; i < 100 && !result.getText().toString().contains("你好"); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(result.getText().toString(), result.getText().toString().contains("你好"));
	}

	/** A UTF-16 book's chapters are found with whole titles, each at its title's first byte. */
	@Test
	public void utf16ChaptersKeepWholeTitlesAndOffsets() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 3; i++) {
			sb.append("第").append(i).append("章 上山\n").append(Books.text(12));
		}
		File f = Books.write(tmp.getRoot(), "parts.txt", new byte[] {(byte) 0xff, (byte) 0xfe}, sb.toString(), "UTF-16LE");
		ReaderActivity a = open(TextReaderActivity.class, f, FormatType.TXT).get();
		a.onToggleMenu();
		((View) OtherReadersTest.text(a.getWindow().getDecorView(), "目录").getParent()).performClick();
		OtherReadersTest.lay(a);
		idle();
		a.findViewById(R.id.reader_chapter_start_analisys).performClick();
		assertTrue(Looping.until(() -> ChapterPointStore.loadChapters(f.getAbsolutePath()) != null, 10000));
		MarkPointBean[] chapters = ChapterPointStore.loadChapters(f.getAbsolutePath());
		assertEquals(3, chapters.length);
		byte[] bytes = Files.readAllBytes(f.toPath());
		for (int i = 0; i < chapters.length; i++) {
			assertTrue(chapters[i].describe, chapters[i].describe.contains("第" + (i + 1) + "章上山"));
			assertEquals("第" + (i + 1), new String(bytes, chapters[i].offset, 4, "UTF-16LE"));
		}
	}

	/** A text UMD opens with its chapters saved and listed. */
	@Test
	public void umdTextBookOpensWithChapters() throws Exception {
		File f = Books.umd(tmp.getRoot(), "tale", 1, new String[] {"Chapter one", "Chapter two"},
				new String[] {"第一章 开始。" + Books.text(30), "第二章 结束。" + Books.text(30)}, null);
		ReaderActivity a = open(TextReaderActivity.class, f, FormatType.UMD).get();
		assertTrue(((TextPageView) a.getReader()).loader.getLine(0).getComposingString().contains("第一章 开始"));
		assertEquals(2, ChapterPointStore.loadChapters(f.getAbsolutePath()).length);
		assertEquals("Chapter two", ChapterPointStore.loadChapters(f.getAbsolutePath())[1].describe);
	}
}
