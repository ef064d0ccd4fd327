/*
 * Takes the HTTP response for one download task and streams its body into a local temp file.
 * Writing resumes at the length of an existing file unless the server answered 200 OK, in which
 * case the file is rebuilt from zero. File size, progress, completion and errors are reported to
 * the DataTransService given at construction, and the task's path, name, size and token are
 * updated along the way. stop and cancelTask, called from other threads, set the canceled flag
 * under the lock, shut down the active request and close the output file, which ends the copy
 * loop. A cancel deletes the temp file only when cancelTask was passed true.
 */
package com.fenrora.networks;

import android.text.TextUtils;

import com.fenrora.api.core.DataTransService;
import com.fenrora.api.net.TaskResultListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.DownloadHelper;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * 从网络下载文件，该类不能在UI线程中调用。
 */
public class DownloadJob implements TaskResultListener {
    /**
     * 临时文件的名字为：原文件名字+'.av'
     */
    public static final String TEMP_SUFFIX = ".av";

    /**
     * 下载的任务管理者
     */
    private DataTransService transService;

    /**
     * 该下载任务的任务信息
     */
    private DataTransService.DownloadTask taskInfo;

    /**
     * 该对象在非UI线程中使用 可能会出现线程异步问题 这个对象就是起这个作用的
     */
    private final Object lock = new Object();
    /**
     * 取消该下载任务
     */
    private volatile boolean canceled = false;
    /**
     * 当下载任务被取消时，是否删除临时文件
     */
    private boolean deleteOnCancel = false;

    /**
     * Set at the start of onResponse and cleared in its finally block, so stop and cancelTask shut
     * it down only while a transfer is running.
     */
    private NetworkTask request;

    /**
     * Shared with stop and cancelTask, which close it so that the next write fails and the copy
     * loop ends.
     */
    private RandomAccessFile outputFile = null;

    public DownloadJob(DataTransService transService, DataTransService.DownloadTask downloadTask) {
        // Only the service is checked; a null downloadTask is accepted here and only fails later,
        // when onResponse uses it.
        if (transService == null) {
            throw new IllegalArgumentException("dataTransService参数不能为空");
        }
        this.taskInfo = downloadTask;
        this.transService = transService;
    }

    /**
     * Only paths starting with "/" are deleted; any other value of infoFilePath is left alone.
     */
    private void deleteCacheFile(DataTransService.DownloadTask task) {
        String infoFilePath = task.getInfoFilePath();
        if (!TextUtils.isEmpty(infoFilePath) && infoFilePath.startsWith("/")) {
            File cacheFile = new File(infoFilePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    private void closeQuietly(InputStream in, RandomAccessFile out) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        synchronized (lock) {
            canceled = true;
            if (request != null) {
                request.shutdown();
            }
            closeQuietly(null, outputFile);
        }
    }

    @Override
    public void onStatus(TaskStatus result) {//请求发生错误
        // Every status from the request side is reported as an error with a timeout message,
        // whatever its value.
        transService.onError(result, "连接超时");
    }

    @Override
    public void onResponse(NetworkTask networkTask, HttpResponse response,
                           String downLoadURL) {
        request = networkTask;

        long offset = 0;
        DataTransService.DownloadTask task = taskInfo;

        // A cancel that arrived before the response ends the call before anything is written. The
        // temp file and the info file are removed only when cancelTask asked for it.
        if (canceled) {
            if (deleteOnCancel) {
                String filepath = task.getFilepath();
                if (!TextUtils.isEmpty(filepath)) {
                    File tempFile = new File(filepath);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
                String infoFilePath = task.getInfoFilePath();
                if (!TextUtils.isEmpty(infoFilePath)) {
                    File tempFile = new File(infoFilePath);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
            }
            return;
        }

        task.setHref(downLoadURL);

        int state = response.getStatusLine().getStatusCode();
        long len = task.getFileSize();
        // Only a 200 reply replaces the size stored on the task. Any other code keeps that size,
        // and the resulting value is passed to the service in both cases.
        if (state == HttpURLConnection.HTTP_OK) {
            len = response.getEntity().getContentLength();// 获得文件的大小
            task.updateFileSize(len);
        }
        transService.updateFileSize(len);

        File save = null;
        String path = task.getFilepath();
        if (!TextUtils.isEmpty(path)) {
            save = new File(path);// 获取文件保存路径
        }

        // An existing file at the task's path is treated as a resume, so writing continues at its
        // length; for example, a 40960-byte file resumes at offset 40960.
        if (save != null && save.exists() && save.isFile()) {
            offset = save.length();
        } else {
            // Otherwise a name is built from the task's filename, the request and the response.
            // The task records that name without the suffix and the full path with ".av" added.
            String saveName = DownloadHelper.buildFileName(task.getFilename(),
                    networkTask.toString(),
                    response);
            String saveDir = transService.getDownloadDirectory();// 获取文件缓存地址

            File dir = new File(saveDir);
            save = new File(dir, saveName + TEMP_SUFFIX);
            task.setFilename(saveName);
            task.setFilepath(save.getAbsolutePath());
        }
        task.setToken(networkTask.getToken());
        AppLog.logWarn("Downloader", "save path: " + save.getAbsolutePath());
        byte[] buffer = new byte[1024 * 16];
        int temp = 0;
        InputStream in = null;
        boolean result = false;
        try {
            // A 200 reply carries the whole body, so any existing file is deleted and writing
            // restarts at 0, even if a resume offset was found above.
            if (state == HttpURLConnection.HTTP_OK) {
                offset = 0;
                if (save.exists()) {
                    save.delete();
                }
                save.createNewFile();
            } else if (!save.exists()) {
                save.createNewFile();
            }
            outputFile = new RandomAccessFile(save, "rw");// 指定文件位置
            outputFile.seek(offset);// 设置从何处开始写
            in = response.getEntity().getContent();// 获得返回流

            // canceled is volatile, so a cancel from another thread is seen between reads. Each
            // chunk of up to 16 KB updates the task's had-size and the service's progress with the
            // running total.
            while (!canceled && (temp = in.read(buffer)) != -1) {
                outputFile.write(buffer, 0, temp);// 输出
                offset = offset + temp;

                task.setHadSize(offset);
                transService.updateProgress(offset);
            }
            // Success needs the loop to end on read returning -1 with no cancel. An exception or a
            // cancel leaves result false.
            result = (temp == -1 || temp == 0) && !canceled;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A completed file goes to onFileDownloaded. A failure other than a cancel deletes the
            // partial file and the info file and reports an error, so it leaves nothing to resume
            // from.
            if (result) {
                transService.onFileDownloaded(save);
            } else {
                if (canceled) {
                    if (deleteOnCancel) {
                        save.delete();
                        deleteCacheFile(task);
                    }
                } else {
                    save.delete();// 出错时删除
                    deleteCacheFile(task);

                    transService.onError(TaskStatus.FAILURE, "创建文件失败");
                }
            }
            // Runs on every outcome: the stream and the file are closed and request is cleared.
            networkTask.clearHref();
            closeQuietly(in, outputFile);
            request = null;
        }
    }

    /**
     * 取消下载任务
     *
     * @param deleteTempOnCancel 当下载任务被取消时，是否删除临时文件
     */
    public void cancelTask(boolean deleteTempOnCancel) {
        synchronized (lock) {
            AppLog.logWarn("Downloader", "canceled task");
            canceled = true;
            deleteOnCancel = deleteTempOnCancel;
            if (request != null) {
                request.shutdown();
            }
            closeQuietly(null, outputFile);
        }
    }

    String shortId() {
        String id = toString();
        int position = id.lastIndexOf("@");
        if (position > 0) {
            id = id.substring(position);
        }
        return id;
    }

}
