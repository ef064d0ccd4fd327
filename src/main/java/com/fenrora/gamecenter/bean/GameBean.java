package com.fenrora.gamecenter.bean;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/** A game of the game centre, as the server's "games" list and the AppDownloadHistory table hold it. */
public class GameBean {
	private int id;
	private String name;
	@SerializedName("package_name")
	private String packageName;
	private long size;
	@SerializedName("icon_url")
	private String iconUrl;
	@SerializedName("short_description")
	private String shortDescription;
	private String description;
	@SerializedName("download_count")
	private int downloadCount;
	@SerializedName("download_url")
	private String downloadUrl;
	@SerializedName("images_url")
	private String[] imagesUrl = new String[0];
	@SerializedName("gift_packages")
	private ArrayList<GiftBean> giftPackages = new ArrayList<GiftBean>();
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getDescription() {
		return description;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String[] getImagesUrl() {
		return imagesUrl;
	}

	public ArrayList<GiftBean> getGiftPackages() {
		return giftPackages;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
