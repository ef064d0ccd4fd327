/*
 * Holds one color as hue, saturation and lightness floats. Each setter clamps its value instead of
 * rejecting it, and the four-argument constructor goes through those setters. Hue is limited to
 * 0..360, and saturation and lightness to 0..255.
 */
package com.fenrora.util;

/**
 * HSL 颜色模型
 */
public class HslColor {

	private float hue = 0f;

	private float saturation = 0f;

	private float lightness = 0f;

	/**
	 * 
	 * @param hue [0-360]
	 * @param saturation [0-255]
	 * @param lightness [0-255]
	 */
	public HslColor(float hue, float saturation, float lightness) {
		this.setHue(hue);
		this.setSaturation(saturation);
		this.setLightness(lightness);
	}

	public HslColor() {
	}

	public float getHue() {
		return hue;
	}

	public void setHue(float h) {
		// Out-of-range values are clamped, not wrapped. Example: -30 becomes 0, not 330.
		if (h < 0) {
			hue = 0;
		} else if (h > 360) {
			hue = 360;
		} else {
			hue = h;
		}
	}

	public float getSaturation() {
		return saturation;
	}

	public void setSaturation(float s) {
		// Example: 300 is stored as 255.
		if (s < 0) {
			saturation = 0;
		} else if (s > 255) {
			saturation = 255;
		} else {
			saturation = s;
		}
	}

	public float getLightness() {
		return lightness;
	}

	public void setLightness(float l) {
		if (l < 0) {
			lightness = 0;
		} else if (l > 255) {
			lightness = 255;
		} else {
			lightness = l;
		}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("HSL {").append(hue).append(", ").append(saturation).append(", ").append(lightness).append("}");
		return s.toString();
	}
}
