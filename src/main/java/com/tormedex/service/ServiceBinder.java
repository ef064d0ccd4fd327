package com.tormedex.service;

import android.os.Binder;

/**
 * 阅读服务的本地绑定
 */
public class ServiceBinder extends Binder {
    private final PerpareDataService service;

    public ServiceBinder(PerpareDataService service) {
        this.service = service;
    }

    public PerpareDataService getService() {
        return service;
    }
}
