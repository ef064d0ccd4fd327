/*
 * Integer codes for animation origins: default, and bottom left, center or right.
 */
package com.fenrora.api;

public interface AnimFlag {
	public static final int ANIM_DEFAULT = 0;
	public static final int ANIM_BOTTOM_LEFT = 1;
	public static final int ANIM_BOTTOM_CENTER = 2;
	public static final int ANIM_BOTTOM_RIGHT = 3;
	
}
