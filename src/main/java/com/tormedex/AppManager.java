package com.tormedex;

import android.content.Context;

/**
 * 应用上下文持有者
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();
    private Context context;

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
