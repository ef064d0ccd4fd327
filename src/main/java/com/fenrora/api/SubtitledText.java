/*
 * Adds a readable and writable subtitle to a TextHolder's text.
 */
package com.fenrora.api;

public interface SubtitledText extends TextHolder {

	String getSubtitle();

	void setSubtitle(String subtitle);
}
