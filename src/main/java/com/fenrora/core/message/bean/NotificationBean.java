package com.fenrora.core.message.bean;

import java.io.Serializable;

/**
 * One notification of the message centre: id, type, time (seconds), read flag and its payload.
 */
public class NotificationBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public MsgType type;
	public long time;
	public boolean read;
	public RichObject rich;
}
