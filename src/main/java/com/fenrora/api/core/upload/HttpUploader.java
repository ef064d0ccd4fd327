/*
 * Uploads a task's file to the task's URL as a multipart POST through Apache HttpClient and
 * reports the outcome to the owning UploadService. The constructor creates the client and one
 * context that every request reuses. upload wraps the file in a ProgressMultipartEntity whose
 * listener forwards the running byte count to service.reportProgress, then records sizes and reads
 * the response body. Any exception inside upload reaches service.onError as FAILURE. cancel and
 * shutdown are synchronized and release the connection manager.
 */
package com.fenrora.api.core.upload;

import com.fenrora.api.net.TaskStatus;
import com.dravirio.log.AppLog;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 基于Http的上传工具 (使用Apache Client)
 * 
 */
public class HttpUploader implements Uploader {

	public static final String AV_EXTENSION = ".av";

	private UploadService.UploadTask task;
	private UploadService service;
	DefaultHttpClient httpClient;
	private HttpContext httpContext;
	private boolean canceled = false;

	private String result;


	/**
	 * Only the service is checked; a null task throws when upload first calls getHref.
	 */
	public HttpUploader(UploadService dataTransService, UploadService.UploadTask task) {
		if(dataTransService == null){
			throw new IllegalArgumentException("dataTransService参数不能为空");
		}
		this.httpClient = new DefaultHttpClient();
		this.task = task;
		this.service = dataTransService;
		this.httpContext = new BasicHttpContext();
	}


	public synchronized void shutdown() {
		if (httpClient != null) {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The client is nulled even if shutdown throws, so a repeated call does nothing.
				httpClient = null;
			}
		}
	}

	@Override
	public void reportStatus(TaskStatus status) {
		// The given status is passed on, always with the same timeout message.
		service.onError(status, "连接超时");
	}

	@Override
	public void upload(String filePath) {
		HttpPost httpost = new HttpPost(task.getHref());
		try {
			// 文件上传监控进度
			ProgressMultipartEntity reqEntity = new ProgressMultipartEntity( //
					new ProgressMultipartEntity.ProgressListener() {
						@Override
						public void onProgress(long current) {
							service.reportProgress(current);
						}
					});
			// The file comes from the task's own path and is sent as the part named "data".
			reqEntity.addPart("data", new FileBody(new File(task.getFilepath())));

			// Read before sending; this is the length of the whole multipart body, boundaries and
			// part headers included.
			long total = reqEntity.getContentLength();
			
			httpost.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(httpost, httpContext);

			// The task's size is set only on HTTP 200, but the service's size is set for any
			// status that returns.
			if(response.getStatusLine().getStatusCode() == 200){
				task.updateFileSize(total);
			}
			service.updateFileSize(total);
			result = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
			service.onError(TaskStatus.FAILURE, e.getMessage());
		}
	}

	public synchronized void cancel(boolean interupt) {
		AppLog.logWarn("Downloader", "canceled task");
		canceled = true;
		shutdown();
	}
	
}
