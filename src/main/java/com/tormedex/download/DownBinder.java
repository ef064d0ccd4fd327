/*
 * Holds the DownService it was built with so that code that binds to the service can reach it.
 */
package com.tormedex.download;

import android.os.Binder;

public class DownBinder extends Binder {

    final DownService service;

    public DownBinder(DownService downService) {
        service = downService;
    }
}
