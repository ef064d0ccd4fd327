package com.tormedex.download;

import android.os.AsyncTask;

import com.tormedex.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 执行一个下载请求：写入 directory + fileName，按百分比报告进度，完成后开始队列中的下一个
 */
public class DownloadWorker extends AsyncTask<DownloadRequest, Integer, Boolean> {
    private final DownloadQueue queue;
    private final DownloadListener listener;
    private DownloadRequest request;

    public DownloadWorker(DownloadQueue queue, DownloadListener listener) {
        this.queue = queue;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(DownloadRequest... requests) {
        request = requests[0];
        HttpClient client = DownloadQueue.createHttpClient(DownloadQueue.appContext);
        File part = new File(request.directory, request.fileName + ".part");
        try {
            part.getParentFile().mkdirs();
            HttpResponse response = client.execute(new HttpGet(request.url));
            if (response.getStatusLine().getStatusCode() != 200) {
                return false;
            }
            HttpEntity entity = response.getEntity();
            long length = entity.getContentLength();
            long done = 0;
            try (InputStream in = entity.getContent(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (length > 0) {
                        publishProgress((int) (done * 100 / length));
                    }
                }
            }
            return part.renameTo(new File(request.directory, request.fileName));
        } catch (Exception e) {
            LogUtil.logException(e);
            part.delete();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onDownloadProgress(request, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        synchronized (queue) {
            queue.runningCount--;
        }
        if (listener != null) {
            if (ok) {
                listener.onDownloadProgress(request, 100);
                listener.onDownloadComplete(request);
            } else {
                listener.onDownloadMessage("下载失败");
            }
        }
        queue.startNext();
    }
}
