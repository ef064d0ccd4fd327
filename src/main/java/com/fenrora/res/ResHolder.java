package com.fenrora.res;

import com.fenrora.adisk.bean.NewTheme;
import com.fenrora.api.core.BaseFileInfo;
import com.fenrora.api.DownloadInfo;

/**
 * A cover, skin, font or theme package: its file (id, filename, filepath from BaseFileInfo), its
 * description and, for the app themes, the theme colors.
 */
public class ResHolder extends BaseFileInfo {

	private static final long serialVersionUID = 1L;

	private String name;
	private String author;
	private String size;
	private String version;
	private String thumbPath;
	private String coverPath;
	private boolean inUse;

	/**
	 * Set only for the app themes listed in app_theme.txt; not stored with the package list.
	 */
	public transient NewTheme theme;

	public ResHolder() {
	}

	public ResHolder(int type) {
		setType(type);
	}

	public ResHolder(DownloadInfo info) {
		super(info);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * URL of the small picture shown in the list; empty for the bundled packages.
	 */
	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	/**
	 * URL of the large preview picture.
	 */
	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
}
