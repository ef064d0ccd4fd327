/*
 * Holds a cached result string together with a flag saying whether a fresh load is still needed.
 */
package com.fenrora.api.util;

/** 缓存entity */
public class CacheBean {

    public String result;
    public boolean isNeedLoad;

}
