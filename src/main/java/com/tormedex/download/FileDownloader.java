/*
 * Downloads one URL into a local file on its own thread and reports state and percentage progress
 * through an AppSkinDownloadBean. Bytes go first into a sibling file named with a ".temp" suffix,
 * and its current length decides where a new request resumes by way of an HTTP Range header. The
 * response status picks the path: 206 continues from the existing bytes, 200 starts again from
 * zero, and any other status ends with a failure message. When enough bytes have arrived, the temp
 * file is renamed to the target file. createHttpClient builds the HTTP client for each download.
 */
package com.tormedex.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.tormedex.bean.AppSkinDownloadBean;
import com.tormedex.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class FileDownloader extends Thread {

    /**
     * Source address, fetched with a single GET carrying a Range header.
     */
    private String url;
    /**
     * Final destination; the partial data lives beside it in a file with ".temp" appended to the
     * name.
     */
    private File file;
    private Context context;

    /**
     * Checked before every read, so setting it stops the loop after the current chunk; when true,
     * the finally block also skips the failure report.
     */
    private boolean cancelled;// 是否被终止的标志

    /**
     * Receives every state code, message and progress value; its setters are called from the
     * download thread.
     */
    private AppSkinDownloadBean mAppSkinDownloadBean;

    public FileDownloader(Context context, String url, File file, AppSkinDownloadBean appSkinDownloadBean) {
        this.context = context;
        this.url = url;
        this.file = file;
        this.mAppSkinDownloadBean = appSkinDownloadBean;
    }

    @Override
    public void run() {
        // Runs the whole transfer synchronously on this thread, so start() must be used for it to
        // run in the background.
        download();
        super.run();
    }

    public void download() {
        // Starts as the temp file's length when resuming and grows by each chunk written; it is
        // also the write offset.
        long downloadCount = 0;// 已经下载好的大小
        String errorMsg = "";
        int progress = 0;// 已经下载好的百分比
        InputStream is = null;
        RandomAccessFile fos = null;
        byte buffer[] = new byte[10240];
        // 为 true 时在结束后上报下载失败
        boolean isError = true;
        String filePath = file.getAbsolutePath();
        // Splits on the last "/", for example "/sdcard/a/b.zip" gives the dir "/sdcard/a/" and the
        // fileName "b.zip", so the temp file becomes "/sdcard/a/b.zip.temp".
        String dir = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        try {
            File localDirs = new File(dir);
            if (!localDirs.exists()) { // 判断文件夹是否存在
                localDirs.mkdirs();
            }
            File tempFile = new File(dir + fileName + ".temp");
            if (tempFile.exists()) {
                // Resume point, for example 4000 bytes already on disk gives the header
                // "bytes=4000-".
                downloadCount = tempFile.length();// 将下载的文件大小作为已经下载的大小
            } else {
                tempFile.createNewFile();
            }
            HttpGet get = new HttpGet(url);
            get.addHeader("Range", "bytes=" + downloadCount + "-");// 设置获取实体数据的范围，格式如：Range:bytes=0-10000
            HttpClient client = createHttpClient(context);
            HttpResponse response = client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            boolean shouldDownload = true;
            String statusMessage = "";
            long contentLength = 0;
            switch (statusCode) {
                // A 200 means the server sent the whole body, not a range, so the old temp data is
                // cleared and the count reset; otherwise the full body would be written after
                // stale bytes.
                case HttpStatus.SC_OK:
                    contentLength = response.getEntity().getContentLength();
                    if (tempFile.exists()) {
                        if (tempFile.length() > 0) {
                            tempFile.delete();
                            tempFile.createNewFile();
                        }
                        downloadCount = 0;
                    }
                    break;
                // A 206 reports only the length of the remaining range, so the bytes already held
                // are added, for example 6000 + 4000 = 10000; an unknown length of -1 is left as
                // it is.
                case HttpStatus.SC_PARTIAL_CONTENT:
                    HttpEntity entity = response.getEntity();
                    entity.getContentLength();
                    contentLength = entity.getContentLength();
                    if (contentLength >= 0) {
                        contentLength += downloadCount;
                    }
                    break;
                default:
                    shouldDownload = false;
                    statusMessage = "下载失败，错误代码" + statusCode;
                    break;
            }
            if (shouldDownload) {
                if (file.exists()) {
                    // A final file whose length already equals the expected size is not downloaded
                    // again; statusMessage becomes the message reported in finally.
                    if (file.length() == contentLength) {
                        shouldDownload = false;
                        statusMessage = "文件已经存在" + statusCode;
                    } else {
                        file.delete();
                    }
                }
                if (shouldDownload) {// 文件不存在
                    InputStream content = response.getEntity().getContent();
                    // Returning here still runs finally, which reports this message as a failure
                    // because isError is still true.
                    if (content == null) {
                        errorMsg = "下载失败，未读取到资源。";
                        return;
                    }
                    fos = new RandomAccessFile(tempFile, "rw");
                    // Writing starts at the end of the bytes already held, so a resumed range
                    // lands right after them.
                    fos.seek(downloadCount);
                    is = new BufferedInputStream(content);
                    mAppSkinDownloadBean.setDownLoadState(0, "开始下载");
                    mAppSkinDownloadBean.setDownProgress(0);
                    int len = -1;
                    while (!cancelled) {
                        len = is.read(buffer);
                        if (len == -1) {
                            break;
                        }
                        fos.write(buffer, 0, len);
                        downloadCount += len;
                        if (contentLength > 0) {
                            // The multiplication is done first in long arithmetic, so 2500 of
                            // 10000 gives 250000 / 10000 = 25, and large files cannot overflow an
                            // int; with an unknown length the progress stays at 0.
                            progress = (int) (100L * downloadCount / contentLength);
                        }
                        mAppSkinDownloadBean.setDownProgress(progress);// 下载的进度
                        mAppSkinDownloadBean.setDownLoadState(1, "正在下载");
                    }
                    // The temp file is renamed only once it holds at least contentLength bytes, or,
                    // when the length is unknown (-1), once the body has ended without a cancel; a
                    // shorter one stays for resuming.
                    if (contentLength < 0 ? !cancelled : tempFile.length() >= contentLength) {
                        tempFile.renameTo(file);
                        isError = false;
                        mAppSkinDownloadBean.setDownLoadState(4, "下载完成");
                        mAppSkinDownloadBean.setDownProgress(100);
                    } else {
                        errorMsg = "下载失败，请重试。";
                        mAppSkinDownloadBean.setDownProgress(0);
                    }
                } else {
                    errorMsg = statusMessage;
                }
            } else {
                errorMsg = statusMessage;
            }
        } catch (FileNotFoundException e) {
            errorMsg = "下载失败，请重试。";
        } catch (SocketTimeoutException e) {
            LogUtil.e(e);
            errorMsg = "连接超时。";
        } catch (Exception e) {
            LogUtil.e(e);
            errorMsg = "下载失败，请重试。";
        } finally {
            // Set to false if closing a stream throws, and then no failure state is reported at
            // all.
            boolean closed = true;
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
                FileOutputStream fios = null;
                if (fios != null) {
                    fios.close();
                }
                DataOutputStream dos = null;
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
                LogUtil.e(e);
                closed = false;
            }
            // A failure is reported only for a run that did not finish and was not cancelled, with
            // the message set by whichever branch or catch ran last.
            if (closed && isError) {
                if (!cancelled) {
                    mAppSkinDownloadBean.setDownLoadState(3, errorMsg);
                    mAppSkinDownloadBean.setDownProgress(0);
                }
            }
        }
    }

    /**
     * Builds an HTTP 1.1 client for plain http on port 80 with 10-second connect and read
     * timeouts; any exception along the way gives a default client instead.
     */
    public static HttpClient createHttpClient(Context mContext) {
        HttpClient httpClient = null;
        try {
            HttpParams params = new BasicHttpParams();
            // HttpProtocolParams 这里有一些Http参数，
            // 比如HTTP版本号 & keepAlive属性等。下面设置了HTTP版本，设置为 1.1
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            // set the timeout in milliseconds until a connection is established
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            // set the default socket timeout (SO_TIMEOUT) in milliseconds
            // which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);
            httpClient = new DefaultHttpClient(conMgr, params);
            // 使用cmwap接入点请求数据并且端口是 80时需要额外的设置
            if (!((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {

                final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
                Cursor cr = mContext.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
                if (cr != null) {
                    try {
                        if (cr.moveToFirst()) {
                            String proxyStr = cr.getString(cr.getColumnIndex("proxy"));
                            if (proxyStr != null && proxyStr.trim().length() > 0) {
                                HttpHost proxy = new HttpHost(proxyStr, 80);
                                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                            }
                        }
                    } finally {
                        // The cursor is closed even when reading the proxy column throws.
                        cr.close();
                    }
                }
            }

        } catch (Exception e) {
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }


}
