/*
 * Breaks one block of text into display lines no wider than maxLineWidth, measuring widths with a
 * TextMeter. compose resets the per-call state and walks the characters. ASCII letters and digits
 * collect in a word buffer that wrapWord places as a unit, blanks follow the SmartComposingBean
 * rules, other characters go in one at a time, and newlines end paragraphs through
 * handleParagraphEnd and endLine. Each line records a start offset counted in encoding-dependent
 * units. The paragraph mode persists between calls: the first compose may rerun itself in split
 * mode, and later calls use whichever mode it left.
 */
package com.fenrora.util;

import com.fenrora.api.BaseConstants;
import com.fenrora.reader.bean.SmartComposingBean;
import com.fenrora.reader.bean.TextLineBean;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

/**
 * All composing state lives in fields, so one instance composes one block at a time, and each call
 * builds its list anew.
 */
public class LineComposer {
	
	private ArrayList<TextLineBean> lines;//排好版的行段
	private float lineWidth;//行段宽度
	private TextLineBean currentLine;//当前行段
	/**
	 * Starts one below paragraphOffset so that the first startLine places its line at
	 * paragraphOffset; each consumed char adds its charByteLength.
	 */
	private int charOffset;//当前总字节数，根据每字所占字节数不同，此字节数非真实所占字节
	private int encoding;//字符编码
	private int maxLineWidth; //最大行段宽度
	private float indentWidth;  //首行缩进像素数
	/**
	 * Every appended unit (a char, a blank or a word piece) is followed by a '\n', so the stored
	 * line text carries these separators and a trailing space shows up as " \n".
	 */
	private StringBuffer lineBuffer = new StringBuffer();//行段缓存
	private StringBuffer wordBuffer = new StringBuffer();//当前的单词缓存
	private TextMeter measurer; //字符尺寸计算器
	private SmartComposingBean composeConfig;  //排版配置
	
	private int paragraphMode;//段落模式
	
	private final int PARAGRAPH_KEEP = 0;//智能段落，保留换行，同时分析段落
	private final int PARAGRAPH_BREAK = 1;//保留换行，基本原文格式
	private final int PARAGRAPH_SPLIT = 2;//人工添加段落，常用于无段落标记（如\n或\r）的文本
	
	/**
	 * Compared with maxParagraphLength in offset units, and with the char count times ten, to
	 * decide on the switch to split mode.
	 */
	private final int MIN_PARAGRAPH_SIZE = 110;
	
	private int paragraphStart;//段落开始偏移
	private int maxParagraphLength;//最大段落长度
	
	public LineComposer(int encoding, int maxLineWidth, 
			TextMeter measurer, SmartComposingBean composeOpt){
		this.encoding = encoding;
		this.maxLineWidth = maxLineWidth;
		this.measurer = measurer;
		
		// A null option falls back to a default SmartComposingBean, so composeConfig is never null
		// afterwards.
		if(composeOpt == null)
			this.composeConfig = new SmartComposingBean();
		else 
			this.composeConfig = composeOpt;
		
		// Break mode, once chosen here, never changes; keep mode lasts only until the end of the
		// first compose.
		if(composeConfig.isSmartParagraphAnalysis()){
			paragraphMode = PARAGRAPH_KEEP;
		}else{
			paragraphMode = PARAGRAPH_BREAK;
		}
		
		if(composeConfig.isTwoBlankBeginParagraph()){
			// The indent is the measured width of a two-character sample; startLine applies it to
			// first lines only.
			indentWidth = measurer.measureText("文字") ;
		}else{
			indentWidth = 0;
		}
	}
	
	/**
	 * 换行计算
	 * @param str  待排版的单词
	 * @param maxWidth 行段最大宽度
	 * @param measurer 字符尺寸计算器
	 * @return 需要换行的位置下标
	 */
	private int findBreakIndex(String str, float maxWidth, TextMeter measurer){
		// Subtracts each char's width from the space left and stops at the first char that
		// overflows, so the result is how many leading chars fit; e.g. space 10 with widths 4, 4,
		// 4 reaches 10-4-4-4 = -2 at index 2, so 2 chars fit.
		int index = 0;
		for (; index < str.length(); index++) {
			maxWidth -= measurer.measureChar(str.charAt(index));
			
			if(maxWidth < 0)
				break;
		}
		
		return index;
	}
	
	//提交行段
	private void commitLine() {
		// Flushes what is left after the last character; an empty buffer adds no line, and no
		// paragraph mark or blank-line rule applies here.
		currentLine.str = lineBuffer.toString();
		if (currentLine.str.length() > 0) {
			currentLine.stringLength = lineWidth;
			addLine(currentLine);
		}
	}
	
	private void resetState(int paragraphOffset) {
		lines = new ArrayList<TextLineBean>(400);
		if(wordBuffer.length() > 0)
			wordBuffer.delete(0, wordBuffer.length());
		if(lineBuffer.length() > 0)
			lineBuffer.delete(0, lineBuffer.length());
		lineWidth = 0;
		// One below the start, because startLine sets each line's offset to charOffset + 1.
		charOffset = paragraphOffset -1;
		
		maxParagraphLength = 0;
		paragraphStart = paragraphOffset;
	}

	private void addLine(TextLineBean line) {
		lines.add(line);
	}
	
	//英文单词换行
	private void wrapWord(StringBuffer word) {
		// Word chars are all ASCII, so each counts 1 in GBK or UTF-8 and 2 in the Unicode
		// encoding; a word advances the offset by its length times this factor.
		int byteFactor = 1;
		if(BaseConstants.ENCODE_UNICODE == encoding)
			byteFactor = 2;
		
		String subWord = word.toString();
		float wordWidth = measurer.measureText(subWord);
		// Only a word wider than a full line is split: each pass fills the space left on the
		// current line with as many chars as fit, ends that line and re-measures the remainder.
		while (wordWidth > maxLineWidth) {
			int breakIndex = findBreakIndex(subWord, maxLineWidth - lineWidth, measurer);
			String brken = subWord.substring(0, breakIndex);
			this.lineBuffer.append(brken);
			this.lineBuffer.append("\n");
			
			charOffset += byteFactor*breakIndex; //非真实偏移
			
			lineWidth += measurer.measureText(brken);
			word.delete(0, breakIndex);
			subWord = word.toString();
			wordWidth = measurer.measureText(subWord);
			endLine(false);
		}
		
		// A word that fits on a line, but not in what remains of this one, moves whole to a new
		// line.
		if (lineWidth + wordWidth > maxLineWidth) {
			this.endLine(false);
		}
		
		this.lineBuffer.append(subWord);
		this.lineBuffer.append("\n");
		
		charOffset += byteFactor*word.length();
		lineWidth += wordWidth;
		word.delete(0, word.length());
	}
	
	//开始新行
	private void startLine(boolean firstLine) {
		// The new line starts at the first unit not yet consumed.
		currentLine = new TextLineBean(charOffset+1);
		if (firstLine) {
			currentLine.tabLength = indentWidth;
			lineWidth = indentWidth;
		} else {
			lineWidth = 0;
			currentLine.tabLength = 0;
		}
	}
	
	private void handleParagraphEnd(char[] chars, int i) {
		switch (paragraphMode) {
		case PARAGRAPH_KEEP:
			endLine(true);
			
			// Paragraph size is the offset span between newlines; text after the last newline
			// never reaches this point, so it is not counted.
			int paragraphSize = charOffset - paragraphStart;
			maxParagraphLength = maxParagraphLength >= paragraphSize ? maxParagraphLength
					: paragraphSize;
			
			paragraphStart = charOffset;
			
			break;
		case PARAGRAPH_BREAK:
			endLine(true);
			break;
		case PARAGRAPH_SPLIT:
			// In split mode a newline is consumed without ending the line unless it is the last
			// char or the next char is one isBlankChar accepts.
			if(chars.length == i +1 || isBlankChar(chars[i + 1])){
				endLine(true);
			}
			break;
		}
	}
	
	//结束行段
	private void endLine(boolean paragraphEnd) {
		currentLine.str = lineBuffer.toString();
		if(currentLine.str == null){
			return;
		}
		// Each appended space is stored as " \n", so trailing spaces are stripped pair by pair and
		// their width taken back from lineWidth.
		while(currentLine.str.endsWith(" \n")){
			
			currentLine.str = currentLine.str.substring(0, currentLine.str.length()-2);
			
			float spaceWidth = measurer.measureChar(' ');
			lineWidth -= spaceWidth;
		}
		
		//删除空行
		if((currentLine.str.length() <= 0) && this.composeConfig.isDeleteBlankLine()){
			if (paragraphEnd && (lines.size()-1 > 0)) {
				TextLineBean theLastLine = lines.get(lines.size()-1);
				if(theLastLine != null && theLastLine.str != null && !theLastLine.str.endsWith("\r")){
					theLastLine.str += "\r";
					lineBuffer.delete(0, lineBuffer.length());
					//为换段标记增加一回车空行
					if(this.composeConfig.isBlankLineBetweenParagraph()){
						currentLine = new TextLineBean(charOffset);
						currentLine.str +="\r";
						addLine(currentLine);
					}
						
					startLine(paragraphEnd);
				}
			}
			// The unused bean stays current, and its start moves past the characters consumed so
			// far.
			currentLine.offset = charOffset+1;
			
			return;
		}

		currentLine.stringLength = lineWidth;
		if (paragraphEnd) {
			currentLine.str += "\r";
		}

		addLine(currentLine);
		lineBuffer.delete(0, lineBuffer.length());

		// The optional gap between paragraphs is a bean holding only '\r', placed at charOffset.
		if(paragraphEnd && this.composeConfig.isBlankLineBetweenParagraph()){
			currentLine = new TextLineBean(charOffset);
			currentLine.str +="\r";
			addLine(currentLine);
		}
		
		startLine(paragraphEnd);
	}
	
	private int charByteLength(char c){
		int byteLen = 1;
		
		// Counts per char for the chosen encoding: e.g. 'a' is 1, and a CJK char is 2 in GBK, 3 in
		// UTF-8 and 2 in Unicode; each half of a surrogate pair counts 2, giving 4 for the pair.
		// Any other encoding counts 1.
		if(BaseConstants.ENCODE_GBK == encoding){  //ASCII 占1字节，其余占2字节
			if(c <= 127){
				byteLen = 1;
			}else{
				byteLen = 2;
			}
		}else if(BaseConstants.ENCODE_UTF8 == encoding){  //UTF-8 字节长度
			if(c <= 0x007F){
				byteLen = 1;
			}else if(c <= 0x07FF){
				byteLen = 2;
			}else if(c >= 0xD800 && c <= 0xDFFF){
				byteLen = 2;
			}else if(c <= 0xFFFF){
				byteLen = 3;
			}else if(c <= 0x1FFFFF){
				byteLen = 4;
			}else if(c <= 0x3FFFFFF){
				byteLen = 5;
			}else{
				byteLen = 6;
			}
		}else if(BaseConstants.ENCODE_UNICODE == encoding){  //每字2字节
			byteLen = 2;
		}
		
		return byteLen;
	}
	
	/**
	 * 排版内容，分成字、单词和标点符号三部分，ASCII码编码为{65,90},{97,122}
	 * @param paragraphOffset 段落开始偏移，用于段落跳转
	 * @param paragraph 段落内容
	 * @param firstLine 是否首行缩进，目前是使用的两格缩进 
	 * @return 排好版的行段
	 */
	public ArrayList<TextLineBean> compose(int paragraphOffset,String paragraph, boolean firstLine) {
		
		resetState(paragraphOffset);
		
		startLine(firstLine); //重新开始一行

		// The index is also advanced inside the loop when CR LF is consumed as a pair.
		char chars[] = paragraph.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			
			// Letters and digits build a word; an apostrophe, colon or hyphen joins only once a
			// word has started, so "don't" or "A-1" stays together.
			if ((ch >= '0' && ch <= '9') || //字母 数字串
				(ch >= 'A' && ch <= 'Z') || 
				(ch >= 'a' && ch <= 'z') ||
				(wordBuffer.length() > 0 && (ch == '\'' || ch == ':' || ch == '-')) ) {//字母 数字串
				
				wordBuffer.append(ch);
			} else if ('\r' == ch) { //回车符
				if (wordBuffer.length() > 0) { //回车符前字在单词数到
					wrapWord(wordBuffer);
				}
				charOffset += charByteLength(ch);
				// CR LF counts as one break but adds both chars to the offset.
				if( (chars.length > i+1) && ('\n' == chars[i+1])){
					i++;
					charOffset += charByteLength('\n');
				}
				
				handleParagraphEnd(chars, i);
			} else if ('\n' == ch) { //换行符
				if (wordBuffer.length() > 0) { //换行符前字在单词数到
					wrapWord(wordBuffer);
				}
				charOffset += charByteLength(ch);

				handleParagraphEnd(chars, i);
			} else if (' ' == ch) { // 空格
				boolean wordEnd = false;
				if (wordBuffer.length() > 0) { // 当前空格结束单词
					wrapWord(wordBuffer);
					wordEnd = true;
				}

				// A blank at the very start of an indented line is dropped but still counted in
				// the offset; with in-line blank deletion, only the first blank after a word
				// survives, as one half-width space, and later blanks are dropped.
				if(lineWidth == indentWidth &&  composeConfig.twoBlankBeginParagraph){ //忽略段落前第一个半角空格
					
				}else if((lineWidth > indentWidth) && composeConfig.isDeleteBlankInLine()){ //是否段内空格
					if (wordEnd) { //仅在单词结束后保留一个空格
						float spaceWidth = measurer.measureChar(' ');
						if (lineWidth + spaceWidth > maxLineWidth) { //行段结束
							endLine(false);
						} else { //追加空格
							this.lineBuffer.append(' ');
							this.lineBuffer.append("\n");
							
							lineWidth += spaceWidth;
						}
					}
				}else{	
					// Otherwise the blank is kept as typed; if it would overflow, the line ends
					// and this blank is not added.
					float charWidth = measurer.measureChar(' ');
					if (lineWidth + charWidth > maxLineWidth) { // 换行
						endLine(false);
					} else { //连续空格
						this.lineBuffer.append(ch);
						this.lineBuffer.append("\n");
						
						lineWidth += charWidth;
					}
				}
				
				charOffset += charByteLength(ch);
			} else if ('　' == ch) { // 全角空格
				boolean wordEnd = false;
				if (wordBuffer.length() > 0) { // 当前空格结束单词
					wrapWord(wordBuffer);
					wordEnd = true;
				}

				// Same rules as for a half-width space, except that a kept full-width blank is
				// added with its own width.
				if(lineWidth == indentWidth && composeConfig.twoBlankBeginParagraph){ //忽略段落前第一个全角空格 
					
				}else if((lineWidth > indentWidth) && composeConfig.isDeleteBlankInLine()){ //是否段内空格
					if (wordEnd) { //仅在单词结束后保留一个空格
						float spaceWidth = measurer.measureChar(' ');
						if (lineWidth + spaceWidth > maxLineWidth) { //行段结束
							endLine(false);
						} else { //追加空格
							this.lineBuffer.append(' ');
							this.lineBuffer.append("\n");
							
							lineWidth += spaceWidth;
						}
					}
				}else{
					float charWidth = measurer.measureChar('　');
					if (lineWidth + charWidth > maxLineWidth) { // 换行
						endLine(false);
					} else { //连续全角空格
						lineBuffer.append('　');
						this.lineBuffer.append("\n");
						
						lineWidth += charWidth;
					}
				}
				
				charOffset += charByteLength(ch);
			} else if ('\t' == ch) { // 制表符
				boolean wordEnd = false;
				if (wordBuffer.length() > 0) { // 当前制表符结束单词
					wrapWord(wordBuffer);
					wordEnd = true;
				}

				if(lineWidth == indentWidth && composeConfig.twoBlankBeginParagraph){ //忽略段落前第一个制表符
					
				}else if((lineWidth > indentWidth) && composeConfig.isDeleteBlankInLine()){ //是否段内空格
					if (wordEnd) { //仅在单词结束后保留一个空格
						float spaceWidth = measurer.measureChar(' ');
						if (lineWidth + spaceWidth > maxLineWidth) { //行段结束
							endLine(false);
						} else { //追加空格
							this.lineBuffer.append(' ');
							this.lineBuffer.append("\n");
							
							lineWidth += spaceWidth;
						}
					}
				}else{
					// A tab is drawn as two full-width spaces and needs room for both.
					float charWidth = measurer.measureChar('　');
					if (lineWidth + charWidth * 2 > maxLineWidth) { // 换行
						endLine(false);
					} else { //制表符以两个全角空格表示
						lineBuffer.append('　');
						lineBuffer.append('　');
						this.lineBuffer.append("\n");
						
						lineWidth += charWidth;
						lineWidth += charWidth;
					}
				}
				
				charOffset += charByteLength(ch);
			} 
			else {
				// 非字母和数字，需要结束当前单词的换行
				if (wordBuffer.length() > 0) {
					wrapWord(wordBuffer);
				}
				
				float charWidth = measurer.measureChar(ch);
				
				// A punctuation mark that would overflow stays at this line's end, even past
				// maxLineWidth, so no line starts with it; any other char moves to a new line.
				if (lineWidth + charWidth > maxLineWidth) { //逗点换行符处理
					// 标点符号不能出现在行首，留在当前行末尾
					if (this.isPunctuation(ch)) {
						this.lineBuffer.append(ch);
						this.lineBuffer.append("\n");
						
						lineWidth += charWidth;
						charOffset += charByteLength(ch);
						
						endLine(false);
						
						continue;
					} else { //普通文字
						endLine(false);
					}
				}
					
				//普通文字
				this.lineBuffer.append(ch);
				this.lineBuffer.append("\n");
				
				lineWidth += charWidth;
				charOffset += charByteLength(ch);
			}
		}
		
		// Lines ended by a newline are already stored; this adds the final partial line.
		commitLine();
		
		if(this.paragraphMode == PARAGRAPH_KEEP){
			// E.g. 2000 chars whose longest paragraph spans 80 units counts as too few breaks, so
			// the text is rebuilt in split mode; the recursive call resets and refills lines,
			// which this call then returns.
			if(maxParagraphLength < this.MIN_PARAGRAPH_SIZE && chars.length > MIN_PARAGRAPH_SIZE*10){
				AppLog.logVerbose("info", "paragraphMaxSize:"+maxParagraphLength);
				
				paragraphMode = PARAGRAPH_SPLIT;
				this.compose(paragraphOffset, paragraph, firstLine);
			}else{
				// Keep mode lasts only for the first compose of an instance; from here on, mode
				// changes persist.
				paragraphMode = PARAGRAPH_BREAK;
			}
		}

		return lines;
	}
	
	/**
	 * Trailing punctuation and closing brackets, in half- and full-width forms, that compose keeps
	 * at a line's end.
	 */
	public boolean isPunctuation(char ch) {  //标点符号
		//半角符号
		if (ch == ',' || ch == '.' || ch == ';' || ch == ':' || ch == '?'
				|| ch == '!' || ch == ')' || ch == ']' || ch == '}'
				|| ch == '"' || ch == '\'') {
			return true;
		}
		
		//全角符号
		if (ch == '，' || ch == '。'|| ch == '？'|| ch == '！'|| ch == '、'
				|| ch == '；'  || ch == '：'  || ch == '’'  || ch == '”'
				|| ch == '】'  || ch == '》'  || ch == '）' || ch == '｝') {
			return true;
		}
		

		return false;
	}
	
	/**
	 * Used by split mode to decide whether the char after a newline starts a new paragraph;
	 * besides three blank kinds it accepts two CJK characters.
	 */
	public boolean isBlankChar(char ch){  //空白字符
		return (ch == ' ' || ch == '　' || ch == '\t' || ch == '第' || ch == '正');
	}

}
