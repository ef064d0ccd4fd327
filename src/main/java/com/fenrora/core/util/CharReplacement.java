/*
 * Two static sanitizers: one deletes every listed string, and the other swaps each path-unsafe
 * character for the replacement at the same index.
 */
package com.fenrora.core.util;

public final class CharReplacement {

    /** 不能存在于书名中的非法字符 */
    private final static String[] INVAILD_CHAR = {
        "(", ")", "[", "]", "《", "》", "【", "】", "#", "_", "?", " ",
        "？", "——", "$", "@", "&", "*", "!", "<", ">", "（", "）", "\"", "“"
    };

    /**文件名不能包含的特殊字符*/
    private final static String[] INVALID_ARG = {"/", "\\", ":", "?", "*", "|", "<", ">",};
    /**替换掉文件名中的非法字符**/
    private final static String[] NEW_ARG = {" ", " ", "：", "：", "：", " ", "《", "》"};

    /**
     * 过滤掉常见的非法字符 INVAILD_CHAR
     */
    public static String replaceInvaildChar(String s) {
        // Every occurrence is removed, so "《A》 (B)" becomes "AB"; a null argument throws
        // NullPointerException.
        for (int k = 0; k < INVAILD_CHAR.length; k++) {
            s = s.replace(INVAILD_CHAR[k], "");
        }
        return s;
    }

    /**
     * @param name
     * 判断名字中是否含有特殊字符，用新的参数替换它
     */
    public static String replaceInvaildArg(String name) {
        // INVALID_ARG and NEW_ARG are paired by index and must keep equal length; "a/b:c" becomes
        // "a b：c".
        for (int k = 0; k < INVALID_ARG.length; k++) {
            name = name.replace(INVALID_ARG[k], NEW_ARG[k]);
        }
        return name;
    }
}
