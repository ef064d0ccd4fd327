package com.fenrora.api.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenrora.api.DownloadInfo;
import com.fenrora.util.FileUtils;

import java.io.Serializable;

/**
 * Mutable record of one download: id, type, state, file name, path, link and task id, passed
 * between processes as a Parcelable and also Serializable. writeToParcel and readFromParcel must
 * use the same field order. taskId is in neither, so it is zero after unparceling, while the copy
 * constructor does carry it.
 */
public class BaseFileInfo implements Parcelable, DownloadInfo, Serializable {

	private static final long serialVersionUID = 7538962958744658486L;
	// 标识符
	private long id;

	// 种类
	private int type;

	// 状态
	private int state = 1;

	// 文件
	private String filename = "";

	// 路径
	private String filepath = "";

	// 链接地址
	private String href = "";

	private long taskId;

	

	public BaseFileInfo() {
		super();
	}

	public BaseFileInfo(long id, int type, String filename, String href) {
		super();

		this.id = id;
		this.type = type;
		this.filename = filename;
		this.href = href;
	}

	public BaseFileInfo(long id, String filename, String href) {
		this(id, 0, filename, href);
	}

	/**
	 * Reads fields in the order writeToParcel wrote them.
	 */
	public BaseFileInfo(Parcel _in) {
		readFromParcel(_in);
	}

	/**
	 * Copies through the source's getters, so from another BaseFileInfo the file name arrives
	 * already passed through FileUtils.getFileName.
	 */
	public BaseFileInfo(DownloadInfo copy) {
		this.id = copy.getId();
		this.type = copy.getType();
		this.state = copy.getState();
		this.filename = copy.getFilename();
		this.href = copy.getHref();
		this.filepath = copy.getFilepath();

		this.taskId = copy.getTaskId();
	}

	public BaseFileInfo(String href) {
		this(0, 0, "", href);
	}
	
	public BaseFileInfo(String fileName, String href) {
		
		this(0, 0, fileName, href);
	}
	
	
	public void setTypeRaw(int type) {
		this.type = type;
	}

	// 供Parcel调用
	public void readFromParcel(Parcel in) {
		id = in.readLong();
		type = in.readInt();
		state = in.readInt();
		filename = in.readString();
		filepath = in.readString();
		href = in.readString();
	}

	public void setHref(String href) {
		// Null or empty links are ignored, so the existing href is kept.
		if (TextUtils.isEmpty(href))
			return;

		if (!href.equals(this.href))
			this.href = href;
	}

	// implement Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public long getFileSize() {
		return 0;
	}

	@Override
	public String getFilename() {
		// Returns the stored name passed through FileUtils.getFileName with false, while
		// setFilename stores its argument unchanged.
		return FileUtils.getFileName(filename, false);
	}

	@Override
	public String getFilepath() {
		return filepath;
	}

	@Override
	public String getHref() {
		return href;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public long getTaskId() {
		return taskId;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	// 默认 的实现: 可以被子类覆盖
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match readFromParcel exactly: one long, two ints, then file name, path and
		// link as strings.
		dest.writeLong(id);
		dest.writeInt(type);
		dest.writeInt(state);
		dest.writeString(filename);
		dest.writeString(filepath);
		dest.writeString(href);
	}

	/**
	 * 使用CREATOR来组合Parcel
	 */
	public static final Parcelable.Creator<BaseFileInfo> CREATOR = new Parcelable.Creator<BaseFileInfo>() {

		@Override
		public BaseFileInfo createFromParcel(Parcel in) {
			// Delegates to the Parcel constructor, which calls readFromParcel.
			return new BaseFileInfo(in);
		}

		@Override
		public BaseFileInfo[] newArray(int size) {
			return new BaseFileInfo[size];
		}
	};

}
