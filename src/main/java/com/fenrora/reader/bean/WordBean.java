/*
 * Position, width and selection flag of one word that TextLineBean lays out on a line.
 */
package com.fenrora.reader.bean;

public class WordBean {

    public String word;

    // 该字的起始位置
    public float xOffset;

    // 该字的宽度
    public float wordWidth;
    
    //当前字是否被选中
    public boolean isSelect = false;

}
