/*
 * Downloads one url over Apache HttpClient into a new .tmp file, named from the millisecond clock,
 * in the save dir, and reports each stage to an optional DownloadListener2. startDownload first
 * makes sure storage is usable. It then makes up to three attempts: each builds a GET through
 * HttpClientHelper.createGet with the current downloadedSize, follows 301/302 by swapping the url,
 * and streams the body into the file. cancel and resume set the volatile action flag, which the
 * read loop polls between buffers. The size fields are shared across attempts, so a 206 response
 * is appended after the bytes already written.
 */
package com.tormedex.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tormedex.util.StorageUtils;
import com.tormedex.channel.StorageCleaner;
import com.tormedex.http.HttpClientHelper;
import com.tormedex.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

/**
 * Downloads a url into a temp file in the save dir, with up to three attempts.
 */
public class DownloadTask {

    /**
     * Values of action: actionNone means no request, actionCancel stops the read loop and ends the
     * download, and actionResume drops the current response and starts the next attempt.
     */
    private final int actionNone = -1;
    private final int actionCancel = 1;
    private final int actionResume = 2;
    /**
     * Size from the caller. At 0 the end-of-download size check is skipped; any other value that
     * differs from downloadedSize triggers downLoadSizeNoServerSize before onFinish.
     */
    private long expectedSize;
    /**
     * Content length of the current response plus the bytes already held; it is passed with most
     * callbacks.
     */
    private long totalSize;
    /**
     * Bytes written to the temp file so far. It is kept across attempts and reset to 0 when the
     * file is created or a 200 arrives.
     */
    private long downloadedSize;
    private String url;
    private int statusCode = -1;

    private File saveDir;
    private DownloadListener2 listener;

    /**
     * volatile, so a cancel or resume written by another thread is seen by the read loop without
     * locking. Each attempt clears a pending resume but keeps a cancel.
     */
    private volatile int action = actionNone;

    private Context context;

    /**
     * Constructor for single thread download task
     *
     * @param expectedSize the expected file size, 0 to skip the size check
     * @param context      the context
     * @param saveDir      the dir the temp file is saved in, created if missing
     * @param url          url
     * @param listener     DownloadListener
     */
    public DownloadTask(long expectedSize, Context context, File saveDir, String url, DownloadListener2 listener) {
        this.context = context;
        this.url = url;
        this.expectedSize = expectedSize;
        // A null saveDir is stored as is, so the temp file name then has no parent dir.
        if (saveDir != null) {
            if (!saveDir.exists()) {
                // The mkdirs result is not checked; if it fails, creating the temp file fails
                // later in startDownload.
                saveDir.mkdirs();
            }
        }
        this.saveDir = saveDir;
        this.listener = listener;
    }

    /**
     * Executes the request up to retryTimes times.
     *
     * @return the response, or null if none was received
     */
    private HttpResponse executeWithRetry(HttpGet entityGet, int retryTimes) {
        // The client comes from HttpClientHelper and is fetched again after a connect or pool
        // timeout, before the next try.
        HttpClient httpClient = HttpClientHelper.getHttpClient(context);
        HttpResponse response = null;
        // With retryTimes 2, as startDownload passes, this loop makes one try and the final call
        // below makes the second, so there are at most two executions.
        if (retryTimes > 1) {
            for (int i = 0; i < retryTimes - 1; i++) {
                try {
                    // The first successful execution returns at once and skips the final call.
                    return httpClient.execute(entityGet);
                } catch (ConnectionPoolTimeoutException e) {
                    // ConnectionPoolTimeoutException subclasses ConnectTimeoutException in
                    // HttpClient, so it must be caught first. Both cases fetch the client again.
                    httpClient = HttpClientHelper.getHttpClient(context);
                } catch (ConnectTimeoutException e) {
                    httpClient = HttpClientHelper.getHttpClient(context);
                } catch (SocketTimeoutException e) {
                    // try again
                } catch (UnknownHostException e) {
                    // Unknown host and protocol errors are not retried. They report here and
                    // return null, which startDownload turns into progress with state -2. They
                    // must be caught before IOException, since both subclass it.
                    notifyFailed("连接服务器超时,请稍后再试!", totalSize, downloadedSize, 0,
                            "client.execute方法报错-UnknownHostException");
                    return null;
                } catch (ClientProtocolException e) {
                    notifyFailed("连接服务器超时,请稍后再试!", totalSize, downloadedSize, 0,
                            "client.execute方法报错-ClientProtocolException");
                    return null;
                } catch (IOException e) {
                    // Any other IOException leaves the loop early and falls through to the single
                    // final try.
                    break;
                }
            }
        }
        try {
            // With retryTimes below 1, no request is made and null returns without a failure
            // callback.
            if (retryTimes >= 1) {
                response = httpClient.execute(entityGet);
            }
        } catch (Exception e) {
            // A failure of the last try is reported here with its stack trace, so the caller only
            // has to check for null.
            notifyFailed("连接服务器超时,请稍后再试!", totalSize, downloadedSize, 0,
                    "client.execute方法报错:" + Log.getStackTraceString(e));
            response = null;
        }
        return response;
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    private void notifyNoServerSize(long totalSize, long downloadedSize) {
        if (listener != null) {
            listener.downLoadSizeNoServerSize(totalSize, downloadedSize);
        }
    }

    private void notifyFinish(File tmpFile, long totalSize, long downloadedSize) {
        if (listener != null) {
            listener.onFinish(tmpFile, totalSize, downloadedSize);
        }
    }

    private void notifyProgress(String downloadmsg, int downLoadState, int statusCode, long totalSize, long downloadedSize) {
        if (listener != null) {
            listener.onProgressDl(downloadmsg, downLoadState, statusCode, totalSize, downloadedSize);
        }
    }

    private void notifyFailed(String downloadmsg, long totalSize, long downloadedSize, int statusCode, String mess) {
        if (listener != null) {
            listener.onFaileDl(downloadmsg, totalSize, downloadedSize, statusCode, mess);
        }
    }

    /**
     * Reports a failure, picking the user message from the exception's stack trace.
     */
    private void reportError(String flag, Exception ex, int statusCode, String lineIndex) {

        // A null exception, as after a redirect on the last attempt, puts a placeholder in the
        // detail text instead of a trace.
        String stackTrace = ex == null ? "_Exception is null_" : Log.getStackTraceString(ex);
        String msg = "请求数据异常,请稍后再试!";

        // 原因有磁盘空间满的异常、读卡异常等等
        if (!TextUtils.isEmpty(stackTrace)) {
            // The user message is chosen by searching the whole trace, so a matching cause
            // anywhere in the chain counts. No space is checked first, and anything else keeps the
            // generic message.
            if (stackTrace.contains("No space left on device")) {
                msg = "亲,您的手机存储空间不足,请及时清理存储卡无用文件!";
            } else if (stackTrace.contains("Read-only file system")) {
                msg = "亲,您的储存卡不可用,请检查您的存储卡!";
            }
        }
        // The detail is "_flag_trace L:lineIndex". startDownload passes its logMsg stage trail
        // here, for example "_WRITE FILE ERR, lineIndex=5.7_... L:1-2-3-4".
        notifyFailed(msg, totalSize, downloadedSize, statusCode, "_" + flag + "_" + stackTrace + " L:" + lineIndex);

    }

    private String createTempName() {
        return System.currentTimeMillis() + ".tmp";
    }

    /**
     * DOWNLOAD TASK
     */
    public void startDownload() {
        // A 10 KB buffer, so each read writes at most this many bytes and fires one progress
        // callback.
        byte[] buffer = new byte[10 * 1024];
        InputStream is = null;
        HttpGet entityGet = null;
        FileOutputStream outputStream = null;
        HttpResponse response = null;
        IOException ioex = null;
        // recordLineIndex and logMsg are breadcrumbs. The float marks the last step reached and
        // goes into error flags; logMsg gathers stage markers such as 1-2-3-4-5 for the failure
        // detail.
        float recordLineIndex = -1;
        int downloadState = 0;
        int statusCode = 0;
        String logMsg = "0";

        notifyStart();
        // Below 5 MB of free space, StorageCleaner runs before the file is created. The download
        // goes on either way.
        if (!StorageUtils.hasAvailableSpace(5 * 1024 * 1024)) {
            StorageCleaner.clean(context);
        }

        File tmpFile = new File(saveDir, createTempName());
        try {
            if (tmpFile != null) {
                try {
                    if (tmpFile.getParentFile() != null) {
                        if (!tmpFile.getParentFile().exists()) {
                            tmpFile.mkdirs();
                        }
                    }
                    // A leftover file with the same name is replaced, and downloadedSize restarts
                    // at 0 because nothing is appended to an old file.
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    tmpFile.createNewFile();
                    downloadedSize = 0L;
                    // An unwritable file ends the task before any request is sent, and this return
                    // skips HttpClientHelper.release.
                    if (!tmpFile.canWrite()) {
                        notifyFailed("亲,请检查您的存储卡是否可写!", totalSize, downloadedSize, 0, "");
                        return;
                    }
                } catch (IOException e) {
                    // second attempt to create the file
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    // A second IOException here escapes to the outer catch, which reports the
                    // storage card as unavailable with L:0-.
                    tmpFile.createNewFile();
                    downloadedSize = 0L;
                    if (!tmpFile.canWrite()) {
                        notifyFailed("亲,请检查您的存储卡是否可写!", totalSize, downloadedSize, 0, "");
                        return;
                    }
                    System.setProperty("http.keepAlive", "false");
                    logMsg = "0-";
                }
            }
        } catch (IOException ex) {
            LogUtil.logException(ex);
            String msg = Log.getStackTraceString(ex);
            notifyFailed("亲,您的储存卡不可用,请检查您的存储卡!", totalSize, downloadedSize, 0, msg + " L:0-");
            return;
        }
        retryLoop:
        for (int attempt = 0; attempt < 3; attempt++) {
            logMsg = "1";
            // A pending resume is used up at the start of each attempt. A cancel persists, so the
            // next attempt still sends its request but its read loop stops at once.
            if (this.action != actionCancel) {
                this.action = actionNone;
            }
            // Per-attempt state is cleared, so a state of 2 left by a redirect or a failed body
            // open reaches the final check only if this attempt also ends that way.
            statusCode = 0;
            downloadState = 0;
            response = null;
            recordLineIndex = 1.0F;
            try {
                System.setProperty("http.keepAlive", "false");
                recordLineIndex = 2.0F;
                notifyProgress("开始下载", 0, statusCode, totalSize, downloadedSize);
                // The request is built from the current url, which a redirect may have replaced,
                // and from downloadedSize, which a 206 continuation relies on.
                entityGet = HttpClientHelper.createGet(this.url, downloadedSize);
                recordLineIndex = 2.1F;
                response = executeWithRetry(entityGet, 2);
                recordLineIndex = 2.2F;
                // executeWithRetry has already sent any failure callback. A null here only reports
                // progress and ends the task, and state -2 keeps the after-loop failure from
                // firing.
                if (response == null) {
                    downloadState = -2;
                    notifyProgress("链接失败", downloadState, statusCode, totalSize, downloadedSize);
                    break;
                } else {
                    recordLineIndex = 3.0F;
                    statusCode = response.getStatusLine().getStatusCode();
                    recordLineIndex = 3.1F;
                    notifyProgress("链接完成", 1, statusCode, totalSize, downloadedSize);
                }
                if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_PARTIAL_CONTENT)) {
                    recordLineIndex = 4.0F;
                    if (statusCode == HttpStatus.SC_OK) {
                        downloadedSize = 0L;
                    }
                    // Example: after 4096 bytes, a 206 with content length 6000 gives totalSize
                    // 10096. A 200 with length 6000 resets downloadedSize and gives 6000. An
                    // unknown length of -1 makes totalSize one below downloadedSize.
                    this.totalSize = response.getEntity().getContentLength() + downloadedSize;
                    logMsg = "1-2";
                } else if ((statusCode == HttpStatus.SC_MOVED_PERMANENTLY)
                        || (statusCode == HttpStatus.SC_MOVED_TEMPORARILY)) {
                    recordLineIndex = 6.4F;
                    // A response with no location header fails the dereference here and lands in
                    // the NullPointerException handler below.
                    String tempUrl = response.getFirstHeader("location").getValue(); // 跳转的目标地址是在 HTTP-HEAD 中的
                    recordLineIndex = 6.5F;
                    if ((tempUrl != null) && (tempUrl.length() > 0)) {
                        setUrl(tempUrl);
                        // follow the redirect in the next attempt; a redirect on the last one
                        // is reported as a failure after the loop
                        ioex = null;
                        downloadState = 2;
                        continue;
                    } else {
                        // An empty location ends the loop with state 0, so no failure callback
                        // follows.
                        break;
                    }
                } else {
                    recordLineIndex = 6.7F;
                    // Any other status is reported once here. State stays 0, so the after-loop
                    // check does not report it again.
                    notifyFailed("连接服务器超时,请稍后再试!", totalSize, downloadedSize, statusCode, " L:1");
                    break;
                }
                try {
                    is = response.getEntity().getContent();
                } catch (IOException ex) {
                    LogUtil.logException(ex);
                    ioex = ex;
                    downloadState = 2;
                    // A body that cannot be opened counts as retryable. The exception is kept for
                    // the final report, and the next attempt sends a new request.
                    continue;
                } finally {
                    recordLineIndex = 4.1F;
                }
                // 打开文件 准备开始下载
                logMsg = logMsg + "-3";
                recordLineIndex = 4.2F;
                try {
                    // After a 206, append mode keeps the bytes from earlier attempts, and the new
                    // response continues after them. A 200 resets downloadedSize and rewrites the file.
                    outputStream = new FileOutputStream(tmpFile, downloadedSize > 0);
                } catch (IOException e) {
                    // recreate the file and its dir, then open it again
                    logMsg = logMsg + "-3-";
                    recordLineIndex = 4.3F;
                    if (tmpFile != null) {
                        if (tmpFile.getParentFile() != null) {
                            if (!tmpFile.getParentFile().exists()) {
                                tmpFile.getParentFile().mkdirs();
                            }
                        }
                        recordLineIndex = 4.4F;
                        if (!tmpFile.exists()) {
                            try {
                                tmpFile.createNewFile(); // 先创建文件
                            } catch (IOException ex) {
                                LogUtil.logException(ex);
                            }
                        }
                    }
                    recordLineIndex = 4.6F;
                    try {
                        outputStream = new FileOutputStream(tmpFile, downloadedSize > 0);
                        recordLineIndex = 4.7F;
                    } catch (FileNotFoundException ex) {
                        LogUtil.logException(ex);
                        reportError("CREATE OUT FILE STREAM ERR, lineIndex=" + recordLineIndex,
                                ex, statusCode, logMsg);
                        // If the reopen still fails, reportError runs and the loop ends with state
                        // 0, so this is the only failure callback.
                        break;
                    }
                }
                logMsg = logMsg + "-4";
                recordLineIndex = 5.0F;
                while (true) {
                    // downloadState 2 marks an active read (also set on a failed open or a
                    // redirect). If the retry loop ends while it is still 2, a failure is reported
                    // after the loop, and this includes cancel and read or write errors.
                    downloadState = 2;
                    // The flag is checked before every read, so cancel or resume takes effect
                    // within one buffer.
                    if (this.action == actionCancel) {
                        notifyProgress("取消下载", downloadState, statusCode, totalSize, downloadedSize);
                        break;
                    } else if (this.action == actionResume) {
                        notifyProgress("继续下载", actionResume, statusCode, totalSize, downloadedSize);
                        ioex = null;
                        // The current response is dropped; finally closes its streams, and the
                        // next attempt requests again from downloadedSize. This uses up one of the
                        // three attempts, and on the last one the after-loop failure is reported.
                        continue retryLoop;
                    }
                    recordLineIndex = 5.1F;
                    int count;
                    try {
                        count = is.read(buffer);
                    } catch (IOException ex) {
                        recordLineIndex = 5.3F;
                        LogUtil.logException(ex);
                        ioex = ex;
                        // A network read error is retried in the next attempt, and the bytes
                        // already written are kept. On the third attempt the loop ends and the
                        // kept exception is reported.
                        continue retryLoop;
                    } catch (Exception ex) {
                        recordLineIndex = 5.4F;
                        LogUtil.logException(ex);
                        reportError("READ NET ERR, lineIndex=" + recordLineIndex, ex, statusCode, logMsg);
                        break;
                    }
                    // End of stream is the only success path. It sends completion progress, the
                    // size-mismatch notice if it applies, and onFinish, then returns; finally
                    // still closes the streams.
                    if (count == -1) {
                        recordLineIndex = 5.2F;
                        logMsg = logMsg + "-5";
                        recordLineIndex = 6.0F;
                        downloadState = -1;
                        notifyProgress("下载完成", downloadState, statusCode, totalSize, downloadedSize);
                        recordLineIndex = 6.1F;
                        // Example: an expectedSize of 0, or one equal to downloadedSize, skips the
                        // notice, while expectedSize 10096 after 10000 bytes sends it. onFinish
                        // follows in both cases.
                        if (!((this.expectedSize == 0L) || (downloadedSize == this.expectedSize))) {
                            notifyNoServerSize(totalSize, downloadedSize);
                            recordLineIndex = 6.2F;
                        }
                        notifyFinish(tmpFile, totalSize, downloadedSize);
                        return;
                    }
                    try {
                        recordLineIndex = 5.6F;
                        outputStream.write(buffer, 0, count);
                        recordLineIndex = 5.9F;
                    } catch (IOException ex) {
                        recordLineIndex = 5.7F;
                        LogUtil.logException(ex);
                        reportError("WRITE FILE ERR, lineIndex=" + recordLineIndex, ex, statusCode, logMsg);
                        break;
                    }
                    // downloadedSize grows only after a successful write, so it counts only bytes
                    // that reached the file.
                    this.downloadedSize += count;
                    notifyProgress("下载中[" + attempt + "]", 2, statusCode, totalSize, downloadedSize);
                }
                // Reached after the read loop breaks on cancel or on a read or write error, which
                // ends all attempts.
                break;
            } catch (NullPointerException ex) {
                LogUtil.logException(ex);
                reportError("NULL POINTER ERR(EX), lineIndex=" + recordLineIndex, ex, statusCode, logMsg);
                break;
            } finally {
                // Runs on every exit from an attempt, including continue and return, so each
                // request is aborted and its streams are closed before the next try.
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        LogUtil.logException(e);
                    }
                }
                if (entityGet != null) {
                    entityGet.abort();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (response != null) {
                    try {
                        response.getEntity().consumeContent();
                    } catch (IOException e) {
                        LogUtil.logException(e);
                    }
                }
            }
        }
        // Example: a 302 on the third attempt leaves state 2 and ioex null, so the report carries
        // the null-exception placeholder and the generic message.
        if (downloadState == 2) {
            notifyProgress("下载失败", -2, statusCode, totalSize, downloadedSize);
            reportError("DOWNLOAD BLOCK!", ioex, statusCode, logMsg);
        }
        // Reached whenever the loop ends. The success return and the storage-setup returns leave
        // before this call.
        HttpClientHelper.release();
    }

    public void setUrl(String url) {
        // Changes the url used by the next request; startDownload calls it to follow redirects.
        this.url = url;
    }

    public void resume() {
        // Takes effect at the next read-loop check: the current response is dropped and a new
        // attempt starts if one of the three is left.
        this.action = actionResume;
    }

    public void cancel() {
        // Stops the read loop at its next check and ends startDownload with a failure report.
        this.action = actionCancel;
    }

}
