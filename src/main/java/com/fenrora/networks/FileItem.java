/*
 * Holds one listed file entry: an icon type, raw icon bytes, a description and a link. Its
 * toString, used for logging, shows the icon only as a byte count, e.g. 3, 512 bytes, notes, link.
 */
package com.fenrora.networks;

public class FileItem {
	int icontype;
	byte[] icondata;
	String describe;
	String link;

	public FileItem(){

	}
	public FileItem(int icontype, byte[] icondata, String describe, String link) {
		super();
		this.icontype = icontype;
		this.icondata = icondata;
		this.describe = describe;
		this.link = link;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(icontype).append(", ");
		buf.append(icondata == null ? "null" : (icondata.length + " bytes"));
		buf.append(", ").append(describe).append(", ").append(link);
		return buf.toString();
	}
}
