package com.fenrora.synchro;

import com.fenrora.api.DownloadInfo;

import java.io.Serializable;

/**
 * One file of the cloud disk: the server's file JSON (SyncParser), its local copy and its download
 * state. It is kept in serialised lists (.syncCloud_n, .syncLocal) and handed to the download
 * service as a DownloadInfo. The older setter names (setHidden, setIntro, setSize, setFromType,
 * setDate, setHref, setThumb, setSynchronized) fill the same fields as the newer ones.
 */
public class SyncHolder implements DownloadInfo, Serializable {

	private static final long serialVersionUID = 1L;

	/** The list this holder belongs to, as the list type SyncProvider and SyncParser pass in. */
	private int listType;
	private long id;
	private int localId;
	private long taskId;
	private int state;
	private int type;
	private String typeText = "";
	private String filename = "";
	private String filepath = "";
	private String href = "";
	private String fileUrl = "";
	private String url = "";
	private String originUrl = "";
	private long fileSize;
	private String sizeText = "";
	private boolean isPrivate = true;
	private String description = "";
	private long createTime;
	private String md5 = "";
	private String icon = "";
	private int sourceType;
	private boolean local;
	private boolean localAvailable;
	private boolean downloaded;
	private boolean downloading;
	private int progress;
	private boolean selected;
	private long modifiedTime;
	private String author = "";

	public SyncHolder() {
	}

	public SyncHolder(int listType) {
		this.listType = listType;
	}

	public SyncHolder(DownloadInfo info) {
		id = info.getId();
		taskId = info.getTaskId();
		state = info.getState();
		type = info.getType();
		filename = info.getFilename();
		filepath = info.getFilepath();
		href = info.getHref();
		fileUrl = href;
		fileSize = info.getFileSize();
	}

	public int getListType() {
		return listType;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public int getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	@Override
	public long getTaskId() {
		return taskId;
	}

	@Override
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	/** The file type the server gives ("txt", "epub", ...). */
	public void setType(String typeText) {
		this.typeText = typeText;
	}

	public String getTypeText() {
		return typeText;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public String getFilepath() {
		return filepath;
	}

	@Override
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	/** Where the file downloads from. */
	@Override
	public String getHref() {
		return href != null && href.length() > 0 ? href : fileUrl;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOriginUrl() {
		return originUrl;
	}

	public void setOriginUrl(String originUrl) {
		this.originUrl = originUrl;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/** The size as the list shows it ("1.2M"). */
	public void setFileSize(String sizeText) {
		this.sizeText = sizeText;
	}

	public void setSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getSizeText() {
		return sizeText;
	}

	public void setSizeText(String sizeText) {
		this.sizeText = sizeText;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	/**
	 * The value is_public takes on the next public/private toggle: true while the file is
	 * private. The list shows "[公开]" when it is false, and the menu offers "标记为公开" when it
	 * is true.
	 */
	public boolean isPublic() {
		return isPrivate;
	}

	/** Sets the flag isPublic() returns. */
	public void setPublic(boolean toPublic) {
		this.isPrivate = toPublic;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public void setHidden(boolean hidden) {
		this.isPrivate = hidden;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIntro() {
		return description;
	}

	public void setIntro(String intro) {
		this.description = intro;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/** Seconds; the creation time until the file is changed. */
	public long getModifiedTime() {
		return modifiedTime != 0 ? modifiedTime : createTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDate(long date) {
		this.createTime = date;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCoverUrl() {
		return icon;
	}

	/** A friend's entry keeps the avatar in the icon. */
	public String getAvatar() {
		return icon;
	}

	public String getIconUrl() {
		return icon;
	}

	public void setIconUrl(String icon) {
		this.icon = icon;
	}

	public void setThumb(String thumb) {
		this.icon = thumb;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setFromType(int fromType) {
		this.sourceType = fromType;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isLocalAvailable() {
		return localAvailable;
	}

	public void setLocalAvailable(boolean localAvailable) {
		this.localAvailable = localAvailable;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setSynchronized(boolean synced) {
		this.downloaded = synced;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getPercentString() {
		return progress + "%";
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void toggleSelected() {
		selected = !selected;
	}

	public boolean isChecked() {
		return selected;
	}

	public void setChecked(boolean checked) {
		selected = checked;
	}

	public void toggleChecked() {
		selected = !selected;
	}

	@Override
	public String toString() {
		return "SyncHolder[" + id + ", " + filename + "]";
	}
}
