/*
 * Adapts an EPUB source reader to the ContentManager reading interface, turning each web page of
 * the book into paragraphs of word, character and image items. Two WebPageManager instances share
 * one EpubSourceRead: one holds the active parsed page and the other keeps the previously parsed
 * page, and jumpWebPage swaps them. Almost every navigation or lookup method calls jumpWebPage
 * first, so these calls can change which page webPageManager holds. Paragraphs are built by
 * walking the raw tag chain forward or backward from a starting tag. Reading positions are saved
 * to history and bookmarks as a tree index string and resolved back to a file position when the
 * book is reopened.
 */
package com.dravirio.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenrora.R;
import com.fenrora.api.core.Book;
import com.fenrora.core.util.PathHolder;
import com.fenrora.data.HistoryManagement;
import com.fenrora.mine.CheckExperience;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.Utility;
import com.dravirio.ReadCover;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.ContentTagBean;
import com.dravirio.bean.ImageBean;
import com.dravirio.bean.NewMarkPointBean;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.bean.TagRawBean;
import com.dravirio.read.ContentManager;
import com.dravirio.read.ContentParagraph;
import com.dravirio.read.NewMarkManagement;
import com.dravirio.util.PLog;
import com.dravirio.util.Utils;

import java.io.File;
import java.io.InputStream;

public class EpubContentManager extends ContentManager {
	
	private EpubSourceRead epubRead = null;
	private WebPageManager webPageManager = null;
	/**
	 * Holds the page parsed before the active one, so going back to it only swaps references in
	 * jumpWebPage instead of parsing again.
	 */
	private WebPageManager cacheWebPageManager = null;	
	
	/**
	 * Decoded lazily by getDamagedImage and released in recycle.
	 */
	private Bitmap damagedImage = null;
		
	public EpubContentManager(Context context) {
		super(context);
		
		epubRead = new EpubSourceRead();
		webPageManager = new WebPageManager(epubRead);
		cacheWebPageManager = new WebPageManager(epubRead);
	}
	
	
	@Override
	public boolean setAndAnalyseFile(String fullName) {
		return epubRead.setAndAnalyseFile(fullName);
	}


	@Override
	public int getWebPageNum() {
		return epubRead.allWebPageNum;
	}


	@Override
	public String getFileFullName() {
		return epubRead.getFileFullName();
	}


	@Override
	public InputStream getImageInputStream(String fullName) {
		return epubRead.getFileInputStream(fullName);
	}


	@Override
	public MarkPointBean[] getChapters() {
		return epubRead.getChapters();
	}


	@Override
	public Bitmap getDamagedImage() {
		if(damagedImage == null){
			damagedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.damaged_image);
		}
		return damagedImage;
	}


	@Override
	public int getPositionScale(int webPageId, int filePosition) {

		if(!jumpWebPage(webPageId)){
			return 0;
		}else{
			// Maps the book onto a 0..10000 scale with an equal slice per page; with 4 pages the
			// slice is 2500, so page 2 at body scale 0.5 gives 2*2500 + 0.5*2500 = 6250.
			float inteval = (float) 10000 / epubRead.allWebPageNum;
			return Math.round(webPageId * inteval
					+ webPageManager.getBodyScaleByFilePosition(filePosition)
					* inteval);
		}
	}


	public String getWebpageTreeIndexArray(int webPageId, int filePosition) {
		if(!jumpWebPage(webPageId)){
			return "";
		}else{
			return webPageManager.getTreeIndexArray(filePosition);
		}
	}

	@Override
	public String getWebPageFullPath(int webPageId) {
		return epubRead.getWebPagePath(webPageId);
	}

	@Override
	public String getWebPageTitle(int webPageId) {
		if(!jumpWebPage(webPageId)){
			return "";
		}
		return webPageManager.getTitle();
	}


	@Override
	public int getWebPageFilePosition(int webPageId, float scale) {

		if(!jumpWebPage(webPageId)){
			return 0;
		}else{
			return webPageManager.getBodyCharOffsetByBodyScale(scale);
		}
	}


	@Override
	public int getWebPagePosition(int webPageId, int[] indexArray) {
		if(webPageManager.getId()!=webPageId){
			if(!jumpWebPage(webPageId)){
				return -1;
			}
		}
		// Returns -1 above when the page cannot be loaded, so callers can tell that apart from a
		// real position.
		return webPageManager.getWebPagePosition(indexArray);
	}


	@Override
	public int getWebPageId(int webPageId, String fullName) {
		if(webPageManager.getId()!=webPageId){
			if(!jumpWebPage(webPageId)){
				return -1;
			}
		}
		// The name is resolved by the active page's manager, so the matching page must be loaded
		// before the lookup.
		fullName = webPageManager.getAbsolutePath(fullName);
		return epubRead.getWebPageId(fullName);
	}


	/**
	 * 返回webPageId网页文档中保存filePosition字符位置的段落，如果该位置将的段落没有显示内容，则就近寻找显示内容
	 */
	@Override
	public ContentParagraph locationData(int webPageId, int filePosition) {
		//加载正确的网页
		if(webPageManager.getId()!=webPageId){
			// A page that fails to load is skipped for the next one, and the position restarts at
			// 0 because the old offset belongs to another page; null once past the last page.
			int webPageNum = getWebPageNum();
			while(!jumpWebPage(webPageId)){
				if(++webPageId<webPageNum){
					filePosition = 0;
				}else{
					return null;
				}
			}
		}
		
		TagRawBean tagRaw = webPageManager.getTagRaw(filePosition);
		
		if(tagRaw!=null && tagRaw.hasParentBodyTag()){
			// Walks backward through previewRawBean to the nearest tag for which isReturnTag
			// holds, so the paragraph is built from that tag rather than from the middle of the
			// position's tag.
			while(!tagRaw.isReturnTag()){
				tagRaw = tagRaw.previewRawBean;
			}
		}else{//找不到合适的标签位置，选择一个合适的
			tagRaw = webPageManager.getBodyTagTree().startTagRaw;
			// With no usable tag, a position past the body start tag jumps to the end of the body
			// and walks back the same way; otherwise reading starts at the body start.
			if(tagRaw.endFilePosition<filePosition){
				PLog.w("ContentManager\t找不到合适的标签位置，跳转到结尾位置");
				tagRaw = webPageManager.getBodyTagTree().endTagRaw;
				while(!tagRaw.isReturnTag()){
					tagRaw = tagRaw.previewRawBean;
				}
			}else{
				PLog.w("ContentManager\t找不到合适的标签位置，跳转到开始位置");
			}
		}
		
		ContentParagraph resultParagraph = getNextParagraph(webPageId, initTagContent(tagRaw));
		
		// A forward build yields null when it finds no new tag content, for example at the end of
		// the body, so a backward build from the same tag is tried.
		if(resultParagraph==null){
			resultParagraph = getPreviousParagraph(webPageId, initTagContent(tagRaw));
		}
		
		//如果当前的段落没有显示内容，则就近查找
		ContentParagraph temp = resultParagraph;
		// Moves forward past paragraphs with no show content; if it runs out, searches backward
		// from the first result instead, and if both fail the first result is returned unchanged,
		// which may be null.
		while(temp!=null){
			if(!temp.hasShowContent()){
				temp = getNextParagraph(temp);
			}else{
				break;
			}
		}
		if(temp==null){
			temp = resultParagraph;
			while(temp!=null){
				if(!temp.hasShowContent()){
					temp = getPreviousParagraph(temp);
				}else{
					break;
				}
			}
			if(temp!=null){//往前找到有充实内容的段落
				resultParagraph = temp;
			}
		}else{//往后找有充实内容的段落
			resultParagraph = temp;
		}
				
		return resultParagraph;
	}


	@Override
	public ContentParagraph getFirstParagraph(int webPageId) {
		ContentParagraph firstParagraph = null;	
		// The upper bound is checked before jumping, and the active page is reused without a
		// bounds check.
		if(webPageManager.getId()==webPageId || (webPageId < epubRead.allWebPageNum && jumpWebPage(webPageId))){
			ContentTagBean firstBodyTag = initTagContent(webPageManager.getBodyTagTree().startTagRaw);
			firstParagraph = getNextParagraph(webPageId, firstBodyTag);
		}	
		return firstParagraph;
	}
	
	@Override
	public ContentParagraph getNextParagraph(ContentParagraph curParagraph) {
		ContentParagraph nextParagraph = null;
		
		int webPageId = curParagraph.webPageId;
		
		if(webPageManager.getId()==curParagraph.webPageId || jumpWebPage(webPageId)){
			ContentTagBean lastContentTag = curParagraph.getLastContentTag();		
			// A paragraph ending on the body end tag has no successor within this page, so null is
			// returned.
			if(!lastContentTag.getTagRaw().isEndBodyTag()){
				nextParagraph = getNextParagraph(webPageId, lastContentTag);
			}//if不是倒数第二个contentTag，直接获取下一段落
		}
		return nextParagraph;
	}


	private ContentParagraph getNextParagraph(int webPageId, ContentTagBean startTagContent) {
		
		EpubParagraph nextParagraph = new EpubParagraph();
		nextParagraph.webPageId = webPageId;
		
		nextParagraph.contentTagList.add(startTagContent);
		while(! nextParagraph.isParagraphEnd()){//当paragraph不是段尾，加载下一个
			// Each pass appends the raw tag following the current last tag until isParagraphEnd
			// holds or the chain ends.
			TagRawBean tagRaw = nextParagraph.contentTagList.get(nextParagraph.contentTagList.size()-1).getTagRaw().nextRawBean;
			if(tagRaw==null){//退出循环
				break;
			}
			ContentTagBean temp = initTagContent(tagRaw);
			nextParagraph.contentTagList.add(temp);
		}

		// A paragraph without new tag content is dropped, so callers receive null instead of an
		// empty paragraph.
		if(!nextParagraph.hasNewTagContent()){
			PLog.w("ContentManager\t找不到合适的段落内容");
			nextParagraph = null;
		}
		return nextParagraph;
	}
	

	@Override
	public ContentParagraph getLastParagraph(int webPageId) {
		ContentParagraph lastParagraph = null;
		
		// Only the lower bound is checked here; jumpWebPage rejects ids at or past the page count.
		if(webPageManager.getId()==webPageId || (webPageId>=0 && jumpWebPage(webPageId))){
			ContentTagBean lastBodyTag = initTagContent(webPageManager.getBodyTagTree().endTagRaw);
			lastParagraph = getPreviousParagraph(webPageId, lastBodyTag);
		}
		
		return lastParagraph;
	}
	
	@Override
	public ContentParagraph getPreviousParagraph(ContentParagraph curParagraph) {
		ContentParagraph previousParagraph = null;
		
		int webPageId = curParagraph.webPageId;
		
		if(webPageManager.getId()==curParagraph.webPageId || jumpWebPage(webPageId)){
			ContentTagBean lastContentTag = curParagraph.getFirstContentTag();		
			// A paragraph starting at the body start tag has no predecessor within this page, so
			// null is returned.
			if(!lastContentTag.getTagRaw().isStartBodyTag()){
				previousParagraph = getPreviousParagraph(webPageId, lastContentTag);
			}//if不是第二个contentTag，直接获取前一段落
		}
		return previousParagraph;
	}
	
	
	private ContentParagraph getPreviousParagraph(int webPageId, ContentTagBean startTagContent) {
		
		EpubParagraph previousParagraph = new EpubParagraph();
		previousParagraph.webPageId = webPageId;
		
		previousParagraph.contentTagList.add(startTagContent);
		// Earlier tags are inserted at index 0, so the starting tag stays last and the list keeps
		// reading order.
		while(!previousParagraph.isParagraphStart()){//当paragraph不是段首，加载前一个
			TagRawBean tagRaw = previousParagraph.contentTagList.get(0).getTagRaw().previewRawBean;
			if(tagRaw==null){//退出循环
				break;
			}
			ContentTagBean temp = initTagContent(tagRaw);
			previousParagraph.contentTagList.add(0, temp);
		}
		if(!previousParagraph.hasNewTagContent()){
			previousParagraph = null;
		}
		return previousParagraph;
	}

	/**
	 * 
	 * @param tagRaw 标签即继承的tagRaw
	 */
	private ContentTagBean initTagContent(TagRawBean tagRaw){
		ContentTagBean tempTagContent = new ContentTagBean(tagRaw);
		// When the tag carries a source string, one item at the tag's start position holds an
		// ImageBean whose path is resolved against the current page.
		String srcString = tempTagContent.getTagContent();
		if(srcString != null){
			ContentItemBean tempContentItem = new ContentItemBean();
			tempContentItem.filePosition = tagRaw.startFilePosition;
			ImageBean image = new ImageBean(webPageManager.getAbsolutePath(srcString));			
			//加载图片的宽高,判断宽高是否合适
			if(tempTagContent.isImage() && image.path.length()>0){
				// For image tags with a non-empty path the dimensions come from the outWidth and
				// outHeight of the options returned by Utils.readSizeBitmap; if the stream is null
				// they keep their defaults.
				InputStream is = epubRead.getFileInputStream(image.path);
				if(is!=null){
					BitmapFactory.Options opt = Utils.readSizeBitmap(is);
					image.width = opt.outWidth;
					image.height = opt.outHeight;
				}
			}		
			tempContentItem.image = image;		
			tempTagContent.addContentItem(tempContentItem);
		}
		
		// Splits the tag's text into items: runs of ASCII letters and digits, with an apostrophe
		// allowed after at least one of them, form one word, and every other character becomes its
		// own item, each positioned at its first character's file offset; "don't go" gives
		// "don't", " " and "go".
		char[] fileCharArray = webPageManager.getCharArray(tagRaw);
		if(fileCharArray != null && fileCharArray.length>0){	
			int[] fileCharArrayPosition = webPageManager.getPositionArray(tagRaw);

			char tempChar;//当前check的字符
			StringBuilder wordString = new StringBuilder();
			int tempPosition = 0;
			ContentItemBean tempContentItem = null;
			try {

				for(int i=0;i < fileCharArray.length; i++){
	
					if(tempContentItem == null){
						tempContentItem = new ContentItemBean();
						tempPosition = fileCharArrayPosition[i];
					}
									
					tempChar = fileCharArray[i];//检查的字符
					
					if(tempChar>='0'&&tempChar<='9'//数字
							||tempChar >='A'&&tempChar<='Z'//大写字母
							||tempChar >='a'&&tempChar<='z'//小写字母
							||(wordString.length()>0 && tempChar=='\'')){//'
						
						wordString.append(tempChar);
					}else{
						// A pending word is flushed before the separator, and a fresh item is
						// started at the separator's own position.
						if(wordString.length()>0){
							tempContentItem.filePosition = tempPosition;
							tempContentItem.contentString = wordString.toString();
							wordString.delete(0,wordString.length());
							tempTagContent.addContentItem(tempContentItem);
							
							tempContentItem = new ContentItemBean();
							tempPosition = fileCharArrayPosition[i];
						}

						tempContentItem.filePosition = tempPosition;
						tempContentItem.contentString = String.valueOf(tempChar);
						tempTagContent.addContentItem(tempContentItem);
						
						tempContentItem = null;
					}
				}

				// Flushes a word that runs to the end of the text, since no separator followed it.
				if(wordString.length()>0){
					tempContentItem.filePosition = tempPosition;
					tempContentItem.contentString = wordString.toString();
					tempTagContent.addContentItem(tempContentItem);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

		}
		return tempTagContent;		
	}

	/**
	 * 加载指定章节到WebPageManager中
	 * @param webPageId
	 * @return true-加载成功，或已经是该章节的内容，false-加载失败
	 */
	private boolean jumpWebPage(int webPageId){
		
		if(webPageManager.getId()==webPageId){
			return true;
		}else if(cacheWebPageManager.getId()==webPageId){
			// The cached page is already parsed, so swapping makes it active and keeps the old
			// active page as the new cache.
			WebPageManager temp = webPageManager;
			webPageManager = cacheWebPageManager;
			cacheWebPageManager = temp;
			return true;
		}else if(webPageId>=0 && webPageId< epubRead.allWebPageNum){
			// Swaps first so the page being left becomes the cache, then reinitializes the former
			// cache with the new id.
			WebPageManager temp = webPageManager;
			webPageManager = cacheWebPageManager;
			cacheWebPageManager = temp;
			
			webPageManager.initialize(webPageId);

			if(webPageManager.isError()){
				PLog.e("ContentManager\t分析该章节内容时发生错误");
				// On error only the manager just initialized is reset; the previously active page
				// stays usable in the cache.
				webPageManager.reset();
				return false;
			}else{
				return true;
			}
		}else{//跳转页面错误
			PLog.e("ContentManager\t指定章节id超出范围");
			return false;
		}
	}


	@Override
	public AsyncTask<String, Void, Void> getSearchAsyncTask(ReadCover readCover) {
		return new SearchInEpub(epubRead.getEpubSource(),  readCover);
	}


	@Override
	public int getWebPageId(ReaderHistoryBean rh) {
		// The history record's bom value is the web page id; 0 means the start of the book when
		// there is no record.
		return rh == null ? 0 : rh.getBom();
	}


	@Override
	public int getPosition(ReaderHistoryBean rh) {
		int webPageId = 0;
		String indexArray = null;
		if(rh!=null){
			webPageId = rh.getBom();
			indexArray = rh.getDescribe();
			// A stored page id outside the book falls back to the first page, and its index string
			// is discarded with it.
			if(webPageId<0 || webPageId>=getWebPageNum()){
				webPageId = 0;
				indexArray = null;
			}
			// Saves the cover image to the path derived from the record's full path whenever a
			// record exists.
			epubRead.saveCover(CoverBuilder.getCoverFilePath(PathHolder.RES, rh.getFullpath()));
		}
		
		int[] nodes;
		// The description is the comma-separated tree index written by saveStatus, e.g. "3,1,0"
		// becomes {3,1,0}; a non-numeric entry throws NumberFormatException, and an empty one
		// defaults to {0,0}.
		if(!TextUtils.isEmpty(indexArray)){
			String[] indexStringArray = indexArray.split(",");
			nodes = new int[indexStringArray.length];
			for(int i=0; i<indexStringArray.length; i++){
				nodes[i] = Integer.valueOf(indexStringArray[i]);
			}
		}else{
			nodes = new int[]{0,0};
		}
		return getWebPagePosition(webPageId, nodes);
	}


	@Override
	public void saveStatus(Context context, Book book, PaperContentBean handlePaper) {
		ContentLineBean topLine = handlePaper.getFirstLine();
		// Nothing is saved when the paper has no first line.
		if(topLine!=null){
			String fullname = getFileFullName();
			ReaderHistoryBean rh = HistoryManagement.findReaderHistory(context, fullname);
			try {
				if(rh == null){//新建一条记录
					// A new record is created with the file's length and a name taken from the
					// book, or from its file name when the book has no name.
					rh = new ReaderHistoryBean(fullname, new File(fullname).length(), 0);
					if(TextUtils.isEmpty(book.getBookName())){
						rh.setBookName(Utility.getFileName(book.getFilePath(), false));
					}else{
						rh.setBookName(book.getBookName());
					}
				}
				rh.setBom(handlePaper.webPageId);
				rh.setLastReadFile(getWebPageFullPath(handlePaper.webPageId));
				rh.setPercent(handlePaper.percent);
				// Stores the position as the tree index of the top line's first character, which
				// getPosition later splits back into integers.
				rh.setDescribe(getWebpageTreeIndexArray(handlePaper.webPageId, topLine.getStartFilePosition()));		
				PLog.i("取记录 章节："+rh.getBom()+"，跳转的位置:"+rh.getDescribe());
				new CheckExperience(rh).start();
				HistoryManagement.addHistory(context, rh);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public boolean addBookmark(PaperContentBean curPaper) {
		boolean saveResult = false;
		NewMarkPointBean mp = new NewMarkPointBean();
		mp.bookType = "1";
		ContentLineBean topLine = curPaper.getFirstLine();
		if(topLine!=null){
			mp.chapterId = String.valueOf(curPaper.webPageId);
			mp.chapterName = getWebPageFullPath(curPaper.webPageId);
			mp.dateTime = String.valueOf(System.currentTimeMillis());
			mp.percent = curPaper.percentString;
			// Uses the same tree index form as saveStatus, so a bookmark can be resolved like a
			// history position.
			mp.offset = getWebpageTreeIndexArray(curPaper.webPageId, topLine.getStartFilePosition());
			mp.snapTxt = topLine.parentParagraph.getContentString(topLine.idInParent);
			PLog.i(mp.toString());
			try {
				saveResult = NewMarkManagement.addBookMark(getFileFullName(), mp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// False when the paper has no first line or saving throws.
		return saveResult;
	}
	

	@Override
	public void recycle() {
		// Both page managers are released before the source reader they share.
		if(cacheWebPageManager!=null)	cacheWebPageManager.recycle();
		if(webPageManager!=null)	webPageManager.recycle();
		if(epubRead!=null)	epubRead.recycle();

		// The bitmap is released only if it was decoded and is not already recycled.
		if(damagedImage!=null && !damagedImage.isRecycled())	damagedImage.recycle();		
	}

}
