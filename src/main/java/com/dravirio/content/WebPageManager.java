/*
 * Holds one chapter at a time for the reader and supplies its text and positions. setPageIndex
 * resolves the chapter path, parses its tag tree through HtmlParser, finds the body tree and its
 * file range, and loads the chapter text into a CharStorage. Tag beans hold index ranges into that
 * storage. When a range is marked -2 (not loaded), the text accessors call reloadAround to refill
 * storage around that bean and retry. File positions can be converted to and from a fraction or
 * percent of the body and a comma-separated bookmark code.
 */
package com.dravirio.content;

import android.text.TextUtils;

import com.dravirio.bean.TagRawBean;
import com.dravirio.bean.TagTreeBean;
import com.dravirio.log.AppLog;

import java.io.File;

public class WebPageManager {
	/**
	 * -1000 means no chapter is selected; reset restores it.
	 */
	private int pageIndex = -1000;
	public String path = null;
	private HtmlParser source = null;
	/**
	 * bodyStart is the end of the body start tag and bodyEnd is the start of the body end tag,
	 * both file positions set by setPageIndex.
	 */
	private int bodyStart = 0;
	private int bodyEnd = 0;
	private TagTreeBean root = null;
	private TagTreeBean bodyTree = null;
	/**
	 * Passed to the parser's readChapterText, which fills it.
	 */
	public CharStorage storage = null;

	private boolean failed = false;

	/**
	 * 构造方法
	 * 
	 * @param source
	 *            HTML内容提供方
	 */
	public WebPageManager(HtmlParser source) {
		this.failed = false;
		this.path = null;
		this.source = source;
		this.storage = new CharStorage();
	}

	public int getBodyEnd() {
		return bodyEnd;
	}

	/**
	 * 根据页面内容百分比转换为内容所在文件的指针
	 * 
	 * @param percent
	 *            页面内容百分比(根据body区的长度计算所得)，范围是[0, 100]
	 * @return
	 */
	public int positionAt(float percent) {
		// Maps a percent onto the body range, clamped to it. Example: body 100..300 and percent 25
		// give 150. It returns 0 while the range is empty.
		int position = 0;
		if (bodyEnd - bodyStart > 0) {
			position = (int) ((bodyEnd - bodyStart) * percent / 100) + bodyStart;
			if (bodyEnd <= position) {
				position = bodyEnd;
			}
			if (bodyStart >= position) {
				position = bodyStart;
			}
		}
		return position;
	}

	/**
	 * 根据编码了的书签信息，找到书签指向的文件指针
	 * 
	 * @param bookmarkData
	 *            编码了的书签信息
	 * @return 整型
	 */
	public int findFilePosition(int[] bookmarkData) {
		// Reads the code written by encodePosition: tree indexes from the top down, then 0 for the
		// start tag or 1 for the end tag, then a character index or -1. Entry 0 belongs to the
		// topmost tree, where the walk already starts, so it is skipped. Any bad child index
		// returns 0.
		TagTreeBean tagTree = root;
		boolean error = false;
		for (int i = 1; i < bookmarkData.length - 2; i++) {
			if (tagTree.children != null && bookmarkData[i] < tagTree.children.size()) {
				tagTree = tagTree.children.get(bookmarkData[i]);
			} else {
				error = true;
				break;
			}
		}
		int position = 0;
		if (!error && bookmarkData.length > 2) {
			if (bookmarkData[bookmarkData.length - 1] >= -1) {
				TagRawBean tr = null;
				if (bookmarkData[bookmarkData.length - 2] == 0) {
					tr = tagTree.startTagRaw;
				} else {
					tr = tagTree.endTagRaw;
				}
				if (bookmarkData[bookmarkData.length - 1] == -1) {
					position = tr.startFilePosition;
				} else {
					// The character index is resolved against storage as it is now loaded;
					// offsetAt gives 0 outside the filled part.
					position = storage.offsetAt(tr.charStorageStartIndex + bookmarkData[bookmarkData.length - 1]);
				}
			}
		}
		return position;
	}

	/**
	 * get the tag bean from the body tree.
	 * 
	 * @param filePosition
	 *            the file position the tag bean covers
	 * @return the specified tag bean
	 */
	public TagRawBean getTagRaw(int filePosition) {
		return bodyTree.getTagRaw(filePosition);
	}

	/**
	 * 根据当前章节的路径，找到url相对应的绝对路径。
	 * 
	 * @param url
	 *            路径(绝对路径或相对当前路径的相对路径)
	 * @return 路径(绝对路径)
	 */
	public String resolveUrl(String url) {
		// Leading "./" is dropped and each "../" moves up one directory. Example: path
		// "OEBPS/text/ch1.html" with "../img/a.png" gives "OEBPS/img/a.png". A leading "/" is
		// joined to that directory, not treated as a root.
		String retUrl;
		if (TextUtils.isEmpty(url)) {
			retUrl = "";
		} else if (path != null) {
			File curFile = new File(path);
			String relPathNode = "../";
			String curPathNode = "./";
			if (url.startsWith(curPathNode)) {
				url = url.substring(2);
			}
			while (url.startsWith(relPathNode)) {
				url = url.substring(3);
				if (curFile.getParentFile() != null)
					curFile = curFile.getParentFile();
			}
			if (url.startsWith("/")) {
				if (curFile.getParent() != null) {
					retUrl = curFile.getParent() + url;
				} else {
					retUrl = url;
				}
			} else {
				if (curFile.getParent() != null) {
					retUrl = curFile.getParent() + "/" + url;
				} else {
					retUrl = url;
				}
			}
		} else {
			retUrl = null;
		}
		return retUrl;
	}

	/**
	 * 获取指定标签bean的每个字符相对于文件开头的偏移。
	 * 
	 * @param bean
	 * @return 偏移集合
	 */
	public int[] getOffsetsFor(TagRawBean bean) {
		// A null first result means the range is marked -2; reloadAround rewrites storage and
		// every bean's indexes, then the read is tried once more.
		int[] offsets = storage.getOffsets(bean.charStorageStartIndex, bean.charStorageEndIndex);
		if (offsets == null) {
			reloadAround(bean);
			if (failed) {
				offsets = null;
			} else {
				offsets = storage.getOffsets(bean.charStorageStartIndex, bean.charStorageEndIndex);
			}
		}
		return offsets;
	}

	/**
	 * 获取页面的标题
	 * 
	 * @return 字符串 页面标题(可能标题为空字符串)
	 */
	public String getTitle() {
		String title = "";
		TagTreeBean titleTagTree;
		if (root != null) {
			titleTagTree = root.getFirstSpecifiedTagTree("title");
			if (titleTagTree != null) {
				if (titleTagTree.startTagRaw != null) {
					title = getTextFor(titleTagTree.startTagRaw);
				}
			}
		}
		return title;
	}

	/**
	 * 根据文件中的位置信息编码出位置编码
	 * @param position 位置
	 * @return 编码
	 */
	public String encodePosition(int position) {
		// Example: a position inside the text of a start tag whose 5th stored character sits there
		// gives "...,0,4". A position inside the tag's markup, or a bean with no stored
		// characters, ends with -1.
		StringBuilder sb = new StringBuilder();
		TagRawBean bean = getTagRaw(position);
		if (bean != null) {
			if (bean.type == TagRawBean.TYPE_START) {
				sb.append(0);
			} else {
				sb.append(1);
			}
			sb.append(',');
			if (bean.startFilePosition <= position && position <= bean.endFilePosition) {
				sb.append(-1);
			} else if (bean.charStorageStartIndex < 0) {
				sb.append(-1);
			} else {
				sb.append(storage.findIndex(bean.charStorageStartIndex, bean.charStorageEndIndex, position)
						- bean.charStorageStartIndex);
			}
			TagTreeBean ttb = bean.parentTagTree;
			while (ttb != null) {
				// Inserting at the front puts the topmost ancestor first, the order
				// findFilePosition walks.
				sb.insert(0, ',');
				sb.insert(0, ttb.indexInParent);
				ttb = ttb.parent;
			}
		}
		return sb.toString();
	}

	/**
	 * 获取指定标签bean的每个字符
	 * 
	 * @param bean
	 * @return 字符数组
	 */
	public char[] getCharsFor(TagRawBean bean) {
		char[] chars = storage.getChars(bean.charStorageStartIndex, bean.charStorageEndIndex);
		if (chars == null) {
			reloadAround(bean);
			if (failed) {
				chars = null;
			} else {
				chars = storage.getChars(bean.charStorageStartIndex, bean.charStorageEndIndex);
			}
		}
		return chars;
	}

	/**
	 * 获取页面(章节)索引
	 * 
	 * @return 整型
	 */
	public int getPageIndex() {
		return this.pageIndex;
	}

	/**
	 * 获取指定标签bean的每个字符
	 * 
	 * @param bean
	 * @return 字符串
	 */
	public String getTextFor(TagRawBean bean) {
		// Same reload-and-retry path as getOffsetsFor.
		String text = storage.getText(bean.charStorageStartIndex, bean.charStorageEndIndex);
		if (text == null) {
			reloadAround(bean);
			if (failed) {
				text = null;
			} else {
				text = storage.getText(bean.charStorageStartIndex, bean.charStorageEndIndex);
			}
		}
		return text;
	}

	/**
	 * 设置页面(章节)
	 * 
	 * @param index
	 *            索引
	 */
	public void setPageIndex(int index) {
		// Each step runs only if the one before succeeded; the first failure sets failed and
		// leaves root or bodyTree unset. Text is read starting from the root start tag.
		reset();
		pageIndex = index;
		if (source != null) {
			path = source.getChapterPath(pageIndex);
			if (TextUtils.isEmpty(path)) {
				AppLog.logInfo("WebPageManager找不到相应的文件");
				failed = true;
			} else {
				root = source.parseTagTree(path);
				if (root == null) {
					failed = true;
				} else {
					bodyTree = root.getFirstSpecifiedTagTree("body");
					if (bodyTree == null) {
						failed = true;
					} else {
						bodyStart = bodyTree.startTagRaw.endFilePosition;
						bodyEnd = bodyTree.endTagRaw.startFilePosition;
						failed = !source.readChapterText(path, root.startTagRaw, storage);
					}
				}
			}
		}
	}

	/**
	 * 根据文件当前位置指针，获取进度百分比。
	 * 
	 * @param position
	 *            指定的页面内容在文件中的位置
	 * @return 当前页面进度百分比。[0, 1]
	 */
	public float getProgress(int position) {
		// Returns a fraction, not a percent. Example: body 100..300 and position 150 give 0.25.
		float percent = 0;
		if (bodyEnd - bodyStart > 0) {
			if (bodyEnd <= position) {
				position = bodyEnd;
			}
			if (bodyStart >= position) {
				position = bodyStart;
			}
			percent = 1.0f * (position - bodyStart) / (bodyEnd - bodyStart);

			if (1 <= percent) {
				percent = 1;
			}
			if (0 >= percent) {
				percent = 0;
			}
		}
		return percent;
	}

	/**
	 * 获取根标签树
	 * 
	 * @return
	 */
	public TagTreeBean getRoot() {
		return this.root;
	}

	/**
	 * 重新加载指定标签bean前后所有的标签bean(有限制大小)。<br>
	 * 调用此方法时，可能出现IO异常，此时hasError()返回true。
	 * 
	 * @param bean
	 */
	public void reloadAround(TagRawBean bean) {
		// Every bean from the root start tag onward is marked -2 first, so indexes into the old
		// storage contents are not used after the reload.
		TagRawBean tagRawBean = root.startTagRaw;
		while (tagRawBean != null) {
			tagRawBean.charStorageStartIndex = -2;
			tagRawBean.charStorageEndIndex = -2;
			tagRawBean = tagRawBean.nextRawBean;
		}
		// The new window starts CAPACITY / 3 (34133) characters before the bean's end. Example: an
		// end of 50000 gives fp 15867, and loading starts at the nearest earlier bean ending at or
		// before it, or at the root start tag if there is none.
		int fp = bean.endFilePosition - CharStorage.CAPACITY / 3;
		if (fp < 0) {
			tagRawBean = root.startTagRaw;
		} else {
			tagRawBean = bean;
			while (tagRawBean != null) {
				if (tagRawBean.endFilePosition <= fp) {
					break;
				} else {
					tagRawBean = tagRawBean.previewRawBean;
				}
			}
			if (tagRawBean == null) {
				tagRawBean = root.startTagRaw;
			}
		}
		// failed now reflects only this reload, so callers check it right after.
		failed = !source.readChapterText(path, tagRawBean, storage);
	}

	/**
	 * 获取指定索引的字符
	 * 
	 * @param index
	 *            字符在存储中的索引
	 * @return 字符
	 */
	public char getCharAt(int index) {
		return storage.charAt(index);
	}

	/**
	 * 获取内容主体标签容器
	 * 
	 * @return
	 */
	public TagTreeBean getBodyTree() {
		return this.bodyTree;
	}

	/**
	 * 获取指定索引的字符的偏移
	 * 
	 * @param index
	 *            字符在存储中的索引
	 * @return 偏移
	 */
	public int getOffsetAt(int index) {
		return storage.offsetAt(index);
	}

	/**
	 * 查询页面是否异常。
	 * 
	 * @return true异常，false正常
	 */
	public boolean hasError() {
		return failed;
	}

	/**
	 * Storage keeps its arrays and contents, and bodyStart and bodyEnd are not reset here.
	 */
	public void reset() {
		pageIndex = -1000;
		bodyTree = null;
		if (root != null) {
			root.recycle();
			root = null;
		}
		failed = false;
		path = null;
	}

	/**
	 * 释放页面占用的资源。
	 */
	public void release() {
		// setPageIndex loads nothing afterwards because source is null, and storage's arrays are
		// gone.
		reset();
		source = null;
		storage.release();
	}

}
