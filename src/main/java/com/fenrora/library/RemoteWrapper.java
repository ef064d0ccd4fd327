/*
 * Carries one download's ids, state, type, sizes, name and path through an Android Parcel and back
 * out as a DownloadInfo. It is filled by copying another DownloadInfo, by reading a Parcel in
 * writeToParcel's field order, or through setters. It derives a percentage from hadSize over
 * fileSize. The check selection flag is not parcelled, so a copy rebuilt from a Parcel starts
 * unchecked.
 */
package com.fenrora.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrora.api.DownloadInfo;
import com.fenrora.api.core.DataTransService;
import com.fenrora.api.core.DownloadFileInfo;
import com.fenrora.core.util.DownloadHelper;

public class RemoteWrapper implements Parcelable, DownloadInfo {

	private String name, filepath;
	private long id, taskId, fileSize, hadSize;
	private int state, type;
	
	public RemoteWrapper() {}
	
	public RemoteWrapper(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public RemoteWrapper(DownloadInfo info) {
		taskId = info.getTaskId();
		state = info.getState();
		type = info.getType();
		id = info.getId();
		fileSize = info.getFileSize();
		// Only these two types expose a downloaded byte count; for any other DownloadInfo hadSize
		// stays 0, so getProgress reports 0.
		if(info instanceof DownloadFileInfo)
			hadSize = ((DownloadFileInfo)info).getHadSize();
		else if (info instanceof DataTransService.DownloadTask) 
			hadSize = ((DataTransService.DownloadTask)info).getHadSize();
		name = info.getFilename();
		filepath = info.getFilepath();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public String getFilename() {
		return name;
	}

	@Override
	public String getFilepath() {
		return filepath;
	}

	@Override
	public String getHref() {
		return "";
	}

	@Override
	public long getId() {
		return id;
	}
	
	public String getPercentString() {
		return DownloadHelper.formatProgress(state, fileSize, hadSize);
	}
	
	public int getProgress() {
		// Working in double means a large hadSize cannot overflow long, and the cast truncates:
		// 199 of 200 bytes gives 99, not 100. A zero fileSize gives 0 instead of dividing by zero.
		return fileSize > 0 ? ((int) ((100D * hadSize) / fileSize)) : 0;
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
	
	public void readFromParcel(Parcel parcel) {
		// Must read in exactly the order writeToParcel writes; changing one side alone shifts
		// every later field.
		state = parcel.readInt();
		type = parcel.readInt();
		id = parcel.readLong();
		taskId = parcel.readLong();
		fileSize = parcel.readLong();
		hadSize = parcel.readLong();
		name = parcel.readString();
		filepath = parcel.readString();
	}

	// Only grows the size, never shrinks it
	public void setFileSize(long size) {
		// With fileSize 500, a call with 300 leaves 500 and a call with 800 sets 800.
		if(fileSize < size) fileSize = size;
	}

	@Override
	public void setFilename(String filename) {
		name = filename;
	}

	@Override
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}
	
	public void setProgress(long size) {
		// Takes an absolute byte count, not a percentage; getProgress and getPercentString divide
		// it by fileSize.
		hadSize = size;
	}
	
	@Override
	public void setState(int state) {
		if(this.state != state) 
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

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(state);
		dest.writeInt(type);
		dest.writeLong(id);
		dest.writeLong(taskId);
		dest.writeLong(fileSize);
		dest.writeLong(hadSize);
		dest.writeString(name);
		dest.writeString(filepath);
	}
	
	private boolean check;
	
	public boolean isChecked() {
		return check;
	}
	
	public void setCheck(boolean check) {
		this.check = check;
	}
	
	public boolean toggle() {
		// Flips the flag and returns the new value, so a caller can update its view from the
		// result.
		boolean status = !(check);
		check = status;
		return status;
	}
	
	public static final Parcelable.Creator<RemoteWrapper> CREATOR = new Parcelable.Creator<RemoteWrapper>() {

		@Override
		public RemoteWrapper createFromParcel(Parcel source) {
			return new RemoteWrapper(source);
		}

		@Override
		public RemoteWrapper[] newArray(int size) {
			return new RemoteWrapper[size];
		}
	};

}
