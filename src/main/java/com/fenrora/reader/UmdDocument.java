/*
 * Reads a UMD e-book through an ArchiveEntryReader and keeps its metadata, cover, chapter table
 * and the positions of its compressed text segments, so text can be fetched later without parsing
 * again. parseHeader walks the tagged segments once, and content_type carries state from a 0x23
 * header segment to the 0x24 data segment that follows it. readDataBlock then seeks back to a
 * recorded position and returns the raw compressed bytes, which the caller inflates. save and load
 * serialize the parsed state to a byte array and back with the same field order, so a document can
 * be restored without reading the file again.
 */
package com.fenrora.reader;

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
 * UMD内容的读取类，将UMD档转化为可识别的格式
 *
 */
public class UmdDocument {

	// / UMD档的开始标记
	static final String MAGIC_TAG = "UMDFILE";
	// / 本UMD档内容的标题/作者/类别
	public String title = "", author = "", genre = "";
	// / 封面(可为空)
	public byte[] cover = null;
	/**
	 * Total length reported by the entry reader, set in both constructors and restored by load;
	 * unlike fileLength, it is not the length of the uncompressed text.
	 */
	public int fileSize = -1;

	// / 程式内部变量
	public boolean valid = false;
	public int type = 1; // 类别 1:纯文字形式(默认) , 2:图文混排形式
	public String year = "";
	public String month = "";
	public String day = "";
	public String source = "";
	public String publisher = "";
	
	public int fileLength = -1;
	/**
	 * Filled from the 0x83 segment, one little-endian int per chapter, in file order.
	 */
	public Vector<Integer> chapterOffsets = new Vector<Integer>();
	/**
	 * Filled from the 0x84 segment; its count is taken from chapterOffsets, so the two lists line
	 * up by index.
	 */
	public Vector<String> chapterTitles = new Vector<String>();
	/**
	 * Each entry is {absolute position of the compressed body, its length}, recorded for every
	 * text data segment.
	 */
	public Vector<int[]> dataBlocks = new Vector<int[]>();
	/**
	 * Derived from fileLength by getBlockTotal; stays -1 until a 0x0b segment or load sets it.
	 */
	public int blockCount = -1;

	private ArchiveEntryReader entryReader = null;

	/**
	 * The UMD parser is just a wrapper, it only reads data, which pages & block
	 * of text.
	 */
	public UmdDocument(ArchiveEntryReader source) {
		this.entryReader = source;
		fileSize = source.getLength();
	}
	public UmdDocument(String path) {
		this.entryReader = ArchiveEntryReader.open(path);
		fileSize = entryReader.getLength();;
	}
	

	/**
	 * 打印路径并将整个档案读入缓冲区
	 * 
	 * @param path
	 *            档案路径
	 */
	static void readFileFully(String path) throws IOException {
		System.out.println(path);
		FileInputStream dis = new FileInputStream(path);

		// read the whole file into a buffer
		byte[] buff = new byte[dis.available()];
		dis.read(buff);
		dis.close();
	}

	/**
	 * 读取一全部都不解码的byte片段，用于读取档头中的议题<br>
	 */
	private byte[] readBlock(int len) {
		// A negative length gives null. For example, readByte returning -1 at end of input makes a
		// header length of -6.
		return len < 0 ? null : entryReader.readBytes(len);
	}

	/**
	 * 读取一个byte(8位元)的讯息，不作任何编码，用于读取档头中的议题
	 */
	private int readByte() {
		// Returns -1 when no byte is left, which parseHeader treats as the end of the stream.
		byte[] buff = entryReader.readBytes(1);
		if (buff == null || buff.length != 1)
			return -1;
		else
			return buff[0] & 0xff;
	}

	/**
	 * 读取一个整数(16位元,低字节在前高字节在后)的讯息，不作任何编码，用于读取档头中的议题
	 */
	private int readShort() {
		// Read a short (16-bit, low byte first)
		byte[] buff = entryReader.readBytes(2);
		// Bytes 0x34 0x12 give 0x1234.
		return buff == null || buff.length != 2 ? -1 : ((buff[1] & 0xff) << 8)
				| (buff[0] & 0xff);
	}

	/**
	 * 读取一个整数(32位元,低字节在前高字节在后)的讯息，不作任何编码，用于读取档头中的议题
	 */
	private int readInt() {
		// Read an int (32-bit; low byte first)
		byte[] buff = entryReader.readBytes(4);
		// A short read also gives -1, which cannot be told apart from a stored value of -1.
		return buff == null || buff.length != 4 ? -1 : ((buff[3] & 0xff) << 24)
				| ((buff[2] & 0xff) << 16) | ((buff[1] & 0xff) << 8)
				| (buff[0] & 0xff);
	}

	// / 解析UMD档头内容，找出该档的资讯(文档头/作者/来源/封面/每章的位置/内容区段)
	public void parseHeader() {
		if (entryReader == null)
			return;
		boolean done = false;

		// The first four bytes must match this little-endian signature; otherwise nothing is
		// parsed and valid stays false.
		if (readInt() != 0xde9a9b89) {
			return;
		}
		int content_type = 0;
		// Each pass reads one tag byte: 0x23 starts a metadata segment, 0x24 a data segment, and
		// -1 means the input has run out.
		while (!done) {
			int segment_type = readByte();
			int segment_type2, segment_part1, segment_part2;
			byte[] buff;

			switch (segment_type) {

			// Header
			case 0x23:
				segment_type2 = readShort();
				segment_part1 = readByte();
				// The length byte counts the 5-byte prefix (tag, subtype short, flag byte and
				// length byte itself), so a stored 21 leaves 16 payload bytes, which is 8 UTF-16
				// characters.
				segment_part2 = readByte() - 5; // real length of data

				switch (segment_type2) {
				case 0x01:
					// Subtype 0x01 reads its own byte and short instead of skipping a payload by
					// length.
					segment_part1 = readByte();
					segment_part2 = readShort();
					break;

				case 0x02:
					buff = readBlock(segment_part2);
					title = TextUtils2.decodeUtf16(buff);
					break;

				case 0x03:
					buff = readBlock(segment_part2);
					author = TextUtils2.decodeUtf16(buff);
					break;

				case 0x04:
					year = TextUtils2.decodeUtf16(readBlock(segment_part2));
					break;

				case 0x05:
					month = TextUtils2.decodeUtf16(readBlock(segment_part2));
					break;

				case 0x06:
					day = TextUtils2.decodeUtf16(readBlock(segment_part2));
					break;

				case 0x07:
					genre = TextUtils2.decodeUtf16(readBlock(segment_part2));
					break;

				case 0x08:
					source = TextUtils2.decodeUtf16(readBlock(segment_part2));
					break;

				case 0x09:
					publisher = TextUtils2.decodeUtf16(readBlock(segment_part2));
					break;

				case 0x0a:
					buff = readBlock(segment_part2);
					break;

				case 0xf1:
					buff = readBlock(segment_part2);
					break;

				case 0xf0:
					buff = readBlock(segment_part2);
					break;

				case 0x81:
					buff = readBlock(segment_part2);
					// From here, data segments are skipped until 0x82 sets content_type to 1.
					content_type = 2;
					break;

				case 0x82: // the next data segment is the cover
					buff = readBlock(segment_part2);
					content_type = 1;
					break;

				case 0x83: // Chapter offsets
					buff = readBlock(segment_part2);
					segment_part1 = readByte();
					segment_part2 = readInt();
					int segmentLength = readInt();
					// The stored length includes a 9-byte prefix, so a length of 49 leaves 40
					// bytes, which is 10 offsets.
					segment_part2 = (segmentLength - 9) / 4;
					for (int x = 0; x < segment_part2; x++) {
						byte[] raw = entryReader.readBytes(4);
						if (raw == null || raw.length != 4)
							break;
						int chapterOffset = ((raw[3] & 0xff) << 24)
								| ((raw[2] & 0xff) << 16)
								| ((raw[1] & 0xff) << 8) | (raw[0] & 0xff);
						chapterOffsets.add(chapterOffset);
					}
					break;

				case 0x84: // Chapter titles
					buff = readBlock(segment_part2);
					segment_part1 = readByte();
					segment_part2 = readInt();
					int len = readInt();

					// Each title is one length byte followed by that many UTF-16 bytes, and the
					// loop runs once per offset, so it depends on 0x83 having been parsed first.
					for (int x = 0; x < chapterOffsets.size(); x++) {
						segment_part1 = readByte();
						buff = readBlock(segment_part1);
						String title = TextUtils2.decodeUtf16(buff);
						chapterTitles.add(title);
					}
					break;

				case 0x87:
					buff = readBlock(segment_part2);
					content_type = 2;
					break;

				case 0x0c:
					buff = readBlock(segment_part2);
					// Subtypes 0x0c and 0x0d end parsing and mark the document valid.
					valid = true;
					done = true;
					break;

				case 0x0d:
					buff = readBlock(segment_part2);
					valid = true;
					done = true;
					break;

				case 0x0b:
					fileLength = readInt();
					// fileLength is the uncompressed text length; the block count is derived from
					// it right away.
					blockCount = getBlockTotal();
					break;

				case 0x0e:
					buff = readBlock(segment_part2);
					break;

				default:
					// An unknown subtype is skipped by its declared length, so parsing stays
					// aligned.
					System.err.println("未知 " + segment_type2);
					readBlock(segment_part2);
				}
				break;

			// Data
			case 0x24:
				segment_part1 = readInt();
				// The first int is read and dropped; the second is the segment length including
				// its 9-byte prefix.
				segment_part2 = readInt() - 9; // real length of data

				switch (content_type) {
				case 0: // Text content
					// The position is taken before the body is read, so readDataBlock can seek
					// back to it. The read itself only moves past the body.
					int b_offset = entryReader.getPosition();
					buff = readBlock(segment_part2);
					dataBlocks.add(new int[] { b_offset, segment_part2 });
					break;

				case 1: // Cover image
					buff = readBlock(segment_part2);
					cover = buff;
					// Only the first data segment after 0x82 becomes the cover; after that, text
					// is recorded again.
					content_type = 0;
					break;

				case 2: // Skipped
					buff = readBlock(segment_part2);
					break;
				}
				break;

			case -1: // End of data
				done = true;
				valid = true;
				break;

			default:
				// An unknown tag consumes just that one byte, and scanning continues with the next
				// byte.
				System.err.println("未知 " + segment_type);
			}
		}
	}

	void verifyInflate(byte[] buff) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(buff, 0, buff.length);
		// A full block must inflate to exactly BLOCK_SIZE bytes; any other count raises
		// AssertionError.
		if (inflater.inflate(new byte[BLOCK_SIZE]) != BLOCK_SIZE) {
			throw new AssertionError();
		}
		inflater.end();

	}

	/**
	 * 读取一段UMD压缩文字段落，index,需要读第几段.
	 * */
	public byte[] readDataBlock(int index) {

		byte[] buff = null;
		// Out-of-range indexes return null. Otherwise the reader is moved to the recorded position
		// and the recorded number of compressed bytes is read.
		if (index >= 0 && index <= dataBlocks.size() - 1) {
			int[] information = dataBlocks.elementAt(index);
			entryReader.skipTo(information[0]);
			buff = entryReader.readBytes(information[1]);
		}
		return buff;
	}

	/**
	 * Counts recorded text segments, whereas getBlockTotal derives a count from fileLength; the
	 * two are computed separately.
	 */
	public int getBlockCount() {
		return dataBlocks.size();
	}

	private static final int BLOCK_SIZE = 0x8000;

	/**
	 * 读取档头内容
	 * 
	 * @throws IOException
	 */
	public void load(byte[] conetnt) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(conetnt);
		DataInputStream dis = new DataInputStream(bis);
		// The read order must mirror save exactly, field for field.
		valid = dis.readBoolean();
		type = dis.readInt();
		title = dis.readUTF();
		author = dis.readUTF();
		year = dis.readUTF();
		month = dis.readUTF();
		day = dis.readUTF();
		genre = dis.readUTF();
		source = dis.readUTF();
		publisher = dis.readUTF();
		int l = dis.readInt();
		// Rejects a cover length larger than the remaining bytes before allocating it. A length of
		// 0 leaves cover as it was.
		if (l > dis.available()) {
			throw new IOException("cover length " + l + " exceeds data");
		}
		if (l > 0) {
			cover = new byte[l];
			dis.read(cover);
		}
		fileLength = dis.readInt();
		// blockCount is not serialized; it is recomputed from the fileLength just read.
		blockCount = getBlockTotal();
		fileSize = dis.readInt();
		l = dis.readInt();
		// The lists are cleared so load replaces, rather than extends, any earlier parse.
		chapterOffsets.removeAllElements();
		for (int i = 0; i < l; i++) {
			int o = dis.readInt();
			chapterOffsets.addElement(o);
		}
		l = dis.readInt();
		chapterTitles.removeAllElements();
		for (int i = 0; i < l; i++) {
			String s = dis.readUTF();
			chapterTitles.addElement(s);
		}
		l = dis.readInt();
		dataBlocks.removeAllElements();
		for (int i = 0; i < l; i++) {
			int a,b;
			a=dis.readInt();
			b=dis.readInt();
			int[] t={a,b};
			dataBlocks.addElement(t);
		}
		dis.close();
		bis.close();

	}

	/**
	 * 计算文档块的总数
	 */
	public int getBlockTotal() {
		// For fileLength 70000: 70000 / 32768 = 2, with remainder 4464, so 3 blocks. A fileLength
		// of -1 gives 0.
		return fileLength == -1 ? 0 : fileLength / BLOCK_SIZE
				+ (fileLength % BLOCK_SIZE != 0 ? 1 : 0);
	}

	/**
	 * 将电子书信息序列化为字节数组，出错时返回null
	 */
	public byte[] save() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(valid);
			dos.writeInt(type);
			dos.writeUTF(title);
			dos.writeUTF(author);
			dos.writeUTF(year);
			dos.writeUTF(month);
			dos.writeUTF(day);
			dos.writeUTF(genre);
			dos.writeUTF(source);
			dos.writeUTF(publisher);
			// A null cover is written as length 0, which load reads back as no cover.
			if (cover != null) {
				dos.writeInt(cover.length);
				dos.write(cover);
			} else {
				dos.writeInt(0);
			}

			dos.writeInt(fileLength);
			// fileLength comes before fileSize, the order load reads them in; blockCount is left
			// out because it is derived.
			dos.writeInt(fileSize);
			int l = chapterOffsets.size();
			dos.writeInt(l);
			for (int i = 0; i < l; i++) {
				int o = chapterOffsets.elementAt(i);
				dos.writeInt(o);
			}
			l = chapterTitles.size();
			dos.writeInt(l);
			for (int i = 0; i < l; i++) {
				String s = chapterTitles.elementAt(i);
				dos.writeUTF(s);
			}
			l = dataBlocks.size();
			dos.writeInt(l);
			for (int i = 0; i < l; i++) {
				int[] b = dataBlocks.elementAt(i);
				dos.writeInt(b[0]);
				dos.writeInt(b[1]);
			}
			dos.close();
			bos.close();
			return bos.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Builds a multi-line summary using CRLF line ends, listing each chapter offset, title and
		// data-block pair.
		sb.append("合法性：").append(valid?"正常":"未知").append("\r\n");
		sb.append("类型：").append(type==1?"文本":"图片").append("\r\n");
		sb.append("标题：").append(title).append("\r\n");
		sb.append("作者：").append(author).append("\r\n");
		sb.append("时间：").append(year).append("-").append(month).append("-").append(day).append("\r\n");
		sb.append("类型：").append(genre).append("\r\n");
		sb.append("来源：").append(source).append("\r\n");
		sb.append("出版社：").append(publisher).append("\r\n");
		sb.append("封面：").append(cover).append("\r\n");
		sb.append("文件长度：").append(fileLength).append("\r\n");
		int l = chapterOffsets.size();
		sb.append("章节数：").append(l).append("\r\n");
		for(int i=0;i<l;i++){
			sb.append("\t章节偏移：").append(chapterOffsets.elementAt(i)).append("\r\n");
		}
		l = chapterTitles.size();
		sb.append("章节标题数：").append(l).append("\r\n");
		for(int i=0;i<l;i++){
			sb.append("\t章节标题：").append(chapterTitles.elementAt(i)).append("\r\n");
		}
		l = dataBlocks.size();
		sb.append("章节数据：").append(l).append("\r\n");
		for(int i=0;i<l;i++){
			sb.append("\t数据长度(").append(i+1).append(")：").append(dataBlocks.elementAt(i)[0]).append(", ").append(dataBlocks.elementAt(i)[1]).append("\r\n");
		}
		return sb.toString();
	}
}
