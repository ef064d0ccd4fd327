package com.tormedex.download;

/**
 * 一个下载请求：地址、保存目录和文件名
 */
public class DownloadRequest {
    private static int nextId = 1;

    public final int id;
    public String directory;
    public String url;
    public String fileName;

    public DownloadRequest() {
        synchronized (DownloadRequest.class) {
            id = nextId++;
        }
    }
}
