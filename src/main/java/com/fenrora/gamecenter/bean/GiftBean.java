package com.fenrora.gamecenter.bean;

import com.google.gson.annotations.SerializedName;

/** A gift package of the game centre, as the server's "gift_packages" list holds it. */
public class GiftBean {
	private int id;
	private String name;
	private String description;
	@SerializedName("end_time")
	private long endTime;
	@SerializedName("serial_number")
	private String serialNumber;
	@SerializedName("is_grabbed")
	private boolean grabbed;
	private GameBean game;
	private int status;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** Seconds since the epoch. */
	public long getEndTime() {
		return endTime;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public boolean isGrabbed() {
		return grabbed;
	}

	public GameBean getGame() {
		return game;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
