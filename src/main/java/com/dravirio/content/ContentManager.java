/*
 * Presents an HTML/XHTML book to the reader layout as chapters and paragraphs, reading content
 * through one HtmlParser. Two WebPageManager caches share that parser and each holds one parsed
 * chapter, and switchChapter swaps them so that going back to the previous chapter needs no new
 * parse. Most public methods first make the requested chapter current through switchChapter, then
 * read tags, offsets and titles from currentCache. Paragraphs are TagChains built by walking the
 * linked raw tags forward or backward from a tag until a return tag is reached. Reading history
 * and bookmarks store the chapter index together with an in-chapter position encoded by the cache.
 */
package com.dravirio.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenrora.R;
import com.fenrora.api.core.Book;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.HistoryManager;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.FileUtils;
import com.dravirio.ReaderCoverPanel;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.ContentTagBean;
import com.dravirio.bean.ImageBean;
import com.dravirio.bean.NewMarkPointBean;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.bean.TagRawBean;
import com.dravirio.layout.BookSource2;
import com.dravirio.layout.NewMarkStore;
import com.dravirio.layout.Paragraph;
import com.dravirio.log.AppLog;
import com.dravirio.log.BitmapUtil;

import java.io.File;
import java.io.InputStream;

/**
 * 基于html和xhtml解析的书籍类
 */
public class ContentManager extends BookSource2 {
	/**
	 * Shared by both caches; its chapterCount bounds every chapter id that switchChapter will
	 * load.
	 */
	private HtmlParser bookSource = null;
	/**
	 * The chapter every read uses; spareCache keeps the previously current chapter so a switch
	 * back to it is a plain swap.
	 */
	private WebPageManager currentCache = null;
	private WebPageManager spareCache = null;
	/**
	 * Decoded on first use in getDamagedImage and recycled in close.
	 */
	private Bitmap damagedImage = null;

	public ContentManager(Context context) {
		super(context);
		bookSource = new HtmlParser();
		currentCache = new WebPageManager(bookSource);
		spareCache = new WebPageManager(bookSource);
	}

	/**
	 * Appends following raw tags after the given one until the chain ends with a return tag or the
	 * list runs out. endsWithReturn needs two tags, so a starting return tag never ends the walk
	 * by itself. Returns null when no next raw tag exists.
	 */
	private Paragraph buildChainForward(int paperId, ContentTagBean tag) {
		TagChain chain = new TagChain();
		chain.parentIndex = paperId;
		chain.tags.add(tag);
		while (!chain.endsWithReturn()) {
			tag = chain.tags.get(chain.tags.size() - 1);
			TagRawBean raw = tag.getTagRaw();
			raw = raw.nextRawBean;
			if (raw == null)
				break;
			tag = createContentTag(raw);
			chain.tags.add(tag);
		}
		if (!chain.hasSeveralTags()) {
			AppLog.logError("ContentManager\t找不到合适的段内容");
			chain = null;
		}
		return chain;
	}

	/**
	 * Wraps a raw tag and fills its content items: an image or link item first, then the text
	 * split into items that each record the file offset of their first character.
	 */
	private ContentTagBean createContentTag(TagRawBean raw) {
		ContentTagBean tag = new ContentTagBean(raw);
		String link = tag.getTagContent();
		if (link != null) {
			ContentItemBean item = new ContentItemBean();
			item.filePosition = raw.startFilePosition;
			// The link is resolved against the current chapter, so callers must have switched to
			// the tag's chapter first.
			ImageBean image = new ImageBean(currentCache.resolveUrl(link));
			/* 取得图片的宽度和高度 */
			if (tag.isImage() && image.path.length() > 0) {
				// For images only the bounds are decoded, to get width and height without loading
				// the bitmap.
				InputStream stream = bookSource.openEntry(image.path);
				if (stream != null) {
					BitmapFactory.Options options = BitmapUtil
							.decodeBounds(stream);
					image.width = options.outWidth;
					image.height = options.outHeight;
				}
			}
			item.image = image;
			tag.addContentItem(item);
		}
		char[] tagChars = currentCache.getCharsFor(raw);
		if (tagChars != null && tagChars.length > 0) {
			// offsets is indexed in parallel with tagChars, one file offset per character.
			int[] offsets = currentCache.getOffsetsFor(raw);
			StringBuilder builder = new StringBuilder();
			ContentItemBean item = null;
			int position = 0;
			try {
				for (int i = 0; i < tagChars.length; i++) {
					if (item == null) {// 在要生成字符串实例时，开始记录第一个字符的偏移位置
						item = new ContentItemBean();
						position = offsets[i];
					}
					char c = tagChars[i];
					// Runs of ASCII letters and digits form one item, and an apostrophe inside a
					// run stays in it; for example "it's ok" gives "it's", " ", "ok". Every other
					// character becomes an item of its own.
					if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z'
							|| c >= 'a' && c <= 'z'
							|| builder.length() > 0 && c == '\'') {
						builder.append(c);
					} else {
						// A pending word is flushed first. The punctuation item then takes the
						// offset of the current character, not the offset of the word.
						if (builder.length() > 0) {
							item.filePosition = position;
							item.contentString = builder.toString();
							builder.delete(0, builder.length());
							tag.addContentItem(item);
							item = new ContentItemBean();
							position = offsets[i];
						}
						item.filePosition = position;
						item.contentString = String.valueOf(c);
						tag.addContentItem(item);
						// Cleared so that the next character opens a new item at its own offset.
						item = null;
					}
				}
				// Flushes a word that runs to the end of the text.
				if (builder.length() > 0) {
					item.filePosition = position;
					item.contentString = builder.toString();
					tag.addContentItem(item);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return tag;
	}

	/**
	 * The mirror of buildChainForward: it prepends previous raw tags until the first tag is a
	 * return tag or none is left, and returns null when only the starting tag was collected.
	 */
	private Paragraph buildChainBackward(int paperId, ContentTagBean tag) {
		TagChain chain = new TagChain();
		chain.parentIndex = paperId;
		chain.tags.add(tag);
		while (!chain.startsWithReturn()) {
			tag = chain.tags.get(0);
			TagRawBean raw = tag.getTagRaw();
			raw = raw.previewRawBean;
			if (raw == null)
				break;
			tag = createContentTag(raw);
			chain.tags.add(0, tag);
		}
		return chain.hasSeveralTags() ? chain : null;
	}

	/**
	 * If the chapter is already current, nothing changes. If spareCache holds it, the two caches
	 * swap. Otherwise, for an in-range id, the caches swap first and the id is loaded into the new
	 * current cache, so the old current chapter survives as the spare. A parse error resets that
	 * cache and returns false; an out-of-range id returns false with the caches untouched.
	 */
	private boolean switchChapter(int chapterId) {
		boolean success = true;
		if (currentCache.getPageIndex() != chapterId) {
			if (spareCache.getPageIndex() == chapterId) {
				WebPageManager oldCurrent = currentCache;
				currentCache = spareCache;
				spareCache = oldCurrent;
			} else if (chapterId >= 0 && chapterId < bookSource.chapterCount) {
				WebPageManager oldCurrent = currentCache;
				currentCache = spareCache;
				spareCache = oldCurrent;
				currentCache.setPageIndex(chapterId);
				if (currentCache.hasError()) {
					AppLog.logInfo("ContentManager\t分析该章节内容时发生错误");
					currentCache.reset();
					success = false;
				}
			} else {
				AppLog.logInfo("ContentManager\t指定章节id超出范围");
				success = false;
			}
		}
		return success;
	}

	/**
	 * 获取章节总数
	 * 
	 * @return 返回书籍的章节总数
	 */
	@Override
	public int getChapterCount() {
		return bookSource.chapterCount;
	}

	@Override
	public int computeOffset(int paperId, float percent) {
		int offset = 0;
		// Falls back to offset 0 when the chapter cannot be loaded.
		if (switchChapter(paperId)) {
			offset = currentCache.positionAt(percent);
		}
		return offset;
	}

	@Override
	public int getPercent(int paperId, int offset) {
		int index = 0;
		if (switchChapter(paperId)) {
			// Book progress is expressed on a 0 to 10000 scale, and each chapter gets an equal
			// slice. With 4 chapters the scale is 2500, so chapter 1 at progress 0.5 gives
			// round(2500 + 1250) = 3750.
			float scale = 10000.0F / bookSource.chapterCount; // 每章节对应的标记比例
			index = Math.round(scale * paperId
					+ scale * currentCache.getProgress(offset));
		}
		return index;
	}

	@Override
	public int lookupIndex(int paperId, String link) {
		int chapterId = -1;
		// Returns -1 when the chapter cannot be loaded; otherwise the link is resolved relative to
		// that chapter and then looked up as a chapter.
		if (currentCache.getPageIndex() == paperId || switchChapter(paperId)) {
			String url = currentCache.resolveUrl(link);
			chapterId = bookSource.indexOfChapter(url);
		}
		return chapterId;
	}

	@Override
	public int findFilePosition(int paperId, int[] indices) {
		int offset = -1;
		if (currentCache.getPageIndex() == paperId || switchChapter(paperId)) {
			offset = currentCache.findFilePosition(indices);
		}
		return offset;
	}

	@Override
	public int getHistoryChapter(ReaderHistoryBean history) {
		// bom holds the saved chapter index, as written by saveHistory.
		return history != null ? history.getBom() : 0;
	}

	@Override
	public AsyncTask<String, Void, Void> createSearchTask(
			ReaderCoverPanel coverPanel) {
		return new SearchTask(bookSource.getSource(), coverPanel);
	}

	@Override
	public Paragraph findNextParagraph(Paragraph paragraph) {
		Paragraph next = null;
		int paperId = paragraph.parentIndex;
		if (currentCache.getPageIndex() == paragraph.parentIndex
				|| switchChapter(paperId)) {
			// The last tag of the given paragraph becomes the first tag of the next one, so
			// neighbouring chains share their boundary tag. Returns null at the body end tag.
			ContentTagBean tag = paragraph.getLastTag();
			if (!tag.getTagRaw().isEndBodyTag()) {
				next = buildChainForward(paperId, tag);
			}
		}
		return next;
	}

	@Override
	public String getChapterPath(int paperId) {
		return bookSource.getChapterPath(paperId);
	}

	@Override
	public void saveHistory(Context context, Book book, PaperContentBean content) {
		// Nothing is saved for a page without lines.
		ContentLineBean line = content.getFirstLine();
		if (line != null) {
			String fullpath = getPath();
			ReaderHistoryBean history = HistoryManager.getRecordByPath(context,
					fullpath);
			try {
				if (history == null) {
					// A new record takes the file length, and its name comes from the file path
					// when the book has no name.
					history = new ReaderHistoryBean(fullpath, new File(fullpath)
							.length(), 0);
					if (TextUtils.isEmpty(book.getBookName())) {
						history.setBookName(FileUtils.getFileName(
								book.getFilePath(), false));
					} else {
						history.setBookName(book.getBookName());
					}
				}
				// bom stores the chapter index and describe stores the encoded in-chapter
				// position; getHistoryPosition reads both back.
				history.setBom(content.webPageId);
				history.setLastReadFile(getChapterPath(content.webPageId));
				history.setPercent(content.percent);
				history.setDescribe(encodePosition(content.webPageId,
						line.getStartFilePosition()));
				AppLog.logVerbose("取记录 章节：" + history.getBom() + "，跳转的位置:"
						+ history.getDescribe());
				// The sync task starts before the local save; any exception from either is printed
				// and otherwise ignored.
				BookSyncTask task = new BookSyncTask(history);
				task.start();
				HistoryManager.saveRecord(context, history);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 添加标签
	 * 
	 * @param content
	 *            当前页内容
	 * @return true 如果添加成功
	 */
	@Override
	public boolean addBookmark(PaperContentBean content) {
		boolean exist = false;
		NewMarkPointBean mark = new NewMarkPointBean();
		mark.bookType = "1";
		ContentLineBean line = content.getFirstLine();
		if (line != null) {
			mark.chapterId = String.valueOf(content.webPageId);
			mark.chapterName = getChapterPath(content.webPageId);
			mark.dateTime = String.valueOf(System.currentTimeMillis());
			mark.percent = content.percentString;
			// Uses the same encoding as the history describe field, so it can be read back through
			// findFilePosition.
			mark.offset = encodePosition(content.webPageId, line.getStartFilePosition());
			mark.snapTxt = line.parentParagraph.getSnippet(line.idInParent);
			AppLog.logVerbose(mark.toString());
			try {
				exist = NewMarkStore.addMark(getPath(), mark);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return exist;
	}

	@Override
	public boolean open(String path) {
		return bookSource.open(path);
	}

	/**
	 * Restores a saved reading position as a file position inside the saved chapter, and also
	 * writes the book cover for the history path. An out-of-range chapter falls back to chapter 0
	 * with an empty position.
	 */
	@Override
	public int getHistoryPosition(ReaderHistoryBean history) {
		int id = 0;
		int position = 0;
		String lastPosition = null;
		if (history != null) {
			id = history.getBom();
			lastPosition = history.getDescribe();
			/* 章节索引超出范围时从头开始 */
			if (id < 0 || id >= getChapterCount()) {
				lastPosition = null;
				id = 0;
			}
			bookSource.saveCover(CoverBuilder.getCoverFilePath(AppPaths.RES_DIR,
					history.getFullpath()));
		}
		int[] filePosition;
		// An empty position becomes {0, 0}; otherwise describe is split on commas into ints, and a
		// non-numeric part throws NumberFormatException.
		if (TextUtils.isEmpty(lastPosition)) {
			filePosition = new int[2];
			filePosition[0] = 0;
			filePosition[1] = 0;
		} else {
			String[] temp = lastPosition.split(",");
			filePosition = new int[temp.length];
			for (int i = 0; i < temp.length; i++) {
				filePosition[i] = Integer.valueOf(temp[i]);
			}
		}
		position = findFilePosition(id, filePosition);
		return position;
	}

	@Override
	public Paragraph findPreviousParagraph(Paragraph paragraph) {
		Paragraph previous = null;
		int paperId = paragraph.parentIndex;
		if (currentCache.getPageIndex() == paragraph.parentIndex
				|| switchChapter(paperId)) {
			ContentTagBean tag = paragraph.getFirstTag();
			if (!tag.getTagRaw().isStartBodyTag()) {
				previous = buildChainBackward(paperId, tag);
			}
		}
		return previous;
	}

	@Override
	public InputStream openStream(String entryName) {
		return bookSource.openEntry(entryName);
	}

	@Override
	public String getPath() {
		return bookSource.getPath();
	}

	@Override
	public String getChapterTitle(int paperId) {
		// Returns an empty title when the chapter cannot be loaded.
		return switchChapter(paperId) ? currentCache.getTitle() : "";
	}

	/**
	 * Returns an empty string when the chapter cannot be loaded. The result is the comma-separated
	 * int list that getHistoryPosition parses.
	 */
	public String encodePosition(int paperId, int offset) {
		return switchChapter(paperId) ? currentCache.encodePosition(offset)
				: "";
	}

	@Override
	public Paragraph getFirstParagraph(int paperId) {
		// Builds forward from the body start tag. Ids at or above the chapter count are rejected
		// here, and negative ids are rejected by switchChapter.
		return currentCache.getPageIndex() == paperId
				|| paperId < bookSource.chapterCount && switchChapter(paperId) ? buildChainForward(
				paperId, createContentTag(currentCache.getBodyTree().startTagRaw))
				: null;
	}

	/**
	 * 获取指定段落
	 * 
	 * @param paperId
	 *            章节索引id
	 * @param position
	 *            文件位置
	 * @return
	 */
	@Override
	public Paragraph getParagraphAt(int paperId, int position) {
		Paragraph paragraph = null;
		// If the chapter cannot be loaded, each following chapter is tried from position 0, and
		// null is returned once the ids pass the last chapter.
		if (currentCache.getPageIndex() != paperId) {
			// 往后找可用的章节，换章后从开头开始
			int last = getChapterCount();
			while (!switchChapter(paperId)) {
				paperId++;
				position = 0;
				if (paperId >= last) {
					return null;
				}
			}
		}
		TagRawBean raw = currentCache.getTagRaw(position);
		// A position with no tag, or with a tag outside the body, falls back to a body edge. A
		// position past the end of the body start tag goes to the last return tag before the body
		// end; otherwise it goes to the body start.
		if (raw == null || !raw.hasParentBodyTag()) {
			raw = currentCache.getBodyTree().startTagRaw;
			if (raw.endFilePosition < position) {
				AppLog.logError("ContentManager\t找不到合适的标签位置，跳转到结尾位置");
				raw = currentCache.getBodyTree().endTagRaw;
				while (!raw.isReturnTag()) {
					raw = raw.previewRawBean;
				}
			} else {
				AppLog.logError("ContentManager\t找不到合适的标签位置，跳转到开始位置");
			}
		} else {
			// Steps back to the nearest return tag so that the paragraph begins on a paragraph
			// boundary.
			while (!raw.isReturnTag()) {
				raw = raw.previewRawBean;
			}
		}
		paragraph = buildChainForward(paperId, createContentTag(raw));
		// Building backward covers a start tag that has no next raw tag.
		if (paragraph == null) {
			paragraph = buildChainBackward(paperId, createContentTag(raw));
		}

		Paragraph valid = paragraph;
		// Empty paragraphs are skipped forward first, then backward from the original paragraph.
		// If neither finds content, the original paragraph is returned, possibly empty or null.
		while (valid != null && !valid.hasContent()) {
			valid = findNextParagraph(valid);
		}

		if (valid == null) {
			valid = paragraph;
			while (valid != null && !valid.hasContent()) {
				valid = findPreviousParagraph(valid);
			}
			if (valid != null) {
				paragraph = valid;
			}
		} else {
			paragraph = valid;
		}
		return paragraph;

	}

	@Override
	public MarkPointBean[] getMarks() {
		return bookSource.getMarkPoints();
	}

	@Override
	public Bitmap getDamagedImage() {
		if (damagedImage == null) {
			// Decoded once and then reused until close recycles it.
			damagedImage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.damaged_image);
		}
		return damagedImage;
	}

	@Override
	public Paragraph getLastParagraph(int paperId) {
		Paragraph paragraph = null;
		if (currentCache.getPageIndex() == paperId
				|| paperId >= 0 && switchChapter(paperId)) {
			// Builds the chapter's last paragraph, walking backward from the body end tag.
			TagRawBean raw = currentCache.getBodyTree().endTagRaw;
			ContentTagBean tag = createContentTag(raw);
			paragraph = buildChainBackward(paperId, tag);
		}
		return paragraph;
	}

	@Override
	public void close() {
		if (spareCache != null) {
			spareCache.release();
		}
		if (currentCache != null) {
			currentCache.release();
		}
		if (bookSource != null) {
			bookSource.close();
		}
		if (damagedImage != null && !damagedImage.isRecycled()) {
			damagedImage.recycle();
		}
	}

}
