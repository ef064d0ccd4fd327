package com.tormedex.http;

import android.content.Context;

import com.tormedex.download.DownloadQueue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载用的 HttpClient：每次取一个新的，release 时关掉它们的连接
 */
public class HttpClientHelper {
    private static final List<HttpClient> clients = new ArrayList<HttpClient>();

    public static synchronized HttpClient getHttpClient(Context context) {
        HttpClient client = DownloadQueue.createHttpClient(context);
        clients.add(client);
        return client;
    }

    /**
     * 从 offset 字节处续传
     */
    public static HttpGet createGet(String url, long offset) {
        HttpGet get = new HttpGet(url);
        if (offset > 0) {
            get.addHeader("Range", "bytes=" + offset + "-");
        }
        return get;
    }

    public static synchronized void release() {
        for (HttpClient client : clients) {
            client.getConnectionManager().shutdown();
        }
        clients.clear();
    }
}
