/*
 * Extracts reading text from an EPUB's XHTML chapters in two passes. parseTagTree scans a chapter
 * once and records each recognised tag with its character positions. When the tags don't balance,
 * it inserts missing paragraph closers, then links the tags into a TagTreeBean. readChapterText
 * rereads the chapter and, for each linked tag whose charStorageStartIndex isn't -1, passes the
 * text up to the next tag to scanChars. scanChars collapses whitespace, drops comments, decodes a
 * few entities and hands characters to a CharStorage. Both passes read entries through the
 * EpubSource that open fills.
 */
package com.dravirio.content;

import com.fenrora.reader.bean.MarkPointBean;
import com.dravirio.bean.TagRawBean;
import com.dravirio.bean.TagTreeBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HtmlParser {
	/**
	 * These are the tag kinds; HtmlTags.classifyTag writes the same values as TagRawBean.TYPE_*.
	 * scanChars reuses them as scanner states: TYPE_CLOSE while inside "<...", and
	 * TYPE_SELF_CLOSING while inside an "&" entity.
	 */
	private static final byte TYPE_EMPTY = 0;
	private static final byte TYPE_OPEN = 1;
	private static final byte TYPE_CLOSE = 2;
	private static final byte TYPE_SELF_CLOSING = 3;
	
	
	public int chapterCount = 0;
	
	private EpubSource source = null;
	
	private String path = "";
	
	/**
	 * 扫描两个标签之间文本时的状态。
	 */
	private class ParseState {
		/**
		 * Holds a pending "<" or "&" sequence until it is known to be a comment, an entity or
		 * plain text.
		 */
		public StringBuffer buffer = new StringBuffer(10);
		public boolean stopped = false;
		byte state = TYPE_EMPTY;
		/**
		 * True once text has been stored since the last emitted space, so a run of whitespace
		 * becomes one space and whitespace at the start of a section is dropped.
		 */
		public boolean afterText = false;
		
		/**
		 * Inclusive positions of the text still to scan; scanChars moves sectionStart past each
		 * buffer it consumes.
		 */
		public int sectionStart = -1;
		public int sectionEnd = -1;
		
		public void reset() {
			if(buffer.length() > 0) {
				buffer.delete(0, buffer.length());
			}
			state = TYPE_EMPTY;
			afterText = false;
		}
	}
	
	public HtmlParser() {
		source = new EpubSource();
	}
	
	public String getChapterPath(int idx) {
		return source.getChapterPath(idx);
	}
	
	/**
	 * 用CharStorage 暂存一个标签内文本的部分。
	 * @param scanStart 当前读取的文本字符组的最左边字符的在文件的位置
	 * @param scanEnd 当前读取的文本字符组的最右边字符的在文件的位置
	 */
	public void scanChars(char[] chars, int scanStart, int scanEnd, ParseState state, TagRawBean tag, CharStorage storage) {
		StringBuffer buffer = state.buffer;
		// chars holds positions scanStart..scanEnd, so subtracting scanStart gives array indices.
		// E.g. a buffer of 1024..2047 and a section of 2000..2100 scans indices 976..1023 and sets
		// sectionStart to 2048; the next buffer then covers the rest at indices 0..52.
		int startIdx = state.sectionStart-scanStart;
		int endIdx = Math.min(scanEnd, state.sectionEnd)-scanStart;
		state.sectionStart = Math.min(scanEnd,state.sectionEnd)+1;
		for(int i=startIdx;i<=endIdx;i++) {
			char c = chars[i];
			switch(state.state) {
			case TYPE_EMPTY:
				switch(c) {
				case '\t':
				case ' ':
				case '\n':
				case '\r':
				case '\u3000':
					if(state.afterText) {
						if(!storage.addChar(tag, ' ', scanStart+i)) {
							state.stopped = true;
							return;
						}
						state.afterText = false;
					}
					break;
				case '<':
					state.afterText = true;
					state.state = TYPE_CLOSE;
					buffer.append('<');
					break;
				case '&':
					state.afterText = true;
					state.state = TYPE_SELF_CLOSING;
					buffer.append("&");
					break;
				default:
					state.afterText = true;
					if(!storage.addChar(tag, c, scanStart+i)) {
						state.stopped = true;
						return;
					}
				}
				break;
			case TYPE_CLOSE:
				buffer.append(c);
				switch(buffer.length()) {
				// Second character: anything but "!" means the "<" was literal, so e.g. "<x" is
				// stored as text at the position of the "<".
				case 2:
					if('!' != c) {
						if(!storage.addString(tag, buffer.toString(), scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
						buffer.delete(0, buffer.length());
						state.state = TYPE_EMPTY;
					}
					break;
				case 4:
				// The third and fourth characters must be "-" to continue "<!--"; "<!x" is stored
				// as text.
				case 3:
					if('-' != c) {
						if(!storage.addString(tag, buffer.toString(), scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
						buffer.delete(0, buffer.length());
						state.state = TYPE_EMPTY;
					}
					break;
				// From the fifth character on, the sequence is a comment and nothing is stored
				// until it ends in "-->".
				default:
					if('>' == c && "-->".equals(buffer.substring(buffer.length()-3))) {
						buffer.delete(0, buffer.length());
						state.state = TYPE_EMPTY;
					}
				}
				break;
			case TYPE_SELF_CLOSING:
				buffer.append(c);
				if(';' == c) {
					if(buffer.toString().equals("&nbsp;")||buffer.toString().equals("&#160;")) {
					}
					else if(buffer.toString().equals("&lt;") || buffer.toString().equals("&#60;")) {
						if(!storage.addChar(tag, '<', scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
					}
					else if(buffer.toString().equals("&gt;") || buffer.toString().equals("&#62;")) {
						if(!storage.addChar(tag, '>', scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
					}
					else if(buffer.toString().equals("&quot;") || buffer.toString().equals("&#34;")) {
						if(!storage.addChar(tag, '"', scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
					}
					else if(buffer.toString().equals("&copy;") || buffer.toString().equals("&#169;")) {
						if(!storage.addChar(tag, '©', scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
					}
					else if(buffer.toString().equals("&reg;") || buffer.toString().equals("&#174;")) {
						if(!storage.addChar(tag, '®', scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
					}
					else if(buffer.toString().equals("&trade;") || buffer.toString().equals("&#8482;")) {
						if(!storage.addChar(tag, '™', scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
					}
					else if(buffer.toString().equals("&amp;") || buffer.toString().equals("&#38;")) {
						if(!storage.addChar(tag, '&', scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
					}
					else {
						if(!storage.addString(tag, buffer.toString(), scanStart+i - (buffer.length()-1))) {
							state.stopped = true;
							return;
						}
					}
					buffer.delete(0, buffer.length());
					state.state = TYPE_EMPTY;
				}
				//未解析到分号，又有另一个&字符，单个字符无效，保存前面已取得的字符，从后面再接着解析。
				else if('&' == c) {
					buffer.deleteCharAt(buffer.length()-1);
					// The "&" just removed sits at i, so the held text of length L starts at i -
					// L; e.g. "&ab&" stores "&ab" starting three positions back.
					if(!storage.addString(tag, buffer.toString(), scanStart+i - buffer.length())) {
						state.stopped = true;
						return;
					}
					buffer.delete(0, buffer.length());
					buffer.append(c);
				}
				//已超过正常长度 直接保存原样
				else if(buffer.length() >= 7) {
					if(!storage.addString(tag, buffer.toString(), scanStart+i - (buffer.length()-1))) {
						state.stopped = true;
						return;
					}
					buffer.delete(0, buffer.length());
					state.state = TYPE_EMPTY;
				}
				break;
			default:
				break;
			}
		}
	}
	
	public boolean open(String path) {
		boolean result = false;
		File file = new File(path);
		this.path = path;
		if(source.open(file.getAbsolutePath())) {
			if(source.parseNcx()) {
				chapterCount = source.getChapters().size();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns true when every linked tag from the given one has been scanned or the storage filled
	 * up. Returns false when the entry is missing or reading throws an IOException.
	 */
	public boolean readChapterText(String chapterPath, TagRawBean tag, CharStorage storage) {
		boolean result = false;
		storage.clear();
		InputStream is = source.openEntry(chapterPath);
		if(is != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
			try {
				char[] cbuf = new char[1024];
				int begin = -1;
				int end = -1;
				ParseState state = new ParseState();
				TagRawBean tagr = tag;
				while(true) {
					// Tags whose charStorageStartIndex is -1 are passed over, including the
					// paragraph closers parseTagTree inserts.
					if(tagr.charStorageStartIndex != -1) {
						// State is reset per tag, so an unfinished comment at the end of one tag's
						// text is dropped; an unfinished entity is kept as text.
						state.reset();
						state.sectionStart = tagr.endFilePosition+1;
						state.sectionEnd = tagr.nextTagFilePosition-1;
						
						while(state.sectionStart <= state.sectionEnd) {
								
							// The reader only moves forward: begin and end are the positions of
							// cbuf's first and last characters, and chunks are read until they
							// reach sectionStart. This relies on linked tags coming in position
							// order.
							while(state.sectionStart > end) {
								int n = reader.read(cbuf);
								begin = end + 1;
								end = end + n;
							}
							scanChars(cbuf, begin, end, state, tagr, storage);
							if(state.sectionStart > state.sectionEnd && state.state == TYPE_SELF_CLOSING
									&& !storage.addString(tagr, state.buffer.toString(), state.sectionEnd - (state.buffer.length()-1))) {
								state.stopped = true;
							}
							
							if(state.stopped) {
								// -2 on both indices marks the tag where the storage stopped; the
								// method still returns true.
								tagr.charStorageStartIndex = -2;
								tagr.charStorageEndIndex = -2;
								return true;
							}
						}
						// If the index is still -2 after the whole section has been read, it is
						// set back to -1.
						if(tagr.charStorageStartIndex == -2) {
							tagr.charStorageStartIndex = -1;
						}
					}
					
					if(tagr.nextRawBean != null) {
						tagr = tagr.nextRawBean;
					}
					else {
						break;
					}
				}
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					reader.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		return result;
	}
	
	
	public MarkPointBean[] getMarkPoints() {
		MarkPointBean[] points = new MarkPointBean[source.getChapters().size()];
		int i = 0;
		for(NcxParser.NavPoint nav:source.getChapters()) {
			points[i] = new MarkPointBean(1, i, 0, nav.title);
			i++;
		}
		return points;
	}
	public InputStream openEntry(String entry) {
		return source.openEntry(entry);
	}
	public String getPath() {
		return path;
	}
	public String getChapterTitle(int idx) {
		return source.getChapterTitle(idx);
	}
	public int getChapterSize(int idx) {
		return (int)source.getChapterSize(idx);
	}
	
	public int indexOfChapter(String path) {
		return source.indexOfChapter(path);
	}
	public EpubSource getSource() {
		return source;
	}
	public int getChapterCompressedSize(int idx) {
		return (int)source.getChapterCompressedSize(idx);
	}
	
	/**
	 * Positions here count chars of the decoded stream, not bytes; readChapterText opens the entry
	 * with the same reader setup, so the positions line up. Returns null if the entry is missing,
	 * parsing throws, or the tags stay unbalanced after one repair.
	 */
	public TagTreeBean parseTagTree(String path) {
		InputStream is = source.openEntry(path);
		TagTreeBean rb = null;
		if(is != null) {
			ArrayList<TagRawBean> rawBeans = new ArrayList<TagRawBean>(100);
			
			TagRawBean preRb = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
			char[] chars = new char[1024];
			try {
				byte type = TYPE_EMPTY;
				int i = -1;
				StringBuffer buffer = new StringBuffer(1000);
				while(true) {
					int n = reader.read(chars);
					if(n >= 0) {
						for(int j=0;j<n;j++) {
							i++;
							switch(type) {
							case TYPE_EMPTY:
								// Text outside tags is ignored here; only the "<" position is
								// recorded, ending the previous tag's text span.
								if('<' == chars[j]) {
									if(preRb != null) {
										preRb.nextTagFilePosition = i;
									}
									TagRawBean tag = new TagRawBean();
									preRb = tag;
									tag.startFilePosition = i;
									buffer.delete(0, buffer.length());
									type = TYPE_OPEN;
								}
								break;
							case TYPE_OPEN:
								switch(chars[j]) {
								case '\n':
								case '\r':
									buffer.append(' ');
									break;
								case '<':
									// After "<!--", a "<" does not start a tag. The state switches
									// to comment, and i and j step back so the same character is
									// handled again in that state.
									if(buffer.length() >= 3 && "!--".equals(buffer.substring(0, 3))) {
										type = TYPE_CLOSE;
										i--;
										j--;
									}
									else {
										TagRawBean tag = new TagRawBean();
										preRb = tag;
										tag.startFilePosition = i;
										buffer.delete(0, buffer.length());
									}
									break;
								case '>':
									if(buffer.length() >= 3 && "!--".equals(buffer.substring(0, 3))) {
										type = TYPE_CLOSE;
										i--;
										j--;
									}
									else {
										// A tag whose text trims to nothing, as in "<>", is not
										// listed, and one that classifyTag rejects is dropped.
										preRb.endFilePosition = i;
										preRb.tagString = buffer.toString().trim();
										if(preRb.tagString.length() > 0) {
											if(HtmlTags.classifyTag(preRb)) {
												rawBeans.add(preRb);
											}
											else {
												preRb = null;
											}
										}
										type = TYPE_EMPTY;
									}
									break;
								default:
									buffer.append(chars[j]);
									break;
								}
								break;
							case TYPE_CLOSE:
								// A comment ends only at a ">" preceded by "--"; e.g. "<!-- a > b
								// -->" runs past the first ">" and ends at the last one.
								if('>' == chars[j] && "--".equals(buffer.substring(buffer.length()-2))) {
									preRb = null;
									type = TYPE_EMPTY;
								}
								else {
									buffer.append(chars[j]);
								}
								break;
							default:
								break;
							}
						}
					}
					else {
						break;
					}
					
				}
				rb = new TagTreeBean(null, 0, 0);
				buildTagTree(rb, rawBeans);
				
				// The tree counts as balanced when its root has an end tag whose name the start
				// tag's name ends with.
				if(rb.endTagRaw != null && rb.startTagRaw.tagName.endsWith(rb.endTagRaw.tagName)) {
					rawBeans.clear();
				}
				else {
					//标签未配对，按p段落补全缺少的结束标签后重建。
					ArrayList<TagRawBean> newTags = new ArrayList<TagRawBean>(rawBeans.size()+20);
					// indents counts tags opened inside the current paragraph; a close that takes
					// it below zero ends the paragraph. E.g. kinds OPEN p, OPEN i, CLOSE i, OPEN
					// p, CLOSE div put one "/p" before the second p and another before the div.
					int indents = 0;
					boolean inParagraph = false;
					for(int k=0;k<rawBeans.size();k++) {
						TagRawBean tag = rawBeans.get(k);
						
						switch(tag.type) {
						case TYPE_EMPTY:
							if(inParagraph && "p".equals(tag.tagName)) {
								TagRawBean ptag = newParagraphEndTag(tag.startFilePosition, tag.endFilePosition);
								newTags.add(ptag);
								inParagraph = false;
							}
							break;
						case TYPE_OPEN:
							if(inParagraph) {
								//新的段落标签。
								if("p".equals(tag.tagName)) {
									TagRawBean ptag = newParagraphEndTag(tag.startFilePosition, tag.endFilePosition);
									indents = 0;
									newTags.add(ptag);
								}
								else {
									indents++;
								}
							}
							else {
								if("p".equals(tag.tagName)) {
									inParagraph = true;
									indents = 0;
								}
							}
							break;
						case TYPE_CLOSE:
							if(inParagraph) {
								indents--;
								if(indents < 0) {
									// A closing p needs nothing inserted; any other closer that
									// ends the paragraph gets a synthetic "/p" placed in front of
									// it.
									if(!"p".equals(tag.tagName)) {
										TagRawBean ptag = newParagraphEndTag(tag.startFilePosition, tag.endFilePosition);
										newTags.add(ptag);
									}
									inParagraph = false;
								}
							}
							break;
						default:
							break;
						}
						newTags.add(tag);
					}
					rawBeans.clear();
					rb.recycle();
					rb = new TagTreeBean(null, 0, 0);
					buildTagTree(rb, newTags);
					if(!(rb.endTagRaw != null && rb.startTagRaw.tagName.endsWith(rb.endTagRaw.tagName))) {
						rb.recycle();
						rb = null;
					}
					
					newTags.clear();
				}
				
			}
			catch(Exception e) {
				e.printStackTrace();
				rb = null;
			}
			finally {
				try {
					reader.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rb;
	}
	
	/**
	 * The inserted closer takes the span of the tag it precedes and has storage indices of -1, so
	 * readChapterText reads no text for it.
	 */
	private TagRawBean newParagraphEndTag(int startFilePostion, int endFilePostion) {
		TagRawBean ptag = new TagRawBean();
		ptag.tagString = "/p";
		ptag.tagName = "p";
		ptag.type = TYPE_CLOSE;
		ptag.startFilePosition = startFilePostion;
		ptag.endFilePosition = endFilePostion;
		ptag.charStorageStartIndex = -1;
		ptag.charStorageEndIndex = -1;
		return ptag;
	}
	
	/**
	 * 按顺序连接标签并逐个加入标签树，标签树不再接受时停止。
	 * @param tree 一个未填充任何信息的标签树
	 * @param tags 按文件位置排列的标签列表
	 */
	private void buildTagTree(TagTreeBean tree, ArrayList<TagRawBean> tags) {
		TagRawBean preTag = null;
		int i = 0;
		// Ids follow list order, and each tag's nextTagFilePosition becomes the next listed tag's
		// start, overriding the scanned value. Text spans therefore run between kept tags only.
		for(TagRawBean tag:tags) {
			tag.id = i++;
			tag.previewRawBean = preTag;
			if(preTag != null) {
				preTag.nextRawBean = tag;
				preTag.nextTagFilePosition = tag.startFilePosition;
			}
			if(!tree.buildTree(tag)) {
				break;
			}
			preTag = tag;
		}
	}

	public void close() {
		if(source != null) {
			source.close();
		}
	}

	public void saveCover(String path) {
		source.saveCover(path);
	}

	
}
