/*
 * Plain mutable holder pairing a text string with a boolean flag.
 */
package com.fenrora.api.network;

public class TextFlag {

    public String text;
    public boolean flag;
}
