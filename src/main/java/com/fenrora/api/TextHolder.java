/*
 * Contract for an object holding one text value that can be read and replaced.
 */
package com.fenrora.api;

public interface TextHolder {

    String getText();
    
    void setText(String text);
}
