package com.fenrora.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 
 * 垂直的分割线
 *
 */
public class VerDivider extends HoriDivider {

	public VerDivider(Context context, AttributeSet set) {
		super(context, set);
	}
	
	/**
	 * This answer to isVertical is its only difference from HoriDivider.
	 */
	@Override
	boolean isVertical() {
		return true;
	}
}
