/*
 * Pages through a book's text in byte blocks and composes each block into display lines for a
 * TextPageView. openBook picks a content source by path suffix and records its length, encoding
 * and leading offset. jumpTo then resolves a character-safe byte anchor, loads the middle block
 * and restarts line numbering at zero. A three-slot window holds the block before (0), the current
 * block (1) and the block after (2); getLine serves lines from it and shifts the window when a
 * read goes more than a page into a neighbour, so line numbers of earlier blocks can go negative.
 * Block reads are trimmed to line breaks so that neighbouring blocks join without splitting a
 * line.
 */
package com.fenrora.reader;

import android.content.Context;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.core.ReaderActivity;
import com.fenrora.core.util.AppPaths;
import com.fenrora.reader.bean.SmartComposingBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.LineComposer;
import com.fenrora.util.TextMeter;
import com.fenrora.util.TextUtils2;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

public class TextLineManager {
	private final static String TAG="TextLineManager";

	// 输入类
	public ContentSource source;
	/**
	 * A single composer shared by every block; createComposer or setComposer must run before any
	 * block is filled, since fillBlockLines calls it.
	 */
	private LineComposer composer;
	// 每块读取的字节数
	private int blockSize = 8192;
	// 包括获取的上一块下一块
	private DataBlock[] blocks;
	/**
	 * Number of bytes resolveAnchor reads back from a GBK target to find a character boundary.
	 */
	private final int chunkSize = 4096;
	// 文件读取位置偏移
	public int minOffset = 0;
	// 当前字符集
	public int encoding = BaseConstants.ENCODE_UNICODE;
	// 文件长度
	public int textLength = 0;
	// 加载同步
	public boolean atStart = true;
	/**
	 * atStart and atEnd record whether the loaded window reaches minOffset or textLength; while
	 * set, no block is fetched in that direction.
	 */
	public boolean atEnd = true;

	// 最小行号
	public int minLineNum = 0;
	/**
	 * minLineNum is the lowest loaded line number and maxLineNum is one past the highest, so
	 * isAtTextEnd compares with >=.
	 */
	public int maxLineNum = 0;

	public TextPageView reader;
	/**
	 * Non-null while the background load started by prefetchBlocks runs, so a second one is not
	 * started.
	 */
	private Thread loadThread = null;

	public TextLineManager(TextPageView reader) {
		blocks = new DataBlock[3];
		this.reader = reader;
	}

	/**
	 * The composing bean is passed only when source.isLoaded, which openBook sets only for the
	 * plain StreamTextSource; the other sources get null.
	 */
	public void createComposer(int lineStart, TextMeter meter,
			SmartComposingBean smb) {
		if (source.isLoaded) { // 非直读 分块
			composer = new LineComposer(encoding, lineStart, meter, smb);
		} else {
			composer = new LineComposer(encoding, lineStart, meter, null);
		}
	}

	public void setComposer(LineComposer composer) {
		this.composer = composer;
	}

	// One composer serves every block, so the background loader and the main thread take turns.
	public synchronized void fillBlockLines(DataBlock block, boolean flowed) {
		// readBlockBytes may move the block's start and end offsets to line breaks, so the
		// composer receives the adjusted startOffset.
		byte[] bytes = readBlockBytes(block);
		// An encoding outside the three cases leaves the content empty, so the block gets whatever
		// the composer makes of "".
		String newcontent = "";
		switch (encoding) {
		case BaseConstants.ENCODE_GBK:
			newcontent = TextUtils2.decodeGbk(bytes);
			break;
		case BaseConstants.ENCODE_UNICODE:
			newcontent = TextUtils2.decodeUtf16(bytes);
			break;
		case BaseConstants.ENCODE_UTF8:
			newcontent = TextUtils2.decodeUtf8(bytes);
			break;
		}

		try {
			block.lines = composer.compose(block.startOffset, newcontent, flowed);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An offset of -1 means the end of the text: the block one blockSize before textLength is
	 * loaded, and scrollOffset is then moved to its last page.
	 */
	public void jumpTo(int offset) {

		AppLog.logVerbose("info", "jump position:" + offset);
		this.clear();
		boolean toEnd = false;
		if (offset == -1) {
			toEnd = true;
			offset = Math.max(textLength - blockSize, 0);
		}
		if (offset < 0) {
			offset = 0;
		}

		// The anchor moves the offset onto a character boundary and says whether text there starts
		// fresh after a break, which is passed to the composer as the flowed flag.
		Anchor anchor = new Anchor();
		resolveAnchor(anchor, offset);
		source.readPosition = anchor.offset;
		AppLog.logVerbose("读取。。。。。");
		DataBlock block = new DataBlock();
		block.startOffset = anchor.offset;
		// The start is not searched for a line break because the anchor is already on a boundary;
		// only the end is trimmed back to a break.
		block.needMakeSureStart = false;
		block.endOffset = block.startOffset + blockSize;
		block.needMakeSureEnd = true;

		fillBlockLines(block, anchor.aligned);
		blocks[1] = block;

		// Every jump restarts numbering at zero, so blocks loaded before this one get negative
		// line numbers.
		blocks[1].startLineNum = 0;
		minLineNum = 0;
		maxLineNum = blocks[1].lines.size();

		AppLog.logVerbose("info", "dataBlockArray[1]:" + blocks[1].toString());

		if (blocks[1].startOffset <= minOffset) {
			atStart = true;
		} else {
			atStart = false;
		}
		if (blocks[1].endOffset >= textLength) {
			atEnd = true;
		} else {
			atEnd = false;
		}		
		// Example: linesPerPage 20 and keepLastLine 2 give a step of 18; with maxLineNum 50 the
		// loop goes 0, 18, 36 and stops because 54 is not below 50, so scrollOffset is 36 lines
		// down.
		if(toEnd&&maxLineNum>0&&reader.linesPerPage>0){
			int jumpPage = reader.linesPerPage-reader.keepLastLine;
			int currentPage = 0;
			while(currentPage+jumpPage < maxLineNum){
				currentPage+=jumpPage;
			}
			reader.scrollOffset=currentPage*reader.lineHeight;
		}
	}

	public boolean isAtTextStart(int lineNum) {
		return atStart && lineNum <= this.minLineNum;
	}

	public boolean isAtTextEnd(int lineNum) {
		return (this.atEnd) && (lineNum >= this.maxLineNum);
	}

	/**
	 * Synchronized, so a background loader cannot install block 2 while the window is being
	 * shifted here.
	 */
	public synchronized TextLineBean getLine(int lineNum) {
		TextLineBean line = null;
		// A line past the current block whose next block the background loader has not put in
		// place yet is read after loading that block here.
		if (blocks[1] != null && blocks[2] == null && !atEnd
				&& lineNum >= blocks[1].startLineNum + blocks[1].lines.size()) {
			// Runs the load on the calling thread, under this lock, when the line lies beyond the
			// current block and the next block is not yet present.
			loadNextBlock();
		}
		if ((this.blocks[1] != null) && (this.blocks[1].contains(lineNum))) {

			line = this.blocks[1].lines.get(lineNum
					- this.blocks[1].startLineNum);

		} else if ((this.blocks[2] != null) && (this.blocks[2].contains(lineNum))) {

			if (lineNum - this.blocks[2].startLineNum < this.reader.linesPerPage) {

				line = this.blocks[2].lines
						.get(lineNum - this.blocks[2].startLineNum);

			} else {

				if (this.blocks[1].startOffset > this.minOffset) {
					this.atStart = false;
				}

				// The old previous block is dropped and its lines cleared before the slots move
				// down.
				if (this.blocks[0] != null) {
					this.blocks[0].clearLines();
				}

				this.blocks[0] = this.blocks[1];
				this.blocks[1] = this.blocks[2];
				this.blocks[2] = null;

				AppLog.logVerbose("info", "change to 2");

				line = this.blocks[1].lines
						.get(lineNum - this.blocks[1].startLineNum);

				// The new block 2 is loaded on a separate thread; loadNextBlock installs it only
				// if it still joins the current block's end offset.
				if (!this.atEnd) {
					final Thread nextBlockThread = new Thread(new Runnable() {
						public void run() {
							TextLineManager.this.loadNextBlock();
							synchronized (TextLineManager.this) {
								if (TextLineManager.this.blocks[2] != null) {
									AppLog.logVerbose("TextLineManager【2】    "
											+ TextLineManager.this.blocks[2].startLineNum
											+ "     " + TextLineManager.this.minLineNum);
								}
							}
						}
					});
					nextBlockThread.start();
				}
			}

		} else if ((this.blocks[0] != null) && (this.blocks[0].contains(lineNum))) {

			// Mirror of the block 2 case: lines less than a page before block 1 are read in place;
			// farther back, the window shifts backward.
			if (this.blocks[1].startLineNum - lineNum < this.reader.linesPerPage) {

				line = this.blocks[0].lines
						.get(lineNum - this.blocks[0].startLineNum);

			} else {

				if (this.blocks[1].endOffset < this.textLength) {
					this.atEnd = false;
				}

				if (this.blocks[2] != null) {
					this.blocks[2].clearLines();
				}

				this.blocks[2] = this.blocks[1];
				this.blocks[1] = this.blocks[0];
				this.blocks[0] = null;
				AppLog.logVerbose("info", "change to 0");

				line = this.blocks[1].lines
						.get(lineNum - this.blocks[1].startLineNum);
				if (!this.atStart) {
					// Unlike the forward shift, the previous block is loaded synchronously on this
					// thread.
					this.loadPreviousBlock();
					AppLog.logVerbose("TextLineManager【0】    "
							+ this.blocks[0].startLineNum + "     " + this.minLineNum);
				}

			}

		}
		return line;
	}

	// 预读上一块，并在后台线程预读下一块
	public void prefetchBlocks() {
		// The previous block is reloaded when it is missing or no longer ends where the current
		// block begins; this part runs on the caller's thread.
		if (atStart == false && (blocks[0] == null || blocks[0].endOffset != blocks[1].startOffset)) {
			this.loadPreviousBlock();
			AppLog.logVerbose("getPreviousDataBlock调用");
			AppLog.logVerbose("读取上一段");
		}
		if (atEnd == false && loadThread == null
				&& (blocks[2] == null || blocks[1].endOffset != blocks[2].startOffset)) {
			loadThread = new Thread(new Runnable() {
				public void run() {
					AppLog.logVerbose("getLaterDataBlock调用");
					loadNextBlock();
					loadThread = null;
					AppLog.logVerbose("读取下一段");
				}
			});
			loadThread.start();
		}
	}

	private void loadPreviousBlock() {
		// Nothing is loaded when the current block already begins at minOffset; atStart is then
		// set instead.
		if (blocks[1] != null && blocks[1].startOffset > minOffset) {
			DataBlock dataBlock = new DataBlock();
			// Starts one blockSize back with needMakeSureStart, so the start moves forward past
			// the first line break, while the end stays at the current block's start.
			dataBlock.startOffset = blocks[1].startOffset - blockSize;
			dataBlock.needMakeSureStart = true;
			dataBlock.endOffset = blocks[1].startOffset;
			dataBlock.needMakeSureEnd = false;

			this.fillBlockLines(dataBlock, true);

			// The block is kept only if it still ends exactly where the current block begins, so
			// the two join without gap or overlap.
			if (blocks[1].startOffset == dataBlock.endOffset) {
				blocks[0] = dataBlock;
				int lineIndex = blocks[1].startLineNum - blocks[0].lines.size();

				if (lineIndex < minLineNum) {
					minLineNum = lineIndex;
				}

				blocks[0].startLineNum = lineIndex;
				AppLog.logVerbose("info", "dataBlockArray[0]:" + blocks[0].toString());
				if (blocks[0].startOffset <= minOffset) {
					atStart = true;
				} else {
					atStart = false;
				}
			}
		} else {
			atStart = true;
		}
	}

	private void loadNextBlock() {
		DataBlock current = blocks[1];
		if (current != null && current.endOffset < textLength) {
			DataBlock dataBlock = new DataBlock();
			dataBlock.startOffset = current.endOffset;
			dataBlock.needMakeSureStart = false;
			dataBlock.endOffset = dataBlock.startOffset + blockSize;
			dataBlock.needMakeSureEnd = true;
			// Composing takes the lock through fillBlockLines; installing then takes it again, and
			// the offset check drops the block if the window moved in between.
			this.fillBlockLines(dataBlock, true);

			synchronized (this) {
				if (blocks[1] != null && blocks[1].endOffset == dataBlock.startOffset) {
					blocks[2] = dataBlock;
					blocks[2].startLineNum = blocks[1].startLineNum + blocks[1].lines.size();

					// maxLineNum only grows here, so it stays one past the last line loaded so
					// far.
					int maxLineIndex = blocks[2].startLineNum + blocks[2].lines.size();
					if (maxLineIndex > maxLineNum) {
						maxLineNum = maxLineIndex;
					}
					AppLog.logVerbose("info", "dataBlockArray[2]:" + blocks[2].toString());
					if (blocks[2].endOffset >= textLength) {
						this.atEnd = true;
					} else {
						this.atEnd = false;
					}
				}
			}

		} else {
			this.atEnd = true;
		}
	}

	public void reflowCurrentBlock() {
		if(blocks[1]!=null && blocks[1].lines!=null && blocks[1].lines.size()>0){
			// The flowed flag for recomposing comes from whether the block's first line has a
			// positive tabLength.
			boolean flWordSpave = blocks[1].lines.get(0).tabLength>0?true:false;
			fillBlockLines(blocks[1],flWordSpave);
		}
	}
	public void clear() {
		AppLog.logVerbose("读取--clear");
		if (blocks[0] != null) {
			this.blocks[0].clearLines();
			this.blocks[0] = null;
		}

		if (this.blocks[1] != null) {
			this.blocks[1].clearLines();
			this.blocks[1] = null;
		}

		if (this.blocks[2] != null) {
			this.blocks[2].clearLines();
			this.blocks[2] = null;
		}
		// Scrolling restarts at the top after a clear; jumpTo may change it again for a jump to
		// the end.
		this.reader.scrollOffset = 0;
	}
	
	/**
	 * Byte offset chosen by resolveAnchor, and whether the byte before it is a line break, tab or
	 * space.
	 */
	private class Anchor{
		public int offset = -1;
		public boolean aligned = false;
	}

	// 获取大约锚点（实际位移）
	private void resolveAnchor(Anchor anchor, int target) {
		// A target at or past textLength becomes textLength - 100, and no target goes below
		// minOffset; for example, with textLength 5000 a target of 6000 becomes 4900.
		target = Math.max(target >= this.textLength ? this.textLength - 100
				: target, minOffset);

		if (target == minOffset) {
			anchor.offset = minOffset;
			anchor.aligned = true;
			return;
		}


		switch (encoding) {
		
		case BaseConstants.ENCODE_GBK:
		{
			int fstOfs = target- chunkSize;
			fstOfs = Math.max(fstOfs, minOffset);
			byte[] chunk = source.readChunk(fstOfs,
					target - fstOfs);
			if (chunk != null) {
				int lastAsciiIndex = chunk.length - 1;
				// Walks back over trailing bytes that are zero or have the high bit set, since
				// Java bytes at or above 0x80 are negative.
				while (lastAsciiIndex >= 0 && chunk[lastAsciiIndex] <= 0) {
					lastAsciiIndex--;
				}
				int startPos = 0;
				// Aligned only when the byte just before the target is CR or LF.
				if (lastAsciiIndex == chunk.length - 1
						&& (chunk[lastAsciiIndex] == 0x0d || chunk[lastAsciiIndex] == 0x0a)) {
					anchor.aligned = true;
				} else {
					anchor.aligned = false;
				}
				startPos = chunk.length - lastAsciiIndex;
				// The count of trailing bytes that are zero or have the high bit set, plus one,
				// picks the start. If the count is odd (an even startPos), the anchor moves one
				// byte forward. For example, a single trailing lead byte gives startPos 2, so the
				// anchor is target + 1; two trailing bytes give 3, so it stays at target.
				if ((startPos / 2) * 2 == startPos)
					startPos = target + 1;
				else
					startPos = target;
				anchor.offset = startPos;
				return;
			}else{
				anchor.aligned = false;
				anchor.offset = target;
				break;
			}
		}
			
		case BaseConstants.ENCODE_UNICODE:
		{
			// UTF-16 offsets are rounded up to even, so the anchor starts on a two-byte code unit.
			target = Math.max(target, minOffset);
			int isOdd = target % 2;
			if (isOdd != 0) {//奇数偏移量加一
				target++;
			}
			anchor.offset = target;
			anchor.aligned = false;
			
			// The code unit just before the anchor is read; at or before minOffset the anchor
			// counts as aligned without reading.
			int startPos = target-2;//接轨标记后移二位
			
			if(startPos<=minOffset){
				anchor.aligned = true;
				break;
			}
			
			byte[] chunk = source.readChunk(startPos,2);
			if(chunk==null){
				break;
			}
			
			// Only the first of the two bytes is compared with newline, tab and space.
			byte firstchar = chunk[0];  //读出第一个字节
			
			switch(firstchar){
				case '\n':   //换行
				case '\t':	 //水平制表符
				case ' ':	 //半角空格
					anchor.aligned = true;
					break;
			}
		}break;		
		//UTF8不处理BOM的问题
		case BaseConstants.ENCODE_UTF8:{
			// Advances past leading bytes whose 0x40 bit is clear, stopping at the first byte with
			// that bit set; continuation bytes 0x80 to 0xBF all have it clear. For example, bytes
			// 0x9C 0xE4 move the target forward by one.
			byte[] chunk = source.readChunk(target,40); //读取四十个字节
			if(chunk!=null){	//滤除接轨位置的字节数
				int i=0;
				int mask=0;
				for(;i<chunk.length;i++){
					mask = chunk[i]&(0xff);
					if((mask & 0xbf)!=mask){
						break;
					}
				}
				target+=i;
			}
			anchor.aligned = false;
			anchor.offset = target;
			// The byte just before the new anchor decides whether it is aligned.
			target-=1; //接轨标记前移一位
			if(target<=minOffset){
				anchor.aligned = true;
				break;
			}	
			byte[] byteBefore = source.readChunk(target, 1); //读出一个字节
			if(byteBefore==null)break;
			
			byte firstchar = byteBefore[0];
			switch(firstchar){
			case '\n':   //换行
			case '\t':	 //水平制表符
			case ' ':	 //半角空格
				anchor.aligned = true;
				break;
			}
			
		}break;
		}

	}

	public byte[] readBlockBytes(DataBlock block) {
		return readBlockBytesRetry(block, 0);
	}

	// 读取块的字节，首尾对齐到换行；数据不足半块时最多再扩展两次
	public byte[] readBlockBytesRetry(DataBlock block, int times) {
		// Offsets are clamped to the readable range, and the line-break search is switched off at
		// either edge of the text.
		if (block.startOffset <= minOffset) {
			block.needMakeSureStart = false;
			block.startOffset = minOffset;
		}
		if (block.endOffset >= textLength) {
			block.needMakeSureEnd = false;
			block.endOffset = textLength;
		}
		byte[] bytes = source.readChunk(block.startOffset,
				block.endOffset - block.startOffset);
		byte[] data = null;
		int lastIndex, firstIndex, newFirst, newLast, offsetIncr;
		if (bytes != null && bytes.length > 0) {

			lastIndex = bytes.length - 1;
			
			firstIndex = 0;
			if (block.needMakeSureStart) {
				// Skips up to the first CR or LF and then past it by one byte, or by two in UTF-16
				// so a whole code unit is passed.
				for (firstIndex = 0; firstIndex < lastIndex; firstIndex++) {
					
					if ((bytes[firstIndex] == 0x0D
							|| bytes[firstIndex] == 0x0A)) {
						offsetIncr = encoding == BaseConstants.ENCODE_UNICODE ? 2 : 1;
						firstIndex += offsetIncr;
						break;
					}	
				}
			}

			if (block.needMakeSureEnd) {
				// Moves the end back to the last CR or LF; in UTF-16 one extra byte is kept so the
				// break's code unit stays whole, unless the break is the very last byte read.
				while (firstIndex < lastIndex) {
					if (bytes[lastIndex] != 0x0A && bytes[lastIndex] != 0x0D) {
						lastIndex--;
						continue;
					}
					if (encoding == BaseConstants.ENCODE_UNICODE) {
						if (lastIndex < bytes.length - 1) {
							lastIndex++;
							break;
						}
						lastIndex--;
					}
					break;
				}
			}

			// newLast is exclusive, one past the last kept byte.
			newFirst = firstIndex + block.startOffset;
			newLast = lastIndex + block.startOffset + 1;
	
			//字节数小于块的一半
			if (newLast - newFirst < blockSize / 2) {
				if (block.needMakeSureEnd && block.endOffset < textLength) {
					if (times < 2) {
						block.endOffset += blockSize;
						data = readBlockBytesRetry(block, times + 1);
					}
				} else if (block.needMakeSureStart && block.startOffset > minOffset) {
					if (times < 2) {
						block.startOffset -= blockSize;
						data = readBlockBytesRetry(block, times + 1);
					} else {
						firstIndex = 0;
					}
				}

			} else {
				block.startOffset = newFirst;
				block.endOffset = newLast;
			}

			if (data == null) {
				data = new byte[block.endOffset - block.startOffset];

				if (reader.path.endsWith(".aikan") || reader.path.endsWith(".origi")) {
					System.arraycopy(bytes, block.startOffset, data, 0, data.length);
					
				} else {
					System.arraycopy(bytes, firstIndex, data, 0, data.length);
				}

			}

		}
		return data;
	}

	public boolean openBook(Context context, String bookPath) {
		// 打开对应的输入类
		boolean opened = false;
		ArchiveEntryReader handle = null;

		// Other paths are opened as archive entries here; a path that fails to open is not loaded
		// and openBook returns false.
		if (!bookPath.endsWith(".aikan") && !bookPath.endsWith(".origi")) {
			handle = ArchiveEntryReader.open(bookPath);
		}
		if (handle != null || bookPath.endsWith(".aikan") || bookPath.endsWith(".origi")) {

			if (bookPath.endsWith(".aikan")) {
				// Drops the six-character suffix and any directory part to get the book id.
				String bookId = bookPath.substring(0, bookPath.length() - 6);
				int lstDitr = bookId.lastIndexOf('/');
				if(lstDitr > -1){
					bookId = bookId.substring(lstDitr + 1);
				}
				AkBookInfo bib = AkBookService.bookInfoGet(context, bookId);
				ArchiveEntryReader h = ArchiveEntryReader.open(AppPaths.TEMP_DIR + bib.bookId + "/" + bib.cId);
				source = new FileBookReader(context, bib, h);
				source.isLoaded = false;
				blockSize = 128*1024;
				
			} else if (bookPath.endsWith(".origi")) {
				OriReaderActivity.ChapterLoader lb = ((ReaderActivity)reader.hostActivity).originalSession;
				String bookId = bookPath.substring(0, bookPath.length() - 6);
				int lstDitr = bookId.lastIndexOf('/');
				if(lstDitr > -1){
					bookId = bookId.substring(lstDitr + 1);
					lb.bookId = bookId;
				}
				ArchiveEntryReader h = ArchiveEntryReader.open(AppPaths.TEMP_DIR + bookId + "/" +lb.currentChapterId);
				source = new FileContentLoader(context, lb, h);
				source.isLoaded = false;
				blockSize = 128*1024;
				
			} else if (bookPath.endsWith("umd")) {

				source = new UmdPageProvider(handle);
				source.isLoaded = false;
				
			} else { // 普通电子书
				source = new StreamTextSource(handle);
				source.isLoaded = true;

			}
			// Length, start offset and encoding are read only after loadEncoding, so later reads
			// and anchors use the detected values.
			opened = source.loadEncoding(context, bookPath);
			textLength = source.getContentLength();
			// minOffset is the source's bom value, so reads and anchors never start inside a
			// byte-order mark.
			minOffset = source.bom;

			encoding = source.encoding;
			AppLog.logVerbose("TextLineManager", "当前打开图书的encoding:" + encoding);
		}

		return opened;
	}



	public void release() {
		if (source != null) {
			source.close();
		}
	}

	/**
	 * A byte range of the text and its composed lines; startLineNum is the window-wide number of
	 * the first line.
	 */
	private class DataBlock {
		public int startLineNum;
		public int startOffset;
		public int endOffset;
		public boolean needMakeSureStart;
		public boolean needMakeSureEnd;
		public ArrayList<TextLineBean> lines = new ArrayList<TextLineBean>();

		public void clearLines() {
			if (lines != null) {
				this.lines.clear();
			}
		}

		/**
		 * Half-open range: the first line is included and startLineNum + lines.size() is not.
		 */
		public boolean contains(int lineNum) {
			return (lineNum >= startLineNum) && (lineNum < startLineNum + lines.size());
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("DataBlock [startLineNum=")
					.append(startLineNum)
					.append(", startOffset=")
					.append(startOffset)
					.append(", endOffset=")
					.append(endOffset)
					.append(", needMakeSureStart=")
					.append(needMakeSureStart)
					.append(", needMakeSureEnd=")
					.append(needMakeSureEnd)
					.append(" txtLineArray.size=")
					.append(lines == null ? 0 : lines.size())
					.append("]");
			return builder.toString();
		}

	}

}
