/*
 * Holds the state of one download and copies it from any DownloadInfo. The copy constructor always
 * takes the common fields. It takes the extra request fields only from two known source types. A
 * second constructor also takes the path and size from the file that was saved. Setters change the
 * fields in place, with a few rules: the file size only grows, an empty or unchanged href is
 * ignored, and an empty user agent gets a default when read.
 */
package com.fenrora.api.core;

import android.text.TextUtils;

import com.fenrora.api.DownloadInfo;
import com.fenrora.library.NetworkFileInfo;

import java.io.File;

public class DownloadFileInfo implements DownloadInfo {
    private long fileSize;
    private long hadSize;
    private long id;
    private long taskId;
    private int type;

    /**
     * The string fields start as "" but take whatever the source returns in the copy constructor.
     * token has no default and may be null.
     */
    private String filepath = "";
    private String filename = "";
    private String href = "";

    private String userAgent = "";
    private String token;

    private int state = 1;

    public DownloadFileInfo(DownloadInfo source) {
        state = source.getState();
        filename = source.getFilename();
        href = source.getHref();
        fileSize = source.getFileSize();
        filepath = source.getFilepath();
        id = source.getId();
        taskId = source.getTaskId();
        type = source.getType();

        // Other DownloadInfo types leave hadSize at 0, userAgent at "" and token null.
        if (source instanceof NetworkFileInfo) {
            NetworkFileInfo i = (NetworkFileInfo) source;

            hadSize = i.getHadSize();
            userAgent = i.getUserAgent();
            token = i.getToken();
        }
        else if (source instanceof DownloadFileInfo) {
            // hadSize is not copied from a DownloadFileInfo and stays 0. The source's getUserAgent
            // may store and return its default agent.
            DownloadFileInfo i = (DownloadFileInfo) source;

            userAgent = i.getUserAgent();
            token = i.getToken();
        }
    }

    public DownloadFileInfo(DownloadInfo source, File destFile) {
        this(source);

        // The path and size come from the saved file. File.length() is 0 when the file does not
        // exist.
        filepath = destFile.getAbsolutePath();
        fileSize = destFile.length();
    }

    public String getUserAgent() {
        // An empty or null agent is replaced by a fixed mobile-browser user-agent string and
        // stored, so later calls return the same value.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
        }

        return userAgent;
    }

    public void updateFileSize(long size) {
        // The size never shrinks: with a size of 1000, updateFileSize(800) keeps 1000 and
        // updateFileSize(1200) makes it 1200.
        if (fileSize < size) {
            fileSize = size;
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public long getHadSize() {
        return hadSize;
    }

    public void setHadSize(long hadSize) {
        this.hadSize = hadSize;
    }

    public void setHref(String href) {
        // Empty values and values equal to the current href are ignored.
        if (!TextUtils.isEmpty(href) && !this.href.equals(href)) {
            this.href = href;
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getFilepath() {
        return filepath;
    }

    @Override
    public String getHref() {
        return href;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }
}
