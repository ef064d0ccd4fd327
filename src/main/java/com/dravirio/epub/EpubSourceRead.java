/*
 * Reads an EPUB through one EpubSource and turns each HTML page into a chain of raw tags plus the
 * text found between them. setAndAnalyseFile must run first: it opens the file, loads the NCX
 * navigation and counts pages, and the other getters delegate to the same EpubSource. getTagTree
 * scans a page character by character, stamps every tag with character offsets, links the tags in
 * file order and builds a TagTreeBean; if that tree does not close, it inserts synthetic </p> end
 * tags and builds it again. getStringToStorage then rereads the page along that chain and passes
 * the text between each tag and the next to a StringAffterTagStorage, using dealWithChars to
 * collapse whitespace, drop comments and decode a few entities.
 */
package com.dravirio.epub;

import com.fenrora.reader.bean.MarkPointBean;
import com.dravirio.bean.TagRawBean;
import com.dravirio.bean.TagTreeBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Holds one EpubSource for its whole life; recycle hands it back for cleanup.
 */
public class EpubSourceRead {
	private EpubSource epubSource = null;
	//当前文件绝对路径名
	private String fileFullName="";
	/**
	 * Scanner states used by getTagTree and dealWithChars: TEXT is outside markup, TAG is inside a
	 * <...>, NOTE is inside a comment or a '<' still being checked for one, and ESCAPE is
	 * collecting an &...; entity.
	 */
	private static final byte  CHAR_TYPE_TEXT=0;
	private static final byte  CHAR_TYPE_TAG=1;
	private static final byte  CHAR_TYPE_NOTE=2;
	private static final byte  CHAR_TYPE_ESCAPE=3;
	//全部网页的个数
	public int allWebPageNum=0;
	
	public EpubSourceRead(){
		epubSource=new EpubSource();
	}
	
	/**
	 * Each step runs only if the one before it succeeded. The NCX is loaded only once the path is
	 * accepted, and allWebPageNum changes only when both steps pass. fileFullName keeps the path
	 * as given, while EpubSource gets the absolute form.
	 */
	public boolean setAndAnalyseFile(String epubFullName){
		boolean analyseStatus=false;
		File file=new File(epubFullName);
		fileFullName=epubFullName;
		analyseStatus=epubSource.setEpubFullName(file.getAbsolutePath());
		if(analyseStatus){
			analyseStatus=epubSource.setNcxFromEpub();
		}
		if(analyseStatus)
			allWebPageNum=epubSource.getNavPoints().size();		
		return 	analyseStatus;
	}
	
	public MarkPointBean[] getChapters(){
		MarkPointBean markPoint;
		// Builds one MarkPointBean per nav point, in NCX order. The second argument is the loop
		// index, so chapter k points at web page id k.
		MarkPointBean[] chapters=new MarkPointBean[epubSource.getNavPoints().size()];
		int i=0;
		for(EpubNcx.NavPoint navPoint : epubSource.getNavPoints()){
			markPoint=new MarkPointBean(1, i, 0, navPoint.title);
			chapters[i]=markPoint;
			i++;
		}
		return chapters;
	}
	//得到网页相对文件路径
	public String getWebPagePath(int webPageId) {
		return epubSource.getWebPagePath(webPageId);
	}
	/**
	 * 得到指定相对文件的输入流
	 * @param bookRelativePath 相对epub文件的相对路径
	 * @return
	 */
	public InputStream getFileInputStream(String bookRelativePath){
		return epubSource.getFileInputStream(bookRelativePath);
	}
	public String getFileFullName() {
		return fileFullName;
	}
	//得到网页目录
	public String getWebPageCatalogue(int webPageId) {
		return epubSource.getWebPageCatalogue(webPageId);
	}
	public EpubSource getEpubSource() {
		return epubSource;
	}
	//通过网页路径得到网页ID
	public int getWebPageId(String webPagePath) {
		return epubSource.getWebPageId(webPagePath);
	}
	//得到网页文件解压缩后文件大小
	public int getWebPageUncompressSize(int webPageId) {
		// The long size from EpubSource is narrowed to int by the cast, here and in
		// getWebPageCompressSize.
		return (int)epubSource.getWebPageUncompressSize(webPageId);
	}
	//得到网页文件压缩后文件大小
	public int getWebPageCompressSize(int webPageId) {
		return (int)epubSource.getWebPageCompressSize(webPageId);
	}	
	
	
	
	/**
	 * 取得开始、结束标签间的字符
	 * @param webPageFilePath 网页相对压缩包路径名
	 * @param currentTagRaw 开始TagRawBean
	 * @param stringAffterTagStorage 标签间字符存储处理主方法
	 * @return 返回true，成功；否则返回false。
	 */
	public boolean getStringToStorage(String webPageFilePath,
			TagRawBean currentTagRaw,StringAffterTagStorage stringAffterTagStorage) {
		// Walks the TagRawBean chain from currentTagRaw through nextRawBean. The reader only moves
		// forward, so the chain must be in rising file order, as buildTagTree links it. The result
		// is false only on an IOException; a full storage ends the walk early but still returns
		// true.
		boolean returnStatus=false;
		// Clears the storage so it holds only this call's text.
		stringAffterTagStorage.reset();
		InputStream inputStream=epubSource.getFileInputStream(webPageFilePath);
		if(inputStream!=null){
			BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream),1024);
			char[] buffer=null;
			// File offsets of the first and last characters now in buffer. An end of -1 means
			// nothing has been read yet, so the first read covers 0..readSize-1.
			int charsStartPosition=-1,charsEndPosition=-1;
			TempReadInfo tempReadInfo=null;
			try {
				buffer = new char[1024];
				tempReadInfo=new TempReadInfo();
				charsEndPosition=-1;
				returnStatus=true;
				do{
					// Tags whose charStorageStartIndex is -1 are skipped; the text is taken for
					// every other tag.
					if(currentTagRaw.charStorageStartIndex!=-1){
						tempReadInfo.reset();
						// The text range lies strictly between this tag's '>' and the next tag's
						// '<'. For example, a tag ending at 10 with the next starting at 25 gives
						// 11..24. Adjacent tags give 11..10, so the loop below does not run.
						tempReadInfo.startPosition=currentTagRaw.endFilePosition+1;
						tempReadInfo.endPosition=currentTagRaw.nextTagFilePosition-1;
						while(tempReadInfo.startPosition<=tempReadInfo.endPosition){
							// Reads whole blocks until the buffer reaches startPosition; blocks
							// that lie entirely before the range are simply overwritten. With
							// 1024-char reads, a start of 2000 needs two reads: 0..1023, then
							// 1024..2047.
							while(tempReadInfo.startPosition>charsEndPosition){
								int readSize=reader.read(buffer);
								charsStartPosition=charsEndPosition+1;
								charsEndPosition+=readSize;
							}
							// dealWithChars moves tempReadInfo.startPosition past what it
							// consumed, so this loop ends when the range is used up or the storage
							// reports full.
							dealWithChars(buffer, charsStartPosition, charsEndPosition, tempReadInfo,
									currentTagRaw, stringAffterTagStorage);
							if(tempReadInfo.readCharComplete)
								break;
						}
						// An entity still open when the range ends, such as "&abc" right before
						// the next tag, is stored as literal text. Its offset is chosen so that
						// its last character sits at endPosition. A half-checked comment start is
						// dropped instead, and reset clears it before the next tag.
						if(!tempReadInfo.readCharComplete&&tempReadInfo.charType==CHAR_TYPE_ESCAPE
								&&tempReadInfo.escapeSB.length()>0){
							if(!stringAffterTagStorage.addString(currentTagRaw, tempReadInfo.escapeSB.toString(),
									tempReadInfo.endPosition-(tempReadInfo.escapeSB.length()-1)))
								tempReadInfo.readCharComplete=true;
						}
						//存储已满，标记当前标签后停止读取
						if(tempReadInfo.readCharComplete){
							// The tag at which storage filled is marked -2 in both indexes, and
							// reading stops there.
							currentTagRaw.charStorageStartIndex=-2;
							currentTagRaw.charStorageEndIndex=-2;
							break;
						}
						// A tag that came in marked -2 but was read without filling the storage
						// goes back to -1.
						if(currentTagRaw.charStorageStartIndex==-2)
							currentTagRaw.charStorageStartIndex=-1;
					}
					currentTagRaw=currentTagRaw.nextRawBean;
				}while(currentTagRaw!=null);
			} catch (IOException e) {
				e.printStackTrace();
				returnStatus=false;
			}finally{
				try {
					reader.close();
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnStatus;
	}
	/**
	 * 处理缓冲区内的字符
	 * @param buffer 缓冲字符区
	 * @param charsStartPosition 缓冲区在文件中的开始位置
	 * @param charsEndPosition 缓冲区在文件中的结束位置
	 * @param tempReadInfo 临时读取信息类
	 * @param tagRaw 当前标签信息类
	 * @param stringAffterTagStorage 标签间字符存储处理主方法
	 */
	public void dealWithChars(char[] buffer,int charsStartPosition,int charsEndPosition,
			TempReadInfo tempReadInfo, TagRawBean tagRaw,StringAffterTagStorage stringAffterTagStorage){
		StringBuffer escapeSB=tempReadInfo.escapeSB;
		char ch;
		// Turns file offsets into buffer indexes and handles only where the buffer and the range
		// overlap. For a buffer 1024..2047 and a range 2000..2100, this processes indexes
		// 976..1023 and leaves startPosition at 2048 for the next call.
		int startIndex=(tempReadInfo.startPosition-charsStartPosition);
		int endIndex=Math.min(charsEndPosition, tempReadInfo.endPosition)-charsStartPosition;
		tempReadInfo.startPosition=Math.min(charsEndPosition, tempReadInfo.endPosition)+1;
		for (int i = startIndex; i <= endIndex; i++) {
			ch=buffer[i];
			switch (tempReadInfo.charType) {
			// Each run of whitespace, including char 12288, becomes one space, written only after
			// some other character (addEmpty). So whitespace at the start of a range is dropped
			// and "a \n b" is stored as "a b". '<' and '&' also set addEmpty, so a space after an
			// entity or a tag-like sequence is kept.
			case CHAR_TYPE_TEXT:
				switch (ch) {
				case ' ':
				case '\t':
				case '\n':
				case '\r':
				case 12288:
					if (tempReadInfo.addEmpty) {
						if(!stringAffterTagStorage.addChar(tagRaw, ' ', 
								charsStartPosition+i)){
							tempReadInfo.readCharComplete=true;
							return;
						}							
						tempReadInfo.addEmpty = false;
					}
					break;
				case '<':
					tempReadInfo.addEmpty = true;
					tempReadInfo.charType = CHAR_TYPE_NOTE;
					escapeSB.append('<');
					break;
				case '&':
					tempReadInfo.addEmpty = true;
					tempReadInfo.charType = CHAR_TYPE_ESCAPE;
					escapeSB.append("&");
					break;
				default:
					tempReadInfo.addEmpty = true;
					if(!stringAffterTagStorage.addChar(tagRaw, ch, 
							charsStartPosition+i)){
						tempReadInfo.readCharComplete=true;
						return;
					}						
					break;
				}
				break;
			// escapeSB holds the characters from '<' onward. A comment needs '!' as the second
			// character and '-' as the third and fourth. At the first mismatch the collected text
			// is stored as literal text, so "<a" is stored as "<a". After "<!--" matches,
			// characters are swallowed until the buffer ends in "-->".
			case CHAR_TYPE_NOTE:
				escapeSB.append(ch);
				switch (escapeSB.length()) {
				case 2:
					if ('!' != ch) {
						if(!stringAffterTagStorage.addString(tagRaw, escapeSB.toString(), 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
						escapeSB.delete(0, escapeSB.length());
						tempReadInfo.charType = CHAR_TYPE_TEXT;
					}
					break;
				case 3:
				case 4:
					if ('-' != ch) {
						if(!stringAffterTagStorage.addString(tagRaw, escapeSB.toString(), 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
						escapeSB.delete(0, escapeSB.length());
						tempReadInfo.charType = CHAR_TYPE_TEXT;	
					}
					break;
				default:
					if ('>' == ch && "-->".equals(escapeSB.substring(escapeSB.length()-3))) {
						escapeSB.delete(0, escapeSB.length());
						tempReadInfo.charType = CHAR_TYPE_TEXT;
					}
					break;
				}
				break;
			// Collects characters up to ';'. Recognised named or decimal entities become a single
			// character, and &nbsp;/&#160; produce nothing. Unknown ones such as "&eacute;" are
			// stored unchanged as text.
			case CHAR_TYPE_ESCAPE:
				escapeSB.append(ch);
				if(';'==ch){
					if(escapeSB.toString().equals("&nbsp;")||
							escapeSB.toString().equals("&#160;") ){//空格，不输出
					}else if(escapeSB.toString().equals("&lt;")||
							escapeSB.toString().equals("&#60;") ){//<
						if(!stringAffterTagStorage.addChar(tagRaw, '<', 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
					}else if(escapeSB.toString().equals("&gt;")||
							escapeSB.toString().equals("&#62;") ){//>
						if(!stringAffterTagStorage.addChar(tagRaw, '>', 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
					}else if(escapeSB.toString().equals("&quot;")||
							escapeSB.toString().equals("&#34;") ){//"
						if(!stringAffterTagStorage.addChar(tagRaw, '\"', 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
					}else if(escapeSB.toString().equals("&copy;")||
							escapeSB.toString().equals("&#169;") ){//©
						if(!stringAffterTagStorage.addChar(tagRaw, '©', 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
					}else if(escapeSB.toString().equals("&reg;")||
							escapeSB.toString().equals("&#174;") ){//®
						if(!stringAffterTagStorage.addChar(tagRaw, '®', 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
					}else if(escapeSB.toString().equals("&trade;")||
							escapeSB.toString().equals("&#8482;") ){//商标
						if(!stringAffterTagStorage.addChar(tagRaw, '™', 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
					}else if(escapeSB.toString().equals("&amp;")||
							escapeSB.toString().equals("&#38;") ){//&
						if(!stringAffterTagStorage.addChar(tagRaw, '&', 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}												
					}else{
						if(!stringAffterTagStorage.addString(tagRaw, escapeSB.toString(), 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}						
					}
					escapeSB.delete(0, escapeSB.length());
					tempReadInfo.charType = CHAR_TYPE_TEXT;						
				}else if('&'==ch){
					escapeSB.deleteCharAt(escapeSB.length()-1);
					if(!stringAffterTagStorage.addString(tagRaw, escapeSB.toString(), 
							charsStartPosition+i-escapeSB.length())){
						tempReadInfo.readCharComplete=true;
						return;
					}					
					escapeSB.delete(0, escapeSB.length());
					escapeSB.append(ch);
				}else{
					// Seven characters without ';' are written out as text, and scanning returns to
					// text mode.
					if(escapeSB.length()>=7){
						if(!stringAffterTagStorage.addString(tagRaw, escapeSB.toString(), 
								charsStartPosition+i-(escapeSB.length()-1))){
							tempReadInfo.readCharComplete=true;
							return;
						}						
						escapeSB.delete(0, escapeSB.length());
						tempReadInfo.charType = CHAR_TYPE_TEXT;							
					}
				}
				break;
			}
		}
	}	
	 /**
     * 读取网页中的标签，取得含有顺序关系和包含关系的标签树，并将进行检错。
     * @param webPageFilePath 网页相对压缩包路径名
     * @return 返回标签树根标签(TagTreeBean类对象)；如果没有标签，则返回null。
     */
    public TagTreeBean getTagTree(String webPageFilePath) {
        // Returns null when the file cannot be opened, when the repaired tree is still incomplete,
        // or when any exception is thrown while parsing.
        TagTreeBean rootTagTree=null;
        TagRawBean currentTagRaw=null;
        InputStream inputStream=epubSource.getFileInputStream(webPageFilePath);
        if(inputStream!=null){
            ArrayList<TagRawBean> tagRaws = new ArrayList<TagRawBean>(100);
            BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream),1024);
            char[] buffer=new char[1024];
            char ch;            
            try {
                StringBuffer tagSB=new StringBuffer(1000);//暂存tag字符    
                byte charType=CHAR_TYPE_TEXT;
                int readSize;
                // A running count of characters read, starting at -1 so the first character is
                // offset 0; every tag position comes from it.
                int bufferNum=-1;
                while(true){
                    readSize=reader.read(buffer);
                    if(readSize<0)break;
                    for(int i=0;i<readSize;i++){
                        bufferNum++;
                        ch=buffer[i];
                        switch (charType) {
                            case CHAR_TYPE_TEXT:
                                // Each '<' in text starts a new raw tag and gives the previous tag
                                // its nextTagFilePosition. buildTagTree sets that value again for
                                // tags that are kept.
                                if ('<' == ch) {
                                	if(currentTagRaw!=null)
                                		currentTagRaw.nextTagFilePosition=bufferNum;
                                    currentTagRaw=new TagRawBean();
                                    currentTagRaw.startFilePosition=bufferNum;
                                    tagSB.delete(0, tagSB.length());
                                    charType = CHAR_TYPE_TAG;
                                }
                                break;
                            case CHAR_TYPE_TAG:
                                switch(ch){
                                    // Line breaks inside a tag become spaces, so tagString stays
                                    // on one line.
                                    case '\n':
                                    case '\r':
                                        tagSB.append(' ');
                                        break;
                                    // If the text so far starts with "!--", this is a comment. i
                                    // and bufferNum are stepped back so the same character is
                                    // handled again in NOTE state. Otherwise the earlier '<' is
                                    // dropped and a new tag starts here.
                                    case '<':	
										if(tagSB.length()>=3&&
												"!--".equals(tagSB.substring(0,3))){
				                            charType = CHAR_TYPE_NOTE;
			                                i--;
			                                bufferNum--;
                                            break;
                                        }else{
    										currentTagRaw=new TagRawBean();
                                            currentTagRaw.startFilePosition=bufferNum;
                                            tagSB.delete(0, tagSB.length());	
                                            break;
                                        }
                                    case '>':
                                    	if(tagSB.length()>=3&&
												"!--".equals(tagSB.substring(0,3))){
				                            charType = CHAR_TYPE_NOTE;
				                			i--;
			                                bufferNum--;
                                            break;
                                        }else{
	                                    	// Records the '>' offset and the trimmed inner text;
	                                    	// "<p class=x>" gives "p class=x". Only empty text, or
	                                    	// text that HtmlTagUtil.parseTagRaw rejects, stays out
	                                    	// of the list.
	                                    	currentTagRaw.endFilePosition=bufferNum;
	                                        currentTagRaw.tagString=tagSB.toString().trim();
	                                        if(currentTagRaw.tagString.length()>0){
	                                            if(HtmlTagUtil.parseTagRaw(currentTagRaw)){//如果是正常的标签，将其加入标签列表
	                                                tagRaws.add(currentTagRaw);
	                                            }else
	                                                currentTagRaw=null;
	                                        }
	                                        charType = CHAR_TYPE_TEXT;
	                                        break;
                                        }
                                    default:
                                        tagSB.append(ch);
                                    break;
                                }
                                break;
                            case CHAR_TYPE_NOTE:
                              //注释完毕
                                if ('>' == ch && "--".equals(tagSB.substring(tagSB.length()-2))) {
                                	currentTagRaw=null;
                                    charType = CHAR_TYPE_TEXT;
                                }else{
                                	tagSB.append(ch);
                                }
                                break;
                        }
                    }
                }
                // The tree counts as complete when it has an end tag and the start tag's name ends
                // with the end tag's name.
                rootTagTree=new TagTreeBean(null,0,0);
                buildTagTree(rootTagTree,tagRaws);               
                //如果标签树不完整则修订补全p标签
                if(rootTagTree.endTagRaw==null||!rootTagTree.startTagRaw.tagName.endsWith(rootTagTree.endTagRaw.tagName)){
                	boolean pTagExist=false;
                	int leave;
                    ArrayList<TagRawBean> newRaws = new ArrayList<TagRawBean>(tagRaws.size()+20);
                    leave=0;
                    for(TagRawBean tempTagRaw:tagRaws){
                        switch(tempTagRaw.type){
                            case TagRawBean.TYPE_SINGLE:{
                                if(pTagExist&&"p".equals(tempTagRaw.tagName)){
                            		// The synthetic tag copies the offsets of the tag that
                            		// triggered it, so file order is kept.
                            		TagRawBean addTagRaw=getUnexistPTagRaw(tempTagRaw.startFilePosition,
                            				tempTagRaw.endFilePosition);
                                    newRaws.add(addTagRaw);
                                	pTagExist=false;
                                }
                                break;
                            }
                            case TagRawBean.TYPE_START:{
                                if(pTagExist){//如果遇到<p>，则加入</p>属性修正
                                    if("p".equals(tempTagRaw.tagName)){
                                        TagRawBean addTagRaw=getUnexistPTagRaw(tempTagRaw.startFilePosition,
                                        		tempTagRaw.endFilePosition);
                                        newRaws.add(addTagRaw);
                                        leave=0;
                                    }else{
                                        leave++;    
                                    }
                                }else{
                                    if("p".equals(tempTagRaw.tagName)){
                                        pTagExist=true;
                                        leave=0;
                                    }    
                                }
                                break;
                            }                        
                            case TagRawBean.TYPE_END:{
                                if(pTagExist){
                                    if("p".equals(tempTagRaw.tagName)){
                                        pTagExist=false;
                                        break;
                                    }
                                    leave--;
                                    if(leave<0){//离开p
                                        TagRawBean addTagRaw=getUnexistPTagRaw(tempTagRaw.startFilePosition,
                                        		tempTagRaw.endFilePosition);
                                        newRaws.add(addTagRaw);
                                        pTagExist=false;
                                    }
                                }
                                break;
                            }
                        }
                        newRaws.add(tempTagRaw);                            
                    }
                    tagRaws.clear();
                    // The repaired list replaces the original, and the tree is rebuilt from
                    // scratch, which also gives fresh ids and links.
                    tagRaws=newRaws;                        
                    //重建标签树
                    rootTagTree.recycle();
                    rootTagTree=new TagTreeBean(null,0,0);
                    buildTagTree(rootTagTree,tagRaws);
                    if(rootTagTree.endTagRaw==null||!rootTagTree.startTagRaw.tagName.endsWith(rootTagTree.endTagRaw.tagName)){//如果修改标签后标签树还不完整，则视该网页没有标签
                        rootTagTree.recycle();
                        rootTagTree=null;
                    }
                }
                // Only the list is emptied; the raws stay reachable through the tree and their
                // nextRawBean links.
                tagRaws.clear();
            }catch (Exception e) {
                e.printStackTrace();
                rootTagTree=null;
            }finally{
                try {
                    reader.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }            
        }
        return rootTagTree;
    }
  	    
  	/**
  	 * 清除内容，回收系统资源
  	 */
  	public void recycle(){
  		if(epubSource!=null)
  			epubSource.recycle();
  	}
  	//生成一个网页中不存在的</p>结束标签
  	private TagRawBean getUnexistPTagRaw(int startFilePosition,
  			int endFilePosition){
  		TagRawBean  addTagRaw=new TagRawBean();
          addTagRaw.tagString="/p";
          addTagRaw.tagName="p";
          addTagRaw.type=TagRawBean.TYPE_END;
          addTagRaw.startFilePosition=startFilePosition;
          addTagRaw.endFilePosition=endFilePosition;
      	addTagRaw.charStorageStartIndex=-1;
      	addTagRaw.charStorageEndIndex=-1;
  		return addTagRaw;
  	}
  	
    //建立标签树
    private void buildTagTree(TagTreeBean rootTagTree,ArrayList<TagRawBean> tagRaws){
        TagRawBean tempTagRaw=null;
        TagRawBean previewTagRaw=null;
        int tagRawNumber=0;
        for(TagRawBean raw:tagRaws){
            tagRawNumber++;
            tempTagRaw=raw;
            tempTagRaw.id=tagRawNumber-1;
            tempTagRaw.previewRawBean=previewTagRaw;
            if(previewTagRaw!=null){
            	previewTagRaw.nextRawBean=tempTagRaw;
            	previewTagRaw.nextTagFilePosition=tempTagRaw.startFilePosition;
            }
            previewTagRaw=tempTagRaw;
            if(!rootTagTree.buildTree(tempTagRaw))
                break;
        }            
    }
    
	/**
	 * Passes the target path straight to EpubSource.saveCover.
	 */
	public void saveCover(String newFullName) {
		this.epubSource.saveCover(newFullName);
		
	}

    
	/**
	 * Scan state for one getStringToStorage call, kept across buffer refills inside one tag's
	 * range. The caller sets startPosition and endPosition for each tag. reset clears the entity
	 * buffer, the state and addEmpty, but not readCharComplete, which only ever stops the walk.
	 */
	private class TempReadInfo{
		public StringBuffer escapeSB = new StringBuffer(10);
		public boolean readCharComplete=false;	
		byte charType=CHAR_TYPE_TEXT;
		public boolean addEmpty=false;
		public int startPosition=-1;
		public int endPosition=-1;
		public void reset(){
			if (escapeSB.length() > 0)
				escapeSB.delete(0, escapeSB.length());
			charType=CHAR_TYPE_TEXT;
			addEmpty = false;
		}
	}
}
