/*
 * Serializable image entry with title, local path, URL and a checked flag.
 */
package com.fenrora.bookclub.core;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String title;//名称
	public String localPath;//本地路径
	public String url; //网址
	
	public boolean checked =false;//保存图片的选择状态，默认为false
}
