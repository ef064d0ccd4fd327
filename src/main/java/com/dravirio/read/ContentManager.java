package com.dravirio.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fenrora.api.core.Book;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.dravirio.ReadCover;
import com.dravirio.bean.PaperContentBean;

import java.io.InputStream;

/**
 * 文本内容管理器的抽象类
 * 
 */
public abstract class ContentManager {
	protected Context context = null;

	public ContentManager(Context context) {
		this.context = context;
	}

	/**
	 * 获取WebPageManager的数量
	 * 
	 * @return WebPageManager的数量
	 */
	public int getWebPageNum() {
		// Default of one page. Override this where a file holds several web pages.
		return 1;
	}

	public abstract String getFileFullName();

	/**
	 * 设置需要解析的文档路径，并进行解析
	 * 
	 * @return 是否成功；
	 */
	public abstract boolean setAndAnalyseFile(String fileFullName);

	/**
	 * 获取对应WebPage的id
	 * 
	 * @return WebPage的id
	 */
	public abstract int getWebPageId(int pageScale, String cacheFilePath);

	/**
	 * 获取WebPage的绝对路径
	 * 
	 * @param webPageId
	 * @return
	 */
	public abstract String getWebPageFullPath(int webPageId);

	/**
	 * 获取WebPage的页面Title
	 * 
	 * @param webPageId
	 * @return
	 */
	public abstract String getWebPageTitle(int webPageId);

	/**
	 * 获取WebPage中指定文件位置对应的百分比
	 * 
	 * @param webPageId
	 * @param filePosition
	 * @return
	 */
	public abstract int getPositionScale(int webPageId, int filePosition);

	/**
	 * 获取WebPage指定百分比的字符在整个文档中的位置
	 * 
	 * @param webPageId
	 * @param pageScale
	 *            百分比
	 * @return
	 */
	public abstract int getWebPageFilePosition(int webPageId, float pageScale);

	/**
	 * 获得文件的详细目录数组
	 * */
	public abstract MarkPointBean[] getChapters();

	public abstract AsyncTask<String, Void, Void> getSearchAsyncTask(ReadCover readCover);

	/**
	 * 获取首段
	 * 
	 * @return ContentParagraph，根据情况由子类决定返回TextContentParagraph或ImageContentParagraph
	 */
	public abstract ContentParagraph getFirstParagraph(int filePosition);

	/**
	 * 获取末段
	 * 
	 * @return ContentParagraph，根据情况由子类决定返回TextContentParagraph或ImageContentParagraph
	 */
	public abstract ContentParagraph getLastParagraph(int filePosition);

	/**
	 * 获取下一段
	 * 
	 * @return ContentParagraph，根据情况由子类决定返回TextContentParagraph或ImageContentParagraph
	 */
	public abstract ContentParagraph getNextParagraph(ContentParagraph paragraph);

	/**
	 * 获取前一段
	 * 
	 * @return ContentParagraph，根据情况由子类决定返回TextContentParagraph或ImageContentParagraph
	 */
	public abstract ContentParagraph getPreviousParagraph(ContentParagraph paragraph);

	/**
	 * 定位到指定位置的段落
	 * 
	 * @return ContentParagraph，根据情况由子类决定返回TextContentParagraph或ImageContentParagraph
	 */
	public abstract ContentParagraph locationData(int chaperId, int filePosition);

	/**
	 * 挂接图片,epub需要该接口，txt不需要, 该接口用于实现只有在需要显示图片时才加载所需的图片
	 * 
	 * @param fileName
	 *            所需的图片的路径名
	 * @return
	 */
	public InputStream getImageInputStream(String fileName) {
		// Returns null by default. Formats without embedded images need not override it.
		return null;
	}

	/**
	 * 获取图片损坏或不存在时用于替代的图片
	 * 
	 * @return
	 */
	public Bitmap getDamagedImage() {
		// Returns null by default, meaning no replacement image is supplied.
		return null;
	}

	public abstract boolean addBookmark(PaperContentBean content);

	public abstract int getPosition(ReaderHistoryBean item);

	public abstract int getWebPageId(ReaderHistoryBean readerHistoryItem);

	public abstract int getWebPagePosition(int webPageId, int[] fileStartPosition);

	/**
	 * 保存当前文件阅读状态
	 * 
	 * @param context
	 * @param book
	 * @param content
	 */
	public abstract void saveStatus(Context context, Book book, PaperContentBean content);

	/** 回收各种资源 */
	public abstract void recycle();
}
