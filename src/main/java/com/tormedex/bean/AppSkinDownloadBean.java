/*
 * Holds the state of one skin download: source URL, the downloader doing the work, a numeric state
 * with an optional prompt text, progress, file size and local path. Values come in through the
 * constructor and plain setters; nothing here checks or derives them.
 */
package com.tormedex.bean;

import com.tormedex.download.FileDownloader;

/**
 *  App皮肤
 */
public class AppSkinDownloadBean {
    private int downProgress;
    /**
     * The 0 default never survives construction, because the only constructor always overwrites it
     * with the caller's value.
     */
    private int downLoadState = 0;
    private long fileSize;
    private String fileDownPath;
    private FileDownloader downLoadFileThread;
    private String skinUrl;
    /**
     * Not a constructor argument, so it stays null until setDownLoadState is first called.
     */
    private String promptText;

    public AppSkinDownloadBean(String skinUrl, FileDownloader downLoadFileThread, int downLoadState, int downProgress, long fileSize, String fileDownPath) {
        this.skinUrl = skinUrl;
        this.downLoadFileThread = downLoadFileThread;
        this.downLoadState = downLoadState;
        this.downProgress = downProgress;
        this.fileSize = fileSize;
        this.fileDownPath = fileDownPath;
    }

     public String getSkinUrl() {
        return skinUrl;
    }

    public   void setSkinUrl(String skinUrl) {
        this.skinUrl = skinUrl;
    }

    public FileDownloader getDownLoadFileThread() {
        return downLoadFileThread;
    }

    public void setDownLoadFileThread(FileDownloader downLoadFileThread) {
        this.downLoadFileThread = downLoadFileThread;
    }

    public int getDownLoadState() {
        return downLoadState;
    }

    public String getPromptText() {
        return promptText;
    }

    /**
     * State and prompt text are set together, so passing null as the text clears any earlier
     * prompt along with the state change.
     */
    public void setDownLoadState(int downLoadState,String promptText) {
        this.downLoadState = downLoadState;
        this.promptText = promptText;
    }

    public int getDownProgress() {
        return downProgress;
    }

    public void setDownProgress(int downProgress) {
        this.downProgress = downProgress;
    }

    public String getFileDownPath() {
        return fileDownPath;
    }

    public void setFileDownPath(String fileDownPath) {
        this.fileDownPath = fileDownPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }


}
