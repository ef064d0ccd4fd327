package com.tormedex.pay.classload;

import android.content.Context;

/**
 * 计费插件 jar 的类：按简单类名取。jar 在运行时由计费服务下发，不随应用发布；
 * 没有它时取不到类（null），调用者的反射在它们自己的 catch 里失败。
 */
public class JarClassLoader {
    private static JarClassLoader instance;

    public static synchronized JarClassLoader getInstance(Context context) {
        if (instance == null) {
            instance = new JarClassLoader();
        }
        return instance;
    }

    public Class loadClassBySimple(String simpleName) {
        return null;
    }
}
