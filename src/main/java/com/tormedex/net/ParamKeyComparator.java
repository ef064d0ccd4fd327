package com.tormedex.net;

import java.util.Comparator;

/**
 * 签名参数的排序：按字典序
 */
public class ParamKeyComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
