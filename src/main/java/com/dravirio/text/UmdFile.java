/*
 * Reads the header records of a UMD file through an ArchiveEntryReader and keeps the metadata,
 * chapter offsets and titles, the cover, and the position and size of each compressed content
 * block. parse walks a stream of tagged records, fills these public fields and sets valid.
 * getBlock later moves the same reader back to return one block's raw bytes. serialize and
 * deserialize write and read the same fields in the same order, so the two must change together.
 * Multi-byte header numbers are read little-endian.
 */
package com.dravirio.text;

import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.TextUtils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * UMD类
 *
 */
public class UmdFile {

	/**
	 * 合法性标记
	 */
	public boolean valid = false;
	
	/**
	 * 类型， 1-文本，2-图片
	 */
	public int type = 1;
	
	/**
	 * 标题
	 */
	public String title = "";
	
	/**
	 * 作者
	 */
	public String author = "";
	
	public String year = "";
	
	public String month = "";
	
	public String day = "";
	
	/**
	 * 类别
	 */
	public String category = "";
	
	/**
	 * 来源
	 */
	public String source = "";
	
	/**
	 * 出版社
	 */
	public String publisher = "";
	
	/**
	 * 封面
	 */
	public byte[] cover = null;
	
	/**
	 * 文件长度，若要换算大小，不能直接除以2,要按照上面的type
	 */
	public int length = -1;
	
	
	/**
	 * 源文件大小
	 */
	public int fileSize = -1;
	
	/**
	 * 章节偏移量
	 */
	public Vector<Integer> chapterOffsets = new Vector<Integer>();
	
	/**
	 * 章节标题
	 */
	public Vector<String> chapterTitles = new Vector<String>();
	
	/**
	 * 正文区块数据偏移量（长度）
	 */
	public Vector<int[]> dataBlocks = new Vector<int[]>();

	/**
	 * 正文区块数量（按最大字节数分区）
	 */
	public int chunkCount = -1;
	
	static final String MAGIC = "UMDFILE";
	
	/**
	 * This is a shared cursor: parse, the read helpers and getBlock all move its position.
	 */
	private ArchiveEntryReader reader = null;

	/**
	 * 构造
	 * @param reader 阅读器
	 */
	public UmdFile(ArchiveEntryReader reader) {
		this.reader = reader;
		this.fileSize = reader.getLength();
	}
	
	
	/**
	 * 根据文件名打开UMD文件
	 * @param fileDir 文件路径
	 */
	public UmdFile(String fileDir) {
		// fileSize holds the size of the source as reported by the reader.
		reader = ArchiveEntryReader.open(fileDir);
		this.fileSize = reader.getLength();
	}
	
	/**
	 * 把文件读入内存
	 * @param path
	 * @throws IOException
	 */
	static void readFileFully(String path) throws IOException {
		System.out.println(path);
		FileInputStream is = new FileInputStream(path);
		int available = is.available();
		byte buff[] = new byte[available];
		is.read(buff);
		is.close();
	}
	
	/**
	 * Clamps len to the bytes left before the reader's end, so an oversized header length reads at
	 * most the remainder. A negative len returns null.
	 */
	private byte[] readBytes(int len) {
		byte[] tmp = null;
		if(len < 0) return tmp;
		int remaining = reader.getLength() - reader.getPosition();
		if(len > remaining) len = Math.max(remaining, 0);
		tmp = reader.readBytes(len);
		return tmp;
	}
	
	/**
	 * Returns 0 to 255, or -1 when no byte is left; parse treats -1 as the end of the records.
	 */
	private int readByte() {
		byte[] tmp = reader.readBytes(1);
		if(tmp == null || tmp.length != 1) return -1;
		return tmp[0] & 0xff;
	}
	
	/**
	 * Little-endian: the bytes 34 12 give 0x1234. Returns -1 when fewer than two bytes come back.
	 */
	private int readShort() {
		byte[] tmp = reader.readBytes(2);
		return tmp != null && tmp.length == 2 ? ((tmp[1] & 0xff) << 8) | (tmp[0] & 0xff)
				: -1;
	}
	
	/**
	 * Little-endian: the bytes 10 00 00 00 give 16. Returns -1 when fewer than four bytes come
	 * back.
	 */
	private int readInt() {
		byte[] tmp = reader.readBytes(4);
		return tmp != null && tmp.length == 4 ? ((tmp[3] & 0xff) << 24) | ((tmp[2] & 0xff) << 16) |
											((tmp[1] & 0xff) << 8)  | (tmp[0] & 0xff) : -1;
	}
	
	/**
	 * 解析UMD文件
	 */
	public void parse() {
		if (reader == null)
			return;
		// If the first four bytes do not match this value, parse returns at once and valid stays
		// false.
		if (readInt() != 0xDE9A9B89) {
			return;
		}
		
		boolean stop = false;
		// flag decides what the next 0x24 data record holds: 0 means a content block, 1 the cover,
		// 2 data that is read and discarded. Records 0x81 and 0x87 set it to 2, record 0x82 sets
		// it to 1, and reading a cover resets it to 0.
		int flag = 0;
		
		while (!stop) {
			int b = readByte();
			switch (b) {
			// Running out of bytes counts as a complete, valid file.
			case -1:
				valid = true;
				stop = true;
				break;
			case 0x23:
				// A 0x23 record has a 2-byte command, one byte, and a length byte that includes
				// the 5 header bytes. E.g. a length byte of 0x11 leaves 12 payload bytes.
				int cmd = readShort();
				int fixed = readByte();
				int len = readByte() - 5;
				byte[] data;
				switch (cmd) {
				case 0x1:
					// Command 1 reads a byte and a short instead of len bytes.
					fixed = readByte();
					int randKey = readShort();
					break;
				case 0x2:
					data = readBytes(len);
					// Metadata payloads are decoded as UTF-16 text by TextUtils2.
					title = TextUtils2.decodeUtf16(data);
					break;
				case 0x3:
					data = readBytes(len);
					author = TextUtils2.decodeUtf16(data);
					break;
				case 0x4:
					data = readBytes(len);
					year = TextUtils2.decodeUtf16(data);
					break;
				case 0x5:
					data = readBytes(len);
					month = TextUtils2.decodeUtf16(data);
					break;
				case 0x6:
					data = readBytes(len);
					day = TextUtils2.decodeUtf16(data);
					break;
				case 0x7:
					data = readBytes(len);
					category = TextUtils2.decodeUtf16(data);
					break;
				case 0x8:
					data = readBytes(len);
					source = TextUtils2.decodeUtf16(data);
					break;
				case 0x9:
					data = readBytes(len);
					publisher = TextUtils2.decodeUtf16(data);
					break;
				case 0xa:
					data = readBytes(len);
					break;
				case 0xb:
					// Command 0xb carries the decoded text length, and chunkCount is derived from
					// it at 32 KB per chunk.
					length = readInt();
					chunkCount = getChunkCount();
					break;
				case 0xc:
				case 0xd:
					data = readBytes(len);
					// Commands 0xc and 0xd end parsing and mark the file valid; records after them
					// are never read.
					stop = true;
					valid = true;
					break;
				case 0x81:
					data = readBytes(len);
					flag = 2;
					break;
				case 0x82:
					data = readBytes(len);
					flag = 1;
					break;
				case 0x83:
					data = readBytes(len);
					// After the payload come a byte, a total length, and a size that counts 9
					// header bytes plus 4 per offset. E.g. a size of 49 gives (49 - 9) / 4 = 10
					// offsets, capped by the bytes left in the reader.
					b = readByte();
					int chapterTotalLength = readInt();
					int chapterOffsetLength = readInt();
					int chapterOffsetCount = (chapterOffsetLength - 9) / 4;
					int remainingOffsets = (reader.getLength() - reader.getPosition()) / 4;
					if (chapterOffsetCount > remainingOffsets) {
						chapterOffsetCount = remainingOffsets;
					}
					
					for (int i = 0; i < chapterOffsetCount; i++) {
						int chapterOffset = readInt();
						chapterOffsets.add(chapterOffset);	
					}

					break;
				case 0x84:
					data = readBytes(len);
					// One title is read per offset already parsed, each prefixed by a one-byte
					// length, so 0x83 must come before 0x84.
					b = readByte();
					int chapterTitleLength = readInt();
					int titleLength = readInt();
					for (int i = 0; i < chapterOffsets.size(); i++) {
						int chapterTitleBytes = readByte();
						byte[] buff = readBytes(chapterTitleBytes);
						chapterTitles.add(TextUtils2.decodeUtf16(buff));
					}
					break;
				case 0x87:
					data = readBytes(len);
					flag = 2;
					break;
				case 0xf1:
					data = readBytes(len);
					break;
				case 0xf0:
					data = readBytes(len);
					break;
				default:
					System.err.println("未知 " + cmd);
					data = readBytes(len);
					break;
				}
				break;
			case 0x24:
				// A 0x24 record has two ints; the second includes the 9 header bytes, so dataLen
				// is the payload size.
				int contentLen = readInt();// 长度
				int dataLen = readInt() - 9;
				
				switch (flag) {
				case 0:
					// The position is taken before the read. For content blocks only the position
					// and size are kept, and getBlock reads the bytes again later.
					int pos = reader.getPosition();
					data = readBytes(dataLen);
					int[] idx = {pos, data == null ? 0 : data.length};
					dataBlocks.add(idx);
					break;
				case 1:
					cover = readBytes(dataLen);
					flag = 0;
					break;
				case 2:
					data = readBytes(dataLen);
					break;
				}
				break;
			default:
				// An unknown byte is logged, and parsing continues with the next byte.
				System.err.println("未知 " + b);
				break;
			}
		}
	}
	
	/**
	 * 校验压缩
	 * @throws DataFormatException
	 */
	void verifyInflate(byte[] data) throws DataFormatException {
		// Succeeds only when data inflates far enough to fill the whole 32 KB buffer.
		Inflater dec = new Inflater();
		dec.setInput(data, 0, data.length);

		byte[] buff = new byte[32 * 1024];
		int inflatedLength = dec.inflate(buff);
		if (inflatedLength != 32 * 1024) {
			throw new AssertionError();
		}
		dec.end();
	}
	
	/**
	 * 获取某一个数据块
	 * @param index 序号
	 * @return 数据块
	 */
	public byte[] getBlock(int index) {
		// The index must lie within dataBlocks. The call moves the shared reader to the stored
		// offset and reads the stored size.
		if(index < 0 || index > dataBlocks.size() - 1 )return null;
		int[] idx = dataBlocks.elementAt(index);
		reader.skipTo(idx[0]);
		return reader.readBytes(idx[1]);	
	}
	
	public int getBlockCount() {
		return dataBlocks.size();
	}
	
	/**
	 * 从二进制反序列化本对象的信息
	 */
	public void deserialize(byte[] data) throws IOException {
		 
		// The field order must match serialize exactly. chunkCount is recomputed from length
		// rather than stored, and each vector is cleared before it is refilled.
		ByteArrayInputStream bios = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bios);
		
		//打开状态
		valid = in.readBoolean();
		//类型
		type = in.readInt();
		//标题
		title = in.readUTF();
		//暂时没用，但要读
		author = in.readUTF();
		year = in.readUTF();
		month = in.readUTF();
		day = in.readUTF();
		category = in.readUTF();
		source = in.readUTF();
		publisher = in.readUTF();
		//封面
		int coverLength = in.readInt();
		//有封面，才读取
		if(coverLength > 0) {
			cover = new byte[coverLength];
			in.read(cover);
		}
		//总长度
		length = in.readInt();
		chunkCount = getChunkCount();
		//源文件大小
		fileSize = in.readInt();
		
		//章节偏移量
		int chapterOffsetCount = in.readInt();
		chapterOffsets.removeAllElements();
		for(int i = 0; i < chapterOffsetCount; i++) {
			chapterOffsets.addElement(in.readInt());
		}
		
		//标题
		int chapterTitleCount = in.readInt();
		chapterTitles.removeAllElements();
		for(int i = 0; i < chapterTitleCount; i++) {
			chapterTitles.addElement(in.readUTF());
		}
		
		//正文区块数量和分区大小
		int dataBlockCount = in.readInt();
		dataBlocks.removeAllElements();
		for(int i = 0; i < dataBlockCount; i++) {
			int[] idx = new int[2];
			idx[0] = in.readInt();
			idx[1] = in.readInt();
			dataBlocks.addElement(idx);
		}
		in.close();	
		bios.close();
	}
	
	/**
	 * 正文区块数量（按32K分区）
	 */
	public int getChunkCount() {
		// Ceiling division by 32768: a length of 70000 gives 2 + 1 = 3, and the unset length -1
		// gives 0.
		return length == -1 ? 0 : (length / 32768
				+ (length % 32768 == 0 ? 0 : 1));
	}

	/**
	 * 将本对象的信息序列化为二进制
	 */
	public byte[] serialize() {
		// Returns null if any write throws; writeUTF throws on a null string.
		byte[] data = null;
		try {
			ByteArrayOutputStream bios = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bios);
			//打开状态
			out.writeBoolean(valid);
			//类型
			out.writeInt(type);
			//标题
			out.writeUTF(title);
			//暂时没用，但要读
			out.writeUTF(author);
			out.writeUTF(year);
			out.writeUTF(month);
			out.writeUTF(day);
			out.writeUTF(category);
			out.writeUTF(source);
			out.writeUTF(publisher);
			//封面
			if(cover != null) {
				out.writeInt(cover.length);
				out.write(cover);
			} else {
				out.writeInt(0);
			}
			//总长度
			out.writeInt(length);
			//源文件大小
			out.writeInt(fileSize);
			
			//章节偏移量
			int chapterOffsetCount = chapterOffsets.size();
			out.writeInt(chapterOffsetCount);
			for(int i = 0; i < chapterOffsetCount; i++) {
				out.writeInt(chapterOffsets.elementAt(i));
			}
			
			//标题
			int chapterTitleCount = chapterTitles.size();
			out.writeInt(chapterTitleCount);
			for(int i = 0; i < chapterTitleCount; i++) {
				out.writeUTF(chapterTitles.elementAt(i));
			}
			
			//正文区块数量和分区大小
			int dataBlockCount = dataBlocks.size();
			out.writeInt(dataBlockCount);
			for(int i = 0; i < dataBlockCount; i++) {
				int[] idx = dataBlocks.elementAt(i);
				out.writeInt(idx[0]);
				out.writeInt(idx[1]);
			}
			
			out.close();	
			bios.close();
			// toByteArray still returns the buffered bytes after close, because closing a
			// ByteArrayOutputStream has no effect.
			data = bios.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}

	@Override
	public String toString() {
		// Builds a readable multi-line dump with CRLF line ends. The cover is appended as the
		// array reference, and each block line shows its offset and then its size.
		StringBuffer info = new StringBuffer();
			
		info.append("合法性：").append(valid ? "正常" : "未知").append("\r\n");
			
		info.append("类型：").append(type == 1 ? "文本" : "图片").append("\r\n");
			
		info.append("标题：").append(title).append("\r\n");
			
		info.append("作者：").append(author).append("\r\n");
			
		info.append("时间：").append(year).append("-").append(month).append("-").append(day).append("\r\n");
			
		info.append("类型：").append(category).append("\r\n");
			
		info.append("来源：").append(source).append("\r\n");
			
		info.append("出版社：").append(publisher).append("\r\n");
			
		info.append("封面：").append(cover).append("\r\n");
			
		info.append("文件长度：").append(length).append("\r\n");
			
		int size = chapterOffsets.size();
		info.append("章节数：").append(size).append("\r\n");
		for (int i = 0; i < size; i++) {
			info.append("\t章节偏移：").append(chapterOffsets.elementAt(i)).append("\r\n");
		}
			
		size = chapterTitles.size();
		info.append("章节标题数：").append(size).append("\r\n");
		for (int i = 0; i < size; i++) {
			info.append("\t章节标题：").append(chapterTitles.elementAt(i)).append("\r\n");
		}
			
		size = dataBlocks.size();
		info.append("章节数据：").append(size).append("\r\n");
		for (int i = 0; i < size; i++) {
			info.append("\t数据长度(").append(i + 1).append(")：").append(dataBlocks.elementAt(i)[0])
					.append(", ").append(dataBlocks.elementAt(i)[1]).append("\r\n");
		}
		return info.toString();
	}


}
