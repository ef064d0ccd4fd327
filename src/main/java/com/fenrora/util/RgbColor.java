package com.fenrora.util;

/**
 * RGB 颜色模型, each component in [0-255]
 */
public class RgbColor {

	public int red;

	public int green;

	public int blue;

	public RgbColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
