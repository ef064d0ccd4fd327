/*
 * Reads a UMD e-book through a RandomFile and collects its metadata, chapter offsets and titles,
 * cover image, and the file positions of its compressed text blocks. It can also save that parsed
 * state to a byte array and restore it. parse walks the file once, one tag byte at a time, using
 * the little-endian get8/get16/get32 helpers and getBytes, which keeps every read inside filesize.
 * Text block bytes are read and then dropped; only their offset and length go into cpDescribe, so
 * getChapter can seek back and fetch them later. toBytes and fromBytes mirror each other field by
 * field, so a saved copy can replace a fresh parse.
 */
package com.fenrora.reader;

import com.fenrora.util.RandomFile;
import com.fenrora.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.util.Vector;
import java.util.zip.Inflater;

public class UMDFile {
	static final String TAG = "UMDFILE";
	public String title = "";

	/**
	 * <pre>
	 * 文件的合法性
	 * 
	 * 如果没有解析过，默认为false
	 */
	public boolean verify = false;

	/**
	 * <pre>
	 * 文件类型
	 * 01（00 00 00 01） 文本型
	 * 02（00 00 00 02） 图片型
	 * 默认为0x00,00,00,01，文本型 
	 */
	public int flag = 1;

	/**
	 * 作者
	 */
	public String author = "";

	/**
	 * 出版时间
	 */
	public String year = "";
	public String month = "";
	public String day = "";

	/**
	 * 类型
	 */
	public String type = "";

	/**
	 * 来源
	 */
	public String source = "";

	/**
	 * 出版社
	 */
	public String publish = "";

	/**
	 * 封面图
	 */
	public byte[] cover = null;

	/**
	 * 文本长度
	 * 
	 * 这里指的是全部文本的解开后长度
	 */
	public int documentLen = -1;

	/**
	 * 文件大小
	 * 
	 * 这里是指文件的全部大小
	 */
	public int filesize = -1;

	/**
	 * 章节偏移量
	 */
	public Vector<Integer> cpOffsets = new Vector<Integer>();

	/**
	 * 章节标题
	 */
	public Vector<String> cptitle = new Vector<String>();

	/**
	 * 章节压缩数据
	 */
	public Vector<int[]> cpDescribe = new Vector<int[]>();
	/**
	 * Number of 32K blocks the decompressed text spans; stays -1 until parse reaches the type 0x0b
	 * record or fromBytes runs.
	 */
	public int maxblockcount = -1;
	private RandomFile raf = null;

	public UMDFile(RandomFile rf) {
		raf = rf;
		// filesize bounds getBytes and the chapter-count and data-block length checks, so a
		// truncated file yields shorter reads instead of reads past the end.
		filesize = raf.getLength();
	}

	public UMDFile(String fname) {
		raf = RandomFile.getRandomFile(fname);
		filesize = raf.getLength();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("合法性：").append(verify ? "正常" : "未知").append("\r\n");
		sb.append("类型：").append(flag == 1 ? "文本" : "图片").append("\r\n");
		sb.append("标题：").append(title).append("\r\n");
		sb.append("作者：").append(author).append("\r\n");
		sb.append("时间：").append(year).append("-").append(month).append("-").append(day).append("\r\n");
		sb.append("类型：").append(type).append("\r\n");
		sb.append("来源：").append(source).append("\r\n");
		sb.append("出版社：").append(publish).append("\r\n");
		sb.append("封面：").append(cover).append("\r\n");
		sb.append("文件长度：").append(documentLen).append("\r\n");

		int len = cpOffsets.size();
		sb.append("章节数：").append(len).append("\r\n");
		for (int i = 0; i < len; i++) {
			sb.append("\t章节偏移：").append(cpOffsets.elementAt(i)).append("\r\n");
		}

		len = cptitle.size();
		sb.append("章节标题数：").append(len).append("\r\n");
		for (int i = 0; i < len; i++) {
			sb.append("\t章节标题：").append(cptitle.elementAt(i)).append("\r\n");
		}

		len = cpDescribe.size();
		sb.append("章节数据：").append(len).append("\r\n");
		for (int i = 0; i < len; i++) {
			sb.append("\t数据长度(").append(i + 1).append(")：").append(cpDescribe.elementAt(i)[0]).append(", ")
					.append(cpDescribe.elementAt(i)[1]).append("\r\n");
		}
		return sb.toString();
	}

	public void parse() throws Exception {
		if (raf == null) {
			return;
		}

		int type = -1;
		int v = get32(); // 读取文件头
		// The header is compared as a little-endian int; any other value ends parsing with verify
		// still false and nothing indexed.
		if (v != -560292983) {
			return; // 文件头不正确(数据不合法)
		}

		boolean process = true;
		// nextdata decides what the next 0x24 block holds: 0 means a text block to index, 1 the
		// cover, 2 a block to skip. Only the cover branch resets it to 0, so 2 stays until another
		// record changes it.
		int nextdata = 0;
		while (process) {
			v = get8();
			byte[] data;
			switch (v) {
			case 0x23:
				type = get16();
				get8();
				// Subtracting 5 accounts for the five bytes of this record read so far (tag, two
				// type bytes, the skipped byte and this one), so a length byte of 0x15 leaves 16
				// payload bytes; an end-of-data -1 gives -6, which getBytes turns into null.
				int len = get8() - 5;
				switch (type) {
				case 1:
					// Type 1 consumes exactly three bytes, whatever len says.
					get8();
					get16();
					break;
				case 2:
					title = StringUtil.unicodebytes2string(getBytes(len));
					break;
				case 3:
					author = StringUtil.unicodebytes2string(getBytes(len));
					break;
				case 4:
					year = StringUtil.unicodebytes2string(getBytes(len));
					break;
				case 5:
					month = StringUtil.unicodebytes2string(getBytes(len));
					break;
				case 6:
					day = StringUtil.unicodebytes2string(getBytes(len));
					break;
				case 7:
					this.type = StringUtil.unicodebytes2string(getBytes(len));
					break;
				case 8:
					source = StringUtil.unicodebytes2string(getBytes(len));
					break;
				case 9:
					publish = StringUtil.unicodebytes2string(getBytes(len));
					break;
				case 0x0a:
					data = getBytes(len);
					break;
				case 0x0b:
					documentLen = get32();
					// 数据块个数
					maxblockcount = getBlockCount();
					break;
				case 0x0c:
				case 0x0d:
					data = getBytes(len);
					// These types end the walk and mark the file valid; data blocks placed after
					// them are not indexed.
					process = false;
					verify = true;
					break;
				case 0x0e:
					data = getBytes(len);
					break;
				case 0x81:
					data = getBytes(len);
					nextdata = 0x02;
					break;
				case 0x82:
					data = getBytes(len);
					nextdata = 0x01;
					break;
				case 0x83: // 章节偏移表
					data = getBytes(len);
					v = get8();
					v = get32();
					v = get32();
					// Subtracting 9 and dividing by 4 turns the table length into a count of
					// 32-bit offsets: v = 49 gives 10. The count is then capped by the bytes left
					// in the file divided by four.
					int chapters = (v - 9) / 4;// 章节数量
					int maxChapters = (filesize - raf.getLocation()) / 4;
					if (chapters > maxChapters) {
						chapters = maxChapters;
					}
					for (int i = 0; i < chapters; i++) {
						v = get32();
						cpOffsets.add(v);
					}
					break;
				case 0x84: // 章节标题表
					data = getBytes(len);
					v = get8();
					v = get32();
					v = get32();
					// One length-prefixed title is read per offset already in cpOffsets, so titles
					// line up with offsets only when the 0x83 record came first; otherwise no
					// titles are read.
					for (int i = 0; i < cpOffsets.size(); i++) {
						len = get8();
						data = getBytes(len);
						cptitle.add(StringUtil.unicodebytes2string(data));
					}
					break;
				case 0x87:
					data = getBytes(len);
					nextdata = 0x02;
					break;
				case 0xf0:
					data = getBytes(len);
					break;
				case 0xf1:
					data = getBytes(len); // skip
					break;
				default:
					System.err.println("未知 " + type);
					data = getBytes(len);
					break;
				}
				break;
			case 0x24:
				get32();
				v = get32();
				// Same nine-byte adjustment as the offset table: v = 4105 leaves 4096 bytes of
				// block data, clamped to what remains in the file.
				len = v - 9;// 数据长度
				int remaining = filesize - raf.getLocation();
				if (len > remaining) {
					len = Math.max(remaining, 0);
				}
				switch (nextdata) {
				case 0x01:
					data = getBytes(len);
					cover = data;
					nextdata = 0;
					break;
				case 0x02:
					data = getBytes(len);
					break;
				case 0x00:
					// The position before the read and the length are kept so getChapter can seek
					// back; the bytes read here are discarded.
					v = raf.getLocation();
					data = getBytes(len);
					cpDescribe.add(new int[] { v, len });
					break;
				}
				break;
			// get8 returns -1 when no byte is left, which ends the loop and counts as a valid
			// file.
			case -1: // 读到文件结尾
				process = false;
				verify = true;
				break;
			default:
				// An unrecognized tag byte is logged and only that one byte is consumed before the
				// next loop pass.
				System.err.println("未知 " + v);
				break;
			}
		}
	}

	/**
	 * 获取章节数
	 */
	public int getChapterCount() {
		return cpDescribe.size();
	}

	/**
	 * 获取指定的章节数据
	 * 
	 * @param index
	 *            章节索引，从0开始
	 * @return 章节内容
	 */
	public byte[] getChapter(int index) {
		byte[] data = null;
		if (index < 0 || index > cpDescribe.size() - 1) {
			return null;
		}

		// Returns the stored, still compressed bytes of the index-th indexed data block; an index
		// outside cpDescribe gives null.
		int[] desp = cpDescribe.elementAt(index);
		raf.locate(desp[0]);
		data = raf.read(desp[1]);

		return data;
	}

	/**
	 * 获取UMD的数据块（32K）的个数
	 */
	public int getBlockCount() {
		if (documentLen == -1) {
			return 0;
		}
		// Ceiling division by 32768: documentLen 70000 gives 2 full blocks plus a remainder of
		// 4464, so 3.
		int count = documentLen / 32768;
		if (documentLen % 32768 != 0) {
			count++;
		}
		return count;
	}

	/**
	 * Inflates the input into one 32768-byte buffer and throws AssertionError unless exactly that
	 * many bytes come out.
	 */
	void unzip(byte[] compressedBytes) throws Exception {
		int decompressedByteCount = 32768;// output

		// create the Inflater
		Inflater inflater = new Inflater();

		inflater.setInput(compressedBytes, 0, compressedBytes.length);

		byte[] decompressedBytes = new byte[decompressedByteCount];
		// return number of bytes inflated
		if (inflater.inflate(decompressedBytes) != decompressedByteCount) {
			throw new AssertionError();
		}
		inflater.end();
	}

	private int get8() {
		byte[] data = raf.read(1);
		// A short read, including end of file, yields -1, which parse treats as end of data.
		if (data == null || data.length != 1) {
			return -1;
		}

		return data[0] & 0xff;
	}

	private int get16() {
		byte[] data = raf.read(2);
		if (data == null || data.length != 2) {
			return -1;
		}
		// Little-endian: bytes 0x34 0x12 give 0x1234.
		int v = ((int) data[1] & 0xff) << 8 | ((int) data[0] & 0xff);
		return v;
	}

	private int get32() {
		byte[] data = raf.read(4);
		if (data == null || data.length != 4) {
			return -1;
		}
		// Little-endian: bytes 01 00 00 00 give 1.
		int v = ((int) data[3] & 0xff) << 24 | ((int) data[2] & 0xff) << 16 | ((int) data[1] & 0xff) << 8
				| ((int) data[0] & 0xff);
		return v;
	}

	private byte[] getBytes(int len) {
		// A negative length, such as from a record length byte below 5, returns null without
		// reading.
		if (len < 0) {
			return null;
		}
		int remaining = filesize - raf.getLocation();
		// Clamped to the bytes between the current position and filesize, so an oversized length
		// near the end returns a shorter array.
		if (len > remaining) {
			len = Math.max(remaining, 0);
		}
		return raf.read(len);
	}

	/**
	 * Field order must match fromBytes exactly; maxblockcount is not written.
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(verify);
			dos.writeInt(flag);
			dos.writeUTF(title);
			dos.writeUTF(author);
			dos.writeUTF(year);
			dos.writeUTF(month);
			dos.writeUTF(day);
			dos.writeUTF(type);
			dos.writeUTF(source);
			dos.writeUTF(publish);
			if (cover != null) {
				dos.writeInt(cover.length);
				dos.write(cover);
			} else {
				// A zero length marks no cover.
				dos.writeInt(0);
			}
			// filesize is written as stored, so fromBytes restores the size of the file that was
			// parsed without touching raf.
			dos.writeInt(documentLen);
			dos.writeInt(filesize);
			int len = cpOffsets.size();
			dos.writeInt(len);
			for (int i = 0; i < len; i++) {
				Integer v = cpOffsets.elementAt(i);
				dos.writeInt(v);
			}
			len = cptitle.size();
			dos.writeInt(len);
			for (int i = 0; i < len; i++) {
				dos.writeUTF(cptitle.elementAt(i));
			}
			len = cpDescribe.size();
			dos.writeInt(len);
			for (int i = 0; i < len; i++) {
				int[] a = cpDescribe.elementAt(i);
				dos.writeInt(a[0]);
				dos.writeInt(a[1]);
			}
			dos.close();
			baos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void fromBytes(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		verify = dis.readBoolean();
		flag = dis.readInt();
		title = dis.readUTF();
		author = dis.readUTF();
		year = dis.readUTF();
		month = dis.readUTF();
		day = dis.readUTF();
		type = dis.readUTF();
		source = dis.readUTF();
		publish = dis.readUTF();
		int size = dis.readInt();
		// With size 0 cover is left as it was, so a previous cover survives.
		if (size > 0) {
			cover = new byte[size];
			dis.read(cover);
		}
		documentLen = dis.readInt();
		// maxblockcount is recomputed from the documentLen just read, so this call must follow
		// that readInt.
		this.maxblockcount = getBlockCount();
		filesize = dis.readInt();
		size = dis.readInt();
		// Each list is cleared before refilling, so calling fromBytes on a used instance does not
		// append duplicates.
		cpOffsets.removeAllElements();
		for (int i = 0; i < size; i++) {
			cpOffsets.addElement(dis.readInt());
		}

		size = dis.readInt();
		cptitle.removeAllElements();
		for (int i = 0; i < size; i++) {
			cptitle.addElement(dis.readUTF());
		}
		size = dis.readInt();
		cpDescribe.removeAllElements();
		for (int i = 0; i < size; i++) {
			int[] a = new int[2];
			a[0] = dis.readInt();
			a[1] = dis.readInt();
			cpDescribe.addElement(a);
		}
		dis.close();
		bais.close();
	}

	/**
	 * Prints the path and reads the whole file into a buffer sized by available().
	 */
	static void testUmd(String path) throws Exception {
		System.out.println(path);
		FileInputStream fis = new FileInputStream(path);
		byte[] data = new byte[fis.available()];
		fis.read(data);
		fis.close();
	}
}
