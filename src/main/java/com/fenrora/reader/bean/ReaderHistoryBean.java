/*
 * Describes one book in the reading history: its file, size, encoding, metadata and last reading
 * position. It is converted in two separate ways. getBytes and getReaderHistory write and read a
 * DataOutputStream byte record that holds most of the fields. writeToParcel and the Parcel
 * constructor carry only id, name, path, file size, upload length, encoding and upload flag. Each
 * pair depends on writing and reading fields in exactly the same order, and equality depends only
 * on the full path.
 */
package com.fenrora.reader.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrora.api.BaseConstants;
import com.fenrora.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 阅读历史对象 */
public class ReaderHistoryBean implements Parcelable {
	/**
	 * id defaults to 1 and travels only through the Parcel, never through the byte record.
	 */
	private int id = 1;
	/** 书名 **/
	private String bookName = "";
	/** 封面 **/
	private String bookCover = "";
	/** 阅读文件 **/
	private String lastReadFile = "";
	/** 上次阅读位置 **/
	private int lastReaderPosition = 0;
	/** 临时ID **/
	public transient String tempId;
	/** 文件路径 **/
	private String fullPath = "";
	/** 文件大小 **/
	private long fileSize = 0;
	/** 文档大小 **/
	private long docmentSize = 0;
	/** md5码 **/
	public String md5;
	/** 同步状态 */
	public int status;
	/** 是否保护 **/
	private boolean locked = false;
	/** 密码 **/
	private String password = "";
	/** 编码 **/
	private int encoding = BaseConstants.ENCODE_GBK;
	
	// 文档的BOM
	private int bom = 0;
	
	/** 作者 **/
	private String author = "";
	/** 出版商 */
	private String publish = "";
	/** 该电子书是介绍**/
	private String describe = "";
	/** 更新时间 **/
	private long lastUpdateTime = System.currentTimeMillis();
	
	/**
	 * isUpload and uploadLen travel only through the Parcel, not through getBytes.
	 */
	public int isUpload;
	/** 已经上传的长度 */
	public float uploadLen;
	
	public ReaderHistoryBean() {}
	
	/**
	 * Reads in the order writeToParcel writes (int, String, String, long, float, int, int), so a
	 * change on one side must be mirrored on the other; fields that are not carried keep their
	 * initial values.
	 */
	public ReaderHistoryBean(Parcel source) {
		id = source.readInt();
		bookName = source.readString();
		fullPath = source.readString();
		fileSize = source.readLong();
		uploadLen = source.readFloat();
		encoding = source.readInt();
		isUpload = source.readInt();
	}
	
	/**
	 * 构造函数。
	 * 
	 * @param fullPath 文档全名。
	 */
	public ReaderHistoryBean(String fullPath) {
		this.fullPath = fullPath;
	}
	
	/**
	 * Takes the book name from the file name of the path, and starts the document size equal to
	 * the file size.
	 */
	public ReaderHistoryBean(String fullPath, long fileSize, int encoding){
		this.fullPath = fullPath;
		this.bookName = FileUtils.getFileName(fullPath, false);
		this.fileSize = fileSize;
		this.encoding = encoding;
		docmentSize = fileSize;
	}
	
	/**
	 * Reads a record in the layout getBytes writes, field by field in the same order. If any read
	 * throws an IOException, such as reaching the end of a shorter record, the whole buffer is
	 * read again from its start in the older layout. If that also fails, null is returned.
	 */
	public static final ReaderHistoryBean getReaderHistory(byte[] buffer) {
		ReaderHistoryBean book = new ReaderHistoryBean();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
	
			book.setFullpath(dis.readUTF());
			book.setFilesize(dis.readLong());
			book.setBookName(dis.readUTF());
			book.setBookCover(dis.readUTF());
			
			book.setLastReadFile(dis.readUTF());
			book.setDocmentsize(dis.readLong());
			// Encoding occupies a single byte and readByte sign-extends it, so only values from
			// -128 to 127 come back unchanged.
			book.setEncoding(dis.readByte());
			book.setPassword(dis.readUTF());
			book.setAuthor(dis.readUTF());
			book.setDescribe(dis.readUTF());
			book.setLocked(dis.readBoolean());
			book.setLastReaderPosition(dis.readInt());
			book.setBom(dis.readInt());
			book.setUpdatetime(dis.readLong());
			
			dis.close();
			bais.close();
		} catch (IOException e) {
			// 按不含书名、封面和阅读文件的旧格式重新读取
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				DataInputStream dis = new DataInputStream(bais);
				
				book.setFullpath(dis.readUTF());
				// The old layout has no name field, so the name is rebuilt from the file name of
				// the path, as the three-argument constructor does.
				book.setBookName(FileUtils.getFileName(book.getFullpath(), false));
				book.setFilesize(dis.readLong());
				
				book.setDocmentsize(dis.readLong());
				book.setEncoding(dis.readByte());
				book.setPassword(dis.readUTF());
				book.setAuthor(dis.readUTF());
				book.setDescribe(dis.readUTF());
				book.setLocked(dis.readBoolean());
				book.setLastReaderPosition(dis.readInt());
				book.setBom(dis.readInt());
				book.setUpdatetime(dis.readLong());
				
				dis.close();
				bais.close();
			} catch (IOException ex) {
				book = null;
			}
		}
		
		return book;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two entries are equal when their full paths match; an entry whose own path is null
		// equals nothing.
		return (o != null) && (this.fullPath != null) && this.fullPath.equals(((ReaderHistoryBean)o).getFullpath());
	}
	
	public String getAuthor() {
		return author;
	}
	
	public int getBom() {
		return bom;
	}
	
	public String getBookCover() {
		return this.bookCover;
	}
	
	/**
	 * 获取书名。
	 * 
	 * @return the bookName 书名。
	 */
	public String getBookName() {
		return bookName;
	}
	
	/**
	 * Writes the fields in the order getReaderHistory reads them, with null strings written as
	 * empty ones. writeUTF throws an IOException for a string whose encoded form exceeds 65535
	 * bytes, and any IOException makes this method return null. id, publish, md5, status and the
	 * upload fields are not written.
	 */
	public byte[] getBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF((fullPath != null) ? fullPath : "");
            dos.writeLong(fileSize);
            dos.writeUTF((bookName != null) ? bookName : "");
            dos.writeUTF((bookCover != null) ? bookCover : "");
            dos.writeUTF((lastReadFile != null) ? lastReadFile : "");
            dos.writeLong(docmentSize);
            // Only the low eight bits of encoding are written.
            dos.writeByte(encoding);
            dos.writeUTF((password != null) ? password : "");
            dos.writeUTF((author != null) ? author : "");
            dos.writeUTF((describe != null) ? describe : "");
            dos.writeBoolean(locked);
            dos.writeInt(lastReaderPosition);
            dos.writeInt(bom);
            dos.writeLong(lastUpdateTime);
            byte[] buffer = baos.toByteArray();
            dos.close();
            baos.close();
            
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }
	
	/**
	 * 获取简介。
	 * 
	 * @return 电子书的简介。
	 */
	public String getDescribe() {
		return describe;
	}
	
	/**
	 * 获取文档大小。
	 * 
	 * @return 文档大小。
	 */
	public long getDocmentsize() {
		return docmentSize;
	}
	
	/**
	 * 获取编码。
	 * 
	 * @return the encoding 编码。
	 */
	public int getEncoding() {
		return encoding;
	}
	
	/**
	 * 获取文件大小。
	 * 
	 * @return the fileSize 文件大小。
	 */
	public long getFilesize() {
		return fileSize;
	}
	
	/**
	 * 获取文档全名。
	 * 
	 * @return the fullPath 文档全名。
	 */
	public String getFullpath() {
		return fullPath;
	}
	
	/**
	 * @return the id
	 */
	public int getId() {
		return this.id;
	}
	
	/**
	 * 获取最后阅读文件。
	 * 
	 * @return the lastReadFile 返回对应的属性。
	 */
	public String getLastReadFile() {
		return lastReadFile;
	}
	
	/**
	 * 获取最后阅读位置。
	 * 
	 * @return the lastReaderPosition 上次阅读位置。
	 */
	public int getLastReaderPosition() {
		return lastReaderPosition;
	}
	
	/**
	 * 获取密码。
	 * 
	 * @return 密码。
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * 返回文档大小。
	 * 
	 * @return 文档大小。
	 */
	public long getPercent() {
		// Reads the same field as getDocmentsize.
		return docmentSize;
	}
	
	public String getPublish() {
		return publish;
	}
	
	/**
	 * 获取更新时间。
	 * 
	 * @return 更新时间。
	 */
	public long getUpdatetime() {
		return lastUpdateTime;
	}
	
	/**
	 * 是否加密。
	 * 
	 * @return the locked 是否加密。
	 */
	public boolean isLocked() {
		return locked;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public void setBom(int bom) {
		this.bom = bom;
	}
	
	public void setBookCover(String bookCover) {
		this.bookCover = "" + bookCover;
	}
	
	/**
	 * 设置书名。
	 * 
	 * @param bookName 书名。
	 */
	public void setBookName(String bookName) {
		// The value is stored as given. The path constructor derives a name with
		// FileUtils.getFileName.
		this.bookName = bookName;
	}
	
	/**
	 * 设置简介。
	 * 
	 * @param describe 电子书的简介。
	 */
	public void setDescribe(String describe) {
		// Null is stored as an empty string, so describe is never null.
		this.describe = (describe != null) ? describe : "";
	}
	
	/**
	 * 设置文档大小。
	 * 
	 * @param docmentSize 文档大小。
	 */
	public void setDocmentsize(long docmentSize) {
		this.docmentSize = docmentSize;
	}
	
	/**
	 * 设置编码。
	 * 
	 * @param encoding the encoding 设置编码。
	 */
	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}
	
	/**
	 * 设置文件大小。
	 * 
	 * @param fileSize the fileSize 设置文件大小。
	 */
	public void setFilesize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	/**
	 * 设置文档路径。
	 * 
	 * @param fullPath the fullPath 设置文档路径。
	 */
	public void setFullpath(String fullPath) {
		this.fullPath = fullPath;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * 设置上次阅读的文件。
	 * 
	 * @param lastReadFile 上次阅读文件。
	 */
	public void setLastReadFile(String lastReadFile) {
		this.lastReadFile = lastReadFile;
	}
	
	/**
	 * 设置上次阅读的位置。
	 * 
	 * @param lastReaderPosition the lastReaderPosition 设置上次阅读的位置。
	 */
	public void setLastReaderPosition(int lastReaderPosition) {
		this.lastReaderPosition = lastReaderPosition;
	}
	
	/**
	 * 设置是否加密。
	 * 
	 * @param locked 是否加密。
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	/**
	 * 设置密码。
	 * 
	 * @param password 密码。
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * 设置文档大小。
	 * 
	 * @param percent 文档大小。
	 */
	public void setPercent(long percent) {
		// Writes docmentSize, the same field that setDocmentsize writes.
		this.docmentSize = percent;
	}
	
	public void setPublish(String publish) {
		this.publish = publish;
	}
	
	/**
	 * 设置更新时间。
	 * 
	 * @param update_time 更新时间。
	 */
	public void setUpdatetime(long update_time) {
		// lastUpdateTime starts at the construction time and changes only through this setter; the
		// other setters leave it alone.
		this.lastUpdateTime = update_time;
	}
	
	@Override
	public String toString() {
		return "ReaderHistoryBean [id=" + id + ", bookName=" + bookName
				+ ", lastReaderPosition=" + lastReaderPosition + ", fullPath="
				+ fullPath + ", encoding=" + encoding + ", md5=" + md5
				+ ", lastUpdateTime=" + lastUpdateTime + ", isUpload="
				+ isUpload + "]";
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with the Parcel constructor.
		dest.writeInt(id);
		dest.writeString(bookName);
		dest.writeString(fullPath);
		dest.writeLong(fileSize);
		dest.writeFloat(uploadLen);
		dest.writeInt(encoding);
		dest.writeInt(isUpload);
	}
	
	/**
	 * Required by Parcelable; rebuilds an entry through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ReaderHistoryBean> CREATOR = new Parcelable.Creator<ReaderHistoryBean>() {
		
		@Override
		public ReaderHistoryBean createFromParcel(Parcel source) {
			return new ReaderHistoryBean(source);
		}

		@Override
		public ReaderHistoryBean[] newArray(int size) {
			return new ReaderHistoryBean[size];
		}
		
	};
	
}
