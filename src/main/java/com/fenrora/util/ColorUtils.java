/*
 * Converts colours between RGB and an HSL form where hue is in degrees and saturation and
 * lightness use a 0 to 255 scale; hslToRgb relies on hueToRgbChannel, applied at three hue
 * offsets, for each channel.
 */
package com.fenrora.util;

public class ColorUtils {
	/**
	 * Wraps hue into [0,360) once. The channel rises from temp1 to temp2 over 0–60, stays at temp2
	 * up to 180, falls back over 180–240 and stays at temp1 after that.
	 */
	public static float hueToRgbChannel(float temp1, float temp2, float hue) {
		float result = temp1;
		if (hue < 0.0f) {
			hue += 360.0f;
		}
		if (hue >= 360.0f) {
			hue -= 360.0f;
		}
		if (hue < 60.0f) {
			result = temp1 + (((temp2 - temp1) * hue) / 60.0f);
		} else if (!(hue < 180.0f)) {
			result = hue < 240.0f ? temp1 + (((temp2 - temp1) * (240.0f - hue)) / 60.0f) : temp1;
		} else {
			result = temp2;
		}
		return result;
	}

	public static RgbColor hslToRgb(HslColor hsl) {
		RgbColor result;

		if (hsl == null) {
			result = null;
		} else {
			float hue = hsl.getHue();
			float saturation = hsl.getSaturation();
			float lightness = hsl.getLightness();
			// Red samples the hue 120 degrees ahead and blue 120 behind, so the helper's plateau
			// falls on each channel's own hue range.
			float redHue = hue + 120.0f;
			float blueHue = hue - 120.0f;
			float red, green, blue;
			if (saturation == 0.0f) {
				red = lightness;
				green = lightness;
				blue = lightness;
			} else {
				// E.g. lightness 128, saturation 255, hue 0: temp2 = 383 - 127.5 = 255.5, which
				// rounds to 256 and is capped at 255; temp1 = 1, so the result is (255,1,1).
				float temp2 = lightness < 128.0f ? ((256.0f + saturation) * lightness) / 256.0f
						: (lightness + saturation) - ((saturation * lightness) / 256.0f);
				if (temp2 > 255.0f) {
					temp2 = Math.round(temp2);
				}
				if (temp2 > 254.0f) {
					temp2 = 255.0f;
				}
				float temp1 = (2.0f * lightness) - temp2;
				red = hueToRgbChannel(temp1, temp2, redHue);
				green = hueToRgbChannel(temp1, temp2, hue);
				blue = hueToRgbChannel(temp1, temp2, blueHue);
			}

			if (red < 0.0f) {
				red = 0.0f;
			}
			if (red > 255.0f) {
				red = 255.0f;
			}
			if (green < 0.0f) {
				green = 0.0f;
			}
			if (green > 255.0f) {
				green = 255.0f;
			}
			if (blue < 0.0f) {
				blue = 0.0f;
			}
			if (blue > 255.0f) {
				blue = 255.0f;
			}
			result = new RgbColor(Math.round(red), Math.round(green), Math.round(blue));
		}
		return result;
	}

	public static HslColor rgbToHsl(RgbColor rgb) {
		float hue = 0.0f;
		float saturation = 0.0f;
		float lightness = 0.0f;
		HslColor result;
		if (rgb == null) {
			result = null;
		} else {
			// Lightness is the midpoint of the largest and smallest channel; e.g. (255,0,0) gives
			// lightness 127.5.
			float min = Math.min(rgb.red, Math.min(rgb.blue, rgb.green));
			float max = Math.max(rgb.red, Math.max(rgb.blue, rgb.green));
			float delta = max - min;
			lightness = (max + min) / 2.0f;

			if (delta == 0.0f) {
				hue = 0.0f;
				saturation = 0.0f;
			} else {
				if (lightness < 128.0f) {
					// For (255,0,0) this is 256·255/255 = 256, which the clamp below lowers to
					// 255.
					saturation = (256.0f * delta) / (max + min);
				} else {
					saturation = (256.0f * delta) / ((512.0f - max) - min);
				}
				float deltaMax = max - min;
				float redDelta = (((max - rgb.red) * 360.0f) / 6.0f + ((360.0f * delta) / 2.0f)) / deltaMax;
				float greenDelta = (((max - rgb.green) * 360.0f) / 6.0f + ((360.0f * delta) / 2.0f))
						/ deltaMax;
				float blueDelta = (((max - rgb.blue) * 360.0f) / 6.0f + ((360.0f * delta) / 2.0f))
						/ deltaMax;
				// Each branch simplifies to a difference of the other two channels times 60 /
				// delta plus the sector base; (255,0,0) gives 0 - 0 = 0 degrees.
				if (rgb.red == max) {
					hue = blueDelta - greenDelta;
				} else if (rgb.green == max) {
					hue = (redDelta + 120.0f) - blueDelta;
				} else if (rgb.blue == max) {
					hue = (greenDelta + 240.0f) - redDelta;
				} else {
					hue = 0.0f;
				}
				if (hue < 0.0f) {
					hue += 360.0f;
				}
				if (hue >= 360.0f) {
					hue -= 360.0f;
				}
				if (lightness >= 256.0f) {
					lightness = 255.0f;
				}
				if (saturation >= 256.0f) {
					saturation = 255.0f;
				}
			}
			result = new HslColor(hue, saturation, lightness);
		}
		return result;
	}
}
