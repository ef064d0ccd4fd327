package com.fenrora.res;

/**
 * One cover style of a cover zip, filled by StyleParser from a style tag; absent attributes stay
 * 0 or null. Size, padding and shadow width fields hold the percentage number.
 */
public class CoverStyle {
	int id;
	int maxColumns;
	int maxRows;
	int fontNameSize;
	int fontAuthorSize;
	String alignmentName;
	String alignmentAuthor;
	String orientation;

	int paddingTop;
	int paddingBottom;
	int paddingLeft;
	int paddingRight;

	int colorName;
	int colorAuthor;
	int shadowWidthName;
	int shadowWidthAuthor;
	int shadowAngleName;
	int shadowAngleAuthor;
	int shadowColorName;
	int shadowColorAuthor;
	/**
	 * Entry name resolved under the density folder of the cover zip.
	 */
	String src;
}
