package com.tormedex.service;

/**
 * 预加载任务编号
 */
public class PrepareIdHelper {

    public static int getPrepareId(PerpareDataService service) {
        return service.nextPrepareId();
    }
}
