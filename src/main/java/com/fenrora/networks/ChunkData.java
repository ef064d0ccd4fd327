/*
 * Plain container for the result of one network exchange: a status code, the raw bytes, a title
 * and a summary.
 */
package com.fenrora.networks;

/**
 * 进行网络数据交互的传输类
 */
public class ChunkData {
    int statusCode;
    byte[] data;
    String title;
    String summary;

    public ChunkData() {
    }

    public ChunkData(int statusCode, byte[] data, String title, String summary) {
        super();
        this.statusCode = statusCode;
        this.data = data;
        this.title = title;
        this.summary = summary;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(statusCode).append(", ")
                .append((data == null ? "null" : (data.length + " bytes")));
        sb.append(", ").append(title).append(", ").append(summary);

        return sb.toString();
    }

}
