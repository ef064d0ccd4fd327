/*
 * Manages the text data of one EPUB web page. initialize gets the page path and tag tree from
 * EpubSourceRead, selects the body subtree and preloads the page text into StringAffterTagStorage.
 * Other methods convert between file byte positions, comma-separated tree index paths and body
 * percentages. The text getters reload a window of the storage ending at the requested tag when it
 * holds no data for that tag. Methods that use the trees need a successful initialize first; reset
 * recycles the tree, and recycle also releases the storage.
 */
package com.dravirio.epub;

import android.text.TextUtils;

import com.dravirio.bean.TagRawBean;
import com.dravirio.bean.TagTreeBean;
import com.dravirio.util.PLog;

import java.io.File;

/**
 * 对应一个网页的文本数据管理类，包括其包含的标签树、标签原始数据、文本数据等
 * 
 */
public class WebPageManager {
	/** 网页文档的唯一id标识，其他模块通过它来定位网页文档标识 */
	private int id = -1000;
	/** 网页文档的绝对路径 */
	public String webPageFilePath = null;
	/**
	 * Source of paths, tag trees and text; while it is null, initialize only resets.
	 */
	private EpubSourceRead epubRead = null;
	/**
	 * File positions of the end of the opening body tag and the start of the closing body tag. The
	 * body scale methods measure between these two.
	 */
	private int bodyStartFilePosition = 0;
	/**
	 * Both stay 0 until initialize finds a body, and reset leaves them unchanged; while their
	 * difference is not positive, both scale methods return 0.
	 */
	private int bodyEndFilePosition = 0;

	/** 网页文档对应的根标签树 */
	private TagTreeBean rootTagTree = null;
	/** body标签对应的标签树 */
	private TagTreeBean bodyTagTree = null;
	/** 标签流管理器 */
	public StringAffterTagStorage stringAffterTagStorage = null;
	/**
	 * Set by initialize and initializeStringStorage when loading fails, and cleared by reset.
	 */
	private boolean error = false;

	public WebPageManager(EpubSourceRead epubRead) {
		this.error = false;
		this.webPageFilePath = null;
		this.epubRead = epubRead;
		// Created once per manager and kept across reset; only recycle releases it.
		this.stringAffterTagStorage = new StringAffterTagStorage();
	}

	/**
	 * 将网页文档中的相对路径转换为绝对路径
	 * 
	 * @param relativePath
	 * @return 路径为空时返回空字符串，网页文档路径未知时返回null
	 */
	public String getAbsolutePath(String relativePath) {
		// Resolves against the page file's directory; for example, page "OEBPS/text/ch1.html" and
		// "../images/a.png" climb to "OEBPS/text", whose parent gives "OEBPS/images/a.png".
		String absolutePath;
		File tempFile = null;
		if (TextUtils.isEmpty(relativePath))
			return "";
		absolutePath = null;
		if (webPageFilePath != null) {
			tempFile = new File(webPageFilePath);
			// Only one leading "./" is removed.
			if (relativePath.startsWith("./"))
				relativePath = relativePath.substring(2);
			while (relativePath.startsWith("../")) {
				relativePath = relativePath.substring(3);
				// Each "../" climbs one level, but climbing stops at the top, so extra "../"
				// segments are dropped.
				if (tempFile.getParentFile() != null)
					tempFile = tempFile.getParentFile();
			}
			// A leading slash already supplies the separator, so the path is appended without
			// another "/".
			if (relativePath.startsWith("/")) {
				if (tempFile.getParent() == null) {
					absolutePath = relativePath;
				} else {
					absolutePath = tempFile.getParent() + relativePath;
				}
			} else {
				if (tempFile.getParent() == null) {
					absolutePath = relativePath;
				} else {
					absolutePath = tempFile.getParent() + "/" + relativePath;
				}
			}
		}
		return absolutePath;
	}

	/**
	 * 根据提供的网页文档字节数据，查询出对应的源tag
	 * 
	 * @param filePosition
	 * @return
	 */
	public TagRawBean getTagRaw(int filePosition) {
		// Requires a successful initialize, because bodyTagTree is null until a body is found.
		return bodyTagTree.getTagRaw(filePosition);
	}

	/**
	 * 将索引数组转换为网页文档字节
	 * 
	 * @param indexArray
	 * @return
	 */
	public int getWebPagePosition(int[] indexArray) {
		// The array is [own index of root, child indexes..., 0 for start tag or 1 for end tag,
		// char offset or -1], as built by getTreeIndexArray. For example, [0,2,1,0,5] goes to root
		// child 2, then its child 1, then that child's start tag, and returns the stored position
		// at charStorageStartIndex+5. Any mismatch returns 0.
		int position = 0;
		TagTreeBean tempTagTree = rootTagTree;
		//除去末尾两个索引数据，剩下的是标签树索引
		int index = indexArray.length - 2;
		boolean arrayError = false;
		//从第二个索引开始逐层向下，查找到相关文本可能存在的标签树
		for (int i = 1; i < index; i++) {
			if (tempTagTree.children != null && indexArray[i] < tempTagTree.children.size()) {
				tempTagTree = tempTagTree.children.get(indexArray[i]);
			} else {
				arrayError = true;
				break;
			}
		}
		// index > 0 requires at least three entries; an offset below -1 also gives 0.
		if (!arrayError && index > 0 && indexArray[indexArray.length - 1] >= -1) {
			TagRawBean tempTagRaw;
			if (indexArray[indexArray.length - 2] == 0) {
				tempTagRaw = tempTagTree.startTagRaw;
			} else {
				tempTagRaw = tempTagTree.endTagRaw;
			}
			// -1 selects the tag itself, so the tag's first byte is returned instead of a text
			// character.
			if (indexArray[indexArray.length - 1] == -1) {
				position = tempTagRaw.startFilePosition;
			} else {
				position = stringAffterTagStorage
						.getPosition(tempTagRaw.charStorageStartIndex + indexArray[indexArray.length - 1]);
			}
		}
		return position;
	}

	/**
	 * 将网页文档字节索引转换为节点索引
	 * 
	 * @param position
	 * @return
	 */
	public String getTreeIndexArray(int position) {
		// Inverse of getWebPagePosition; returns an empty string when no tag covers the position.
		StringBuilder indexArray = new StringBuilder();
		TagRawBean tempTagRaw = getTagRaw(position);

		if (tempTagRaw != null) {
			if (tempTagRaw.type == TagRawBean.TYPE_START) {
				indexArray.append(0);
			} else {
				indexArray.append(1);
			}
			indexArray.append(',');
			// A position inside the tag markup, or a tag with no stored text (negative start
			// index), gives offset -1.
			if (tempTagRaw.startFilePosition <= position && tempTagRaw.endFilePosition >= position) {
				indexArray.append(-1);
			} else if (tempTagRaw.charStorageStartIndex < 0) {
				indexArray.append(-1);
			} else {
				// The offset is relative to the tag's first stored character.
				indexArray.append(stringAffterTagStorage.findIndex(tempTagRaw.charStorageStartIndex,
						tempTagRaw.charStorageEndIndex, position) - tempTagRaw.charStorageStartIndex);
			}
			// Prepends each ancestor's indexInParent up to the root, so the string begins with the
			// root's own index, which getWebPagePosition skips.
			TagTreeBean tempTagTree = tempTagRaw.parentTagTree;
			while (tempTagTree != null) {
				indexArray.insert(0, ',');
				indexArray.insert(0, tempTagTree.indexInParent);
				tempTagTree = tempTagTree.parent;
			}
		}
		return indexArray.toString();
	}

	/**
	 * 根据网页id初始化对应的网页文档
	 * 
	 * @param id
	 */
	public void initialize(int id) {
		// reset runs first so the previous tree is recycled. On success, the body range runs from
		// the end of the opening body tag to the start of the closing one, and the whole page text
		// is loaded from the root start tag.
		this.reset();
		this.id = id;
		if (epubRead != null) {
			webPageFilePath = epubRead.getWebPagePath(this.id);
			if (TextUtils.isEmpty(webPageFilePath)) {
				PLog.e("WebPageManager找不到相应的文件");
				error = true;
			} else {
				rootTagTree = epubRead.getTagTree(webPageFilePath); // 创建对象树
				if (rootTagTree == null) {
					error = true;
				} else {
					//由于整个文件使用的应该都是body标签，因此直接取用body标签树
					bodyTagTree = rootTagTree.getFirstSpecifiedTagTree("body");
					if (bodyTagTree == null) {
						error = true;
					} else {
						bodyStartFilePosition = bodyTagTree.startTagRaw.endFilePosition;
						bodyEndFilePosition = bodyTagTree.endTagRaw.startFilePosition;

						//预先读取数据到标签流管理器
						error = !epubRead.getStringToStorage(webPageFilePath, rootTagTree.startTagRaw,
								stringAffterTagStorage);
					}
				}
			}
		}
	}

	/**
	 * Takes a percentage from 0 to 100. For example, with body 100..1100 and scale 25, the result
	 * is 100 + 1000*25/100 = 350; results are clamped into the body range.
	 */
	public int getBodyCharOffsetByBodyScale(float bodyScale) {
		int ret = 0;
		if (bodyEndFilePosition - bodyStartFilePosition <= 0)
			ret = 0;
		else {
			ret = bodyStartFilePosition
					+ (int) ((bodyEndFilePosition - bodyStartFilePosition) * bodyScale / 100);
			if (bodyEndFilePosition <= ret)
				ret = bodyEndFilePosition;
			if (bodyStartFilePosition >= ret)
				ret = bodyStartFilePosition;
		}
		return ret;
	}

	/**
	 * Returns a fraction from 0 to 1, not a percentage; for example, position 350 in body
	 * 100..1100 gives 0.25. Out-of-body positions are clamped first.
	 */
	public float getBodyScaleByFilePosition(int filePosition) {
		float percentage = 0;
		if (bodyEndFilePosition - bodyStartFilePosition <= 0)
			percentage = 0;
		else {
			if (bodyEndFilePosition <= filePosition)
				filePosition = bodyEndFilePosition;
			if (bodyStartFilePosition >= filePosition)
				filePosition = bodyStartFilePosition;
			percentage = 1.0f * (filePosition - bodyStartFilePosition)
					/ (bodyEndFilePosition - bodyStartFilePosition);
			percentage = 1 > percentage ? percentage : 1;
			percentage = 0 < percentage ? percentage : 0;
		}
		return percentage;
	}

	public int getBodyEndCharPosition() {
		return bodyEndFilePosition;
	}

	public char getChar(int index) {
		return stringAffterTagStorage.getChar(index);
	}

	public int getPosition(int index) {
		return stringAffterTagStorage.getPosition(index);
	}

	/**
	 * null from the storage means the tag's range is not loaded, so the storage is reloaded around
	 * the tag and read again; null is returned if the reload fails.
	 */
	public int[] getPositionArray(TagRawBean tagRaw) {
		int[] array = stringAffterTagStorage.getPositionArray(tagRaw.charStorageStartIndex,
				tagRaw.charStorageEndIndex);
		if (array == null) {
			this.initializeStringStorage(tagRaw);
			if (this.error)
				return null;
			array = stringAffterTagStorage.getPositionArray(tagRaw.charStorageStartIndex,
					tagRaw.charStorageEndIndex);
		}
		return array;
	}

	/**
	 * Same reload-and-retry pattern as getPositionArray, for characters.
	 */
	public char[] getCharArray(TagRawBean tagRaw) {
		char[] charArray = stringAffterTagStorage.getCharArray(tagRaw.charStorageStartIndex,
				tagRaw.charStorageEndIndex);
		if (charArray == null) {
			this.initializeStringStorage(tagRaw);
			if (this.error)
				return null;
			charArray = stringAffterTagStorage.getCharArray(tagRaw.charStorageStartIndex,
					tagRaw.charStorageEndIndex);
		}
		return charArray;
	}

	/**
	 * 获取源tag对应的文本，若标签流管理器中没有则重新读取
	 * 
	 * @param tagRaw
	 */
	public String getString(TagRawBean tagRaw) {
		// Same reload-and-retry pattern, returning the text as a String.
		String str = stringAffterTagStorage.getString(tagRaw.charStorageStartIndex,
				tagRaw.charStorageEndIndex);
		if (str == null) {
			this.initializeStringStorage(tagRaw);
			if (this.error)
				return null;
			str = stringAffterTagStorage.getString(tagRaw.charStorageStartIndex,
					tagRaw.charStorageEndIndex);
		}
		return str;
	}

	/**
	 * 预读取操作，以tagRaw为本次阅读的起始去初始化本次阅读所需要的字符信息
	 * 
	 * @param tagRaw
	 */
	public void initializeStringStorage(TagRawBean tagRaw) {
		// Marks every tag from the body start onward as unloaded, then loads from a tag that ends
		// at least preNeedSize file positions before tagRaw ends. For example, a tag ending at
		// 50000 walks back through previewRawBean to the first tag ending at or before 15867.
		int loadFromPosition = 0;
		int tagEndPosition = 0;
		int preNeedSize = 34133;
		TagRawBean tempTagRaw = bodyTagTree.startTagRaw;
		while (tempTagRaw != null) {
			// -2 marks an unloaded range; getTreeIndexArray treats any negative start index as
			// offset -1.
			tempTagRaw.charStorageStartIndex = -2;
			tempTagRaw.charStorageEndIndex = -2;
			tempTagRaw = tempTagRaw.nextRawBean;
		}
		tempTagRaw = tagRaw;
		tagEndPosition = tempTagRaw.endFilePosition;
		loadFromPosition = tagEndPosition - preNeedSize;
		// When the window would start before the file, loading starts at the root start tag;
		// running off the chain does the same.
		if (loadFromPosition < 0) {
			tempTagRaw = rootTagTree.startTagRaw;
		} else {
			while (tempTagRaw != null && tempTagRaw.endFilePosition > loadFromPosition) {
				tempTagRaw = tempTagRaw.previewRawBean;
			}
			if (tempTagRaw == null)
				tempTagRaw = rootTagTree.startTagRaw;
		}

		this.error = !epubRead.getStringToStorage(webPageFilePath, tempTagRaw, stringAffterTagStorage);
	}

	/**** 以下为取出网页文档的相关基础信息 ****/
	public String getTitle() {
		// Gives "" when there is no tree or title tag; getString may reload the storage and gives
		// null if that fails.
		String title = "";
		TagTreeBean titleTagTree;
		if (this.rootTagTree != null) {
			titleTagTree = this.rootTagTree.getFirstSpecifiedTagTree("title");
			if (titleTagTree != null && titleTagTree.startTagRaw != null)
				title = this.getString(titleTagTree.startTagRaw);
		}
		return title;
	}

	public int getId() {
		return id;
	}

	public TagTreeBean getRootTagTree() {
		return rootTagTree;
	}

	public TagTreeBean getBodyTagTree() {
		return bodyTagTree;
	}

	public boolean isError() {
		return error;
	}

	/**
	 * 重置数据信息
	 */
	public void reset() {
		// Restores the unset id -1000 and recycles the tree; the storage and body positions are
		// kept.
		this.id = -1000;

		this.bodyTagTree = null;
		if (this.rootTagTree != null) {
			this.rootTagTree.recycle();
			this.rootTagTree = null;
		}
		this.error = false;
		this.webPageFilePath = null;
	}

	/**
	 * After this, a later initialize only resets, because epubRead is null.
	 */
	public void recycle() {
		reset();
		epubRead = null;
		stringAffterTagStorage.recycle();
	}
}
