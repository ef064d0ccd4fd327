/*
 * Each create overload first tries a pooled task from TaskCache.getCache(), which comes back
 * already reset, and falls back to a constructor only when the pool yields nothing. A pooled task
 * is given only the URL or URI, one listener and, where passed, the user agent. The task is
 * returned unstarted.
 */
package com.fenrora.networks;

import com.fenrora.api.net.OnDownloadListener;
import com.fenrora.api.net.OnRequestStatusListener;

import java.net.URI;

public final class NetworkTaskBuilder {

    public static NetworkTask create(String href, OnDownloadListener listener) {
        NetworkTask task = TaskCache.getCache();
        if (null != task) {
            task.setHref(href);
            task.setOnDownloadListener(listener);
        } else {
            task = new NetworkTask(href, listener);
        }
        return task;
    }

    /**
     * With a URI, setUri keeps both the URI and its string form, so run() need not parse it again.
     */
    public static NetworkTask create(URI uri, OnDownloadListener listener) {
        NetworkTask task = TaskCache.getCache();
        if (null != task) {
            task.setUri(uri);
            task.setOnDownloadListener(listener);
        } else {
            task = new NetworkTask(uri, listener);
        }
        return task;
    }

    public static NetworkTask create(String href, OnRequestStatusListener listener) {
        NetworkTask task = TaskCache.getCache();
        if (null != task) {
            task.setHref(href);
            task.setStatusListener(listener);
        } else {
            task = new NetworkTask(href, listener);
        }
        return task;
    }

    public static NetworkTask create(URI uri, OnRequestStatusListener listener) {
        NetworkTask task = TaskCache.getCache();
        if (null != task) {
            task.setUri(uri);
            task.setStatusListener(listener);
        } else {
            task = new NetworkTask(uri, listener);
        }
        return task;
    }

    /**
     * On the pooled path, setUserAgent ignores an empty value; on the constructor path, an empty
     * one is stored. Either way, softwareAction() then picks a user agent from UserAgent.
     */
    public static NetworkTask create(String href, String userAgent, OnRequestStatusListener listener) {
        NetworkTask task = TaskCache.getCache();
        if (null != task) {
            task.setHref(href);
            task.setStatusListener(listener);
            task.setUserAgent(userAgent);
        } else {
            task = new NetworkTask(href, userAgent, listener);
        }
        return task;
    }

    public static NetworkTask create(URI uri, String userAgent, OnRequestStatusListener listener) {
        NetworkTask task = TaskCache.getCache();
        if (null != task) {
            task.setUri(uri);
            task.setStatusListener(listener);
            task.setUserAgent(userAgent);
        } else {
            task = new NetworkTask(uri, userAgent, listener);
        }
        return task;
    }
}
