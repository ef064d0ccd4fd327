package com.fenrora.api;

/**
 * Callback fired when external storage appears or disappears.
 */
public interface OnSdcardStatusListener
{
	/**
	 * <p> Handler sdcard status changed.
	 * @param isExists the sdcard status
	 */
	void onSdcardStatusChanded(boolean isExists);
}
