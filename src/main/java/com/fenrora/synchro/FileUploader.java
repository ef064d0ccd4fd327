/*
 * Uploads local files to the current user's remote file area over HTTP and records each outcome as
 * a TaskResult in the inherited pendingItems list. run, on the worker thread that start creates,
 * loads the session and passes each file to handleFile. handleFile checks the file's size, asks
 * the server whether its MD5 is already stored, tries an MD5-only upload that carries the name,
 * and falls back to a hand-built multipart POST, zipping .txt files first. Progress reaches the
 * SyncProgressDialog through runOnUiThread, and after the loop the results are shown and cleared
 * on the UI thread. cancel sets a volatile flag that is polled between files and between chunks.
 */
package com.fenrora.synchro;

import android.app.Activity;
import android.text.TextUtils;

import com.fenrora.R;
import com.fenrora.core.util.Md5Util;
import com.fenrora.core.SyncProgressDialog;
import com.fenrora.util.FileUtils;
import com.fenrora.util.ZipUtils;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Uploads one or more files to the current user's file area, each on its own worker thread started
 * by start. Every file gets one TaskResult in pendingItems. When the dialog is set, those results
 * are shown on the UI thread after the last file.
 */
public final class FileUploader extends SynchroApi implements Runnable {
	/**
	 * Log tag passed to every AppLog call in this class.
	 */
	static final String TAG = "Uploader";
	private Activity activity;
	public interface UploadListener {
		public void onProgress(double progress);
		public void onFileStart(int count, String fileName);
		public void onFinish(boolean success, String msg);
	}
	
	/**
	 * Written by cancel on the caller's thread and read on the worker thread; volatile makes the
	 * write visible there without locking.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Never null or empty after construction; the single-path constructors wrap their path in a
	 * one-element array.
	 */
	private File files[];
	/**
	 * When non-empty, every file in files is uploaded under this name instead of its own.
	 */
	private String fileName;
	/**
	 * Set only by start; each progress update checks it for null first.
	 */
	private SyncProgressDialog dialog;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes; a file of exactly that size passes handleFile's check,
	 * and one byte more is rejected.
	 */
	public static final long MAX_UPLOAD_SIZE = 10 * 1024 * 1024; // 10MB
	/**
	 * Only the path string is validated here; whether the file exists is checked later in
	 * handleFile.
	 */
	public FileUploader(Activity activity, String filePath) {
		super(activity);
		if (TextUtils.isEmpty(filePath))
			throw new IllegalArgumentException("The path must be non-null");
		this.activity = activity;
		files = new File[1];
		files[0] = new File(filePath);
	}
	
	public FileUploader(Activity activity, String filePath, String fileName) {
		super(activity);
		if (TextUtils.isEmpty(filePath))
			throw new IllegalArgumentException("The path must be non-null");
		this.activity = activity;
		files = new File[1];
		files[0] = new File(filePath);
		this.fileName = fileName;
	}
	
	/**
	 * The caller's array is stored as given, and cancel also uses it as its lock object.
	 */
	public FileUploader(Activity activity, File files[]) {
		super(activity);
		if (files == null || files.length == 0)
			throw new IllegalArgumentException("The list of upload files must be non-null");
		this.files = files;
		this.activity = activity;
	}
	/**
	 * The checks run in a fixed order: existence, size, remote MD5 search, MD5 upload with name,
	 * and only then the full multipart upload, so content the server already holds is not sent
	 * again.
	 */
	private void handleFile(File file, String name) {
		if (file.exists()) {
			if (file.length() > MAX_UPLOAD_SIZE) {
				pendingItems.add(new TaskResult(name, "文件大于10M"));
				return;
			}
			if (isUploaded(file)) {
				if (null != dialog) {
					dialog.setProgressPercent(1);
					activity.runOnUiThread(dialog);
					pendingItems.add(new TaskResult(name, "上传成功"));
				}
				return;
			}
			if (uploadByMd5WithName(file, name)) {
				if (null != dialog) {
					dialog.setProgressPercent(1);
					activity.runOnUiThread(dialog);
					pendingItems.add(new TaskResult(name, "上传成功"));
				}
			} else {
				// The suffix test is case-sensitive, so "a.TXT" is sent unzipped; the zipped copy
				// is deleted in uploadMultipart's finally block.
				if (name.endsWith(".txt")) {
					File zipFile = compressFile(file, name);
					if (null != zipFile)
						uploadMultipart(zipFile, name, true);
					else
						pendingItems.add(new TaskResult(name, "压缩文件失败"));
				} else
					uploadMultipart(file, name, false);
			}
		} else
			pendingItems.add(new TaskResult(name, "文件不存在"));
	}

	/**
	 * Sends the whole body in one POST: a text prefix, the file in 4096-byte chunks, then a
	 * closing boundary line. The finally block records one TaskResult with msg, which is empty
	 * when the server reports failure without a message.
	 */
	private void uploadMultipart(File file, String fileName, boolean isZip) {
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;

		String msg = "";
		int progress = 0;

		String boundary = "------anyviewforandroidfileupload";
		int bufferSize = 4096;

		try {
			StringBuilder postDataBuilder = new StringBuilder();
			postDataBuilder.append(boundary + "\r\n");
			// A zipped upload carries an extra "compressed" field set to true before the file
			// part.
			if (isZip) {
				postDataBuilder.append("Content-Disposition: form-data; name=\"compressed\"\r\n\r\n");
				postDataBuilder.append("true\r\n");
				postDataBuilder.append(boundary + "\r\n");				
			}
			postDataBuilder.append("Content-Disposition: form-data; name=\"file_to_upload\"; filename=\"");
			AppLog.logVerbose(TAG, "file_to_upload:" + file.getName());
			postDataBuilder.append(file.getName()+"\"\r\n");
			postDataBuilder.append("Content-Type: "+mimeType(file.getAbsolutePath()) + "\r\n\r\n");
			AppLog.logWarn(TAG, "post data struct:\r\n" + postDataBuilder.toString());
			// The byte length is taken after UTF-8 encoding because non-ASCII file names take more
			// bytes than characters, and Content-Length counts bytes.
			byte[] postDataBytes = postDataBuilder.toString().getBytes("UTF-8");
			byte [] endBytes = ("\r\n"+boundary+"--\r\n").getBytes("UTF-8");
			URL url = new URL(apanUserUrl + currentUserId+"/files/upload");
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", "token " + SynchroApi.getAccessToken());
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----anyviewforandroidfileupload");
			// The boundary string is 33 characters, so the trailer is 2 + 33 + 4 = 39 bytes; a
			// 200-byte prefix and a 1000-byte file give a Content-Length of 1239.
			connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length+file.length()+endBytes.length));
			connection.setDoOutput(true);
			outputStream = connection.getOutputStream();
			inputStream = new FileInputStream(file);

			int bytesRead;
			byte [] buffer = new byte[bufferSize];

			outputStream.write(postDataBytes);
			// A double, so current / total gives a fraction; for an empty file the loop body never
			// runs and no division happens.
			double total = file.length();
			double current = 0;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				current += bytesRead;
				if (null != dialog) {
					double percent = current / total;
					// The window starts at 0.2, the value uploadByMd5WithName already shows, and
					// stops below 1, which is set only after the server confirms success; 2048 of
					// 8192 bytes shows 0.25.
					if (percent > 0.2 && percent <= 0.98) {
						dialog.setProgressPercent(percent);
						activity.runOnUiThread(dialog);
					}
				}
				// Checked after each chunk; on break the trailer is still written and the streams
				// closed, but the response is skipped below.
				if (cancelled) {
					msg = "用户中断上传";
					break;
				}
			}
			outputStream.write(endBytes);
			inputStream.close();
			outputStream.flush();
			outputStream.close();
			if (!cancelled) {
				inputStream = connection.getInputStream();
				// read the whole response, available() may report only part of it
				ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					resultStream.write(buffer, 0, bytesRead);
				}
				inputStream.close();
				String result = new String(resultStream.toByteArray());
				AppLog.logWarn(TAG, "upload result: " + result);

				JSONTokener parser = new JSONTokener(result);
				JSONObject object = new JSONObject(parser);
				// A missing "success" key counts as false, and msg falls back to the server's
				// message or an empty string.
				if (object.optBoolean("success", false)) {
					msg = activity.getString(R.string.sync_upload_success);
					progress = 1;
					if (null != dialog) {
						dialog.setProgressPercent(progress);
						activity.runOnUiThread(dialog);
					}
				} else {
					msg = object.optString("message", "");
				}
			}
			connection.disconnect();   
		} catch (MalformedURLException e) {
			e.printStackTrace();
			msg = "未连接网络";
		}
		catch (IOException e) {
			msg = "文件读写异常";
			e.printStackTrace();
		}
		catch (JSONException e) {
			msg = "结果解析异常";
			e.printStackTrace();
		} finally {
			// Runs on every path, so even an exception yields a result; the streams are closed
			// again here in case an exception skipped the earlier closes.
			pendingItems.add(new TaskResult(fileName, msg));
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != outputStream) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != connection) {
				connection.disconnect();
			}
			// The temporary zip is removed whatever the outcome; an original, unzipped file is
			// never deleted.
			if (isZip) {
				file.delete();
			}
		}
	}

	/**
	 * Hashes the whole file before any network call, so large files cost local reading time first.
	 */
	public static boolean isUploaded(File file) { 
		return searchMd5(Md5Util.md5OfFile(file));
	}

	public static boolean isUploadedByMd5(String md5) {
		return searchMd5(md5);
	}

	/* 
	 * If file name end with .txt format, that will compression by zip.
	 */
	private File compressFile(File file, String fileName) {
		// The zip name is fileName up to its last dot, placed beside the source: "notes.txt"
		// becomes "notes.zip", or "temp_notes.zip" if that exists. Because pos must be above 0,
		// ".txt" keeps its full name and becomes ".txt.zip". Any exception returns null, which
		// handleFile reports as a compression failure.
		File destZipFile = null;
		AppLog.logWarn(TAG, "start compress file: " + file.getAbsolutePath());
		try {
			int pos = fileName.lastIndexOf(".");
			String pureFileName;
			if (pos > 0)
				pureFileName = fileName.substring(0, pos);
			else // without suffix
				pureFileName = fileName;
			String zipFileName = pureFileName + ".zip";
			destZipFile = new File(file.getParentFile(), zipFileName);
			if (destZipFile.exists())
				destZipFile = new File(file.getParentFile(), "temp_" + zipFileName);
			ZipUtils.zipFile(file.getAbsolutePath(), destZipFile.getAbsolutePath());
			AppLog.logWarn(TAG, "file compressed");
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logWarn(TAG, "file compress fail");
			destZipFile = null;
		}
		return destZipFile;
	}
	/*
	 * Quick upload way: the server have the file that contain the Md5,
	 * then user will save time by ignore upload file content.
	 */
	public static boolean uploadByMd5(File file) {
		// Unlike uploadByMd5WithName, this sends only the md5 field and updates no dialog; an
		// empty hash, an encoding error or a reply without "success": true gives false.
		boolean isSuccess = false;

		String md5 = Md5Util.md5OfFile(file);
		if (!TextUtils.isEmpty(md5)) {
			AppLog.logWarn(TAG, "md5: " + md5);
			StringBuilder builder = new StringBuilder();
			builder.append(apanUserUrl);
			builder.append(currentUserId);
			builder.append("/files/upload-with-md5");
			HttpPost postRequest = new HttpPost(builder.toString());
			AppLog.logWarn(TAG, "post by md5 uri: " + builder.toString());
			builder.delete(0, builder.length());
			postRequest.setHeader("Authorization", "token " + getAccessToken());
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("md5", md5));

			try {
				postRequest.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				String result = SynchroApi.fetchResponseBody(postRequest);
				AppLog.logInfo("验证md5返回的数据是：" + result);
				isSuccess = isSuccessResponse(result);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * Only a 200 reply whose body is not exactly "[]" returns true. Any other status, and any
	 * exception, returns false.
	 */
	private static boolean searchMd5(String md5) {
		// The hash travels in the URL path.
		String url = apanUserUrl + currentUserId+"/files/search/md5/"+md5;
		HttpClient client = new DefaultHttpClient();
		try{
			HttpGet request = new HttpGet(url);
			request.setHeader("Authorization", "token " + getAccessToken());
			HttpParams params = new BasicHttpParams();
			params.setParameter("md5", md5);
			params.setParameter("user_id", currentUserId);
			request.setParams(params);  
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				AppLog.logVerbose(TAG, "result:" + result);
				return !"[]".equals(result);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call builds its own client and shuts it down here on every path, including the
			// early return on status 200.
			client.getConnectionManager().shutdown();
		}
		return false;
	}

	/**
	 * Sets the dialog to 0.2 before hashing, then sends md5 together with file_name so the server
	 * can store known content under this name; false makes handleFile fall back to a full upload.
	 */
	private boolean uploadByMd5WithName(File file, String fileName) {
		boolean isSuccess = false;
		if (null != dialog) {
			dialog.setProgressPercent(0.2);
			activity.runOnUiThread(dialog);
		}
		String md5 = Md5Util.md5OfFile(file);
		if (!TextUtils.isEmpty(md5)) {
			AppLog.logWarn(TAG, "md5: " + md5);
			StringBuilder builder = new StringBuilder();
			builder.append(apanUserUrl);
			builder.append(currentUserId);
			builder.append("/files/upload-with-md5");
			HttpPost postRequest = new HttpPost(builder.toString());
			AppLog.logWarn(TAG, "post by md5 uri: " + builder.toString());
			builder.delete(0, builder.length());
			postRequest.setHeader("Authorization", "token " + getAccessToken());
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("md5", md5));
			postParams.add(new BasicNameValuePair("file_name", fileName));

			try {
				postRequest.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				String result = SynchroApi.fetchResponseBody(postRequest);
				AppLog.logInfo("验证md5返回的数据是：" + result);
				isSuccess = isSuccessResponse(result);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
		}  
		return isSuccess;
	}

	/**
	 * A null or empty body, invalid JSON or a missing "success" key all give false.
	 */
	private static boolean isSuccessResponse(String result) {
		boolean isSuccess = false;
		if (!TextUtils.isEmpty(result)) {

			JSONTokener parser = new JSONTokener(result);
			try {
				JSONObject object = new JSONObject(parser);
				isSuccess = object.optBoolean("success", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	/**
	 * The extension runs from the last dot in the whole path, dot included, and matching is
	 * case-sensitive: "/a.b/file" yields ".b/file" and "x.JPG" yields ".JPG", and both get
	 * application/octet-stream.
	 */
	private String mimeType(String filePath) {
		String mimeType = "";
		int pos = filePath.lastIndexOf (".");
		String ext = "";
		if (pos > 0)
			ext = filePath.substring (pos);
		if (".txt".equals(ext)) {
			mimeType = "text/plain";
		} else if (".zip".equals(ext)) {
			mimeType = "application/x-zip-compressed";
		} else if (".rar".equals(ext)) {
			mimeType = "application/x-rar-compressed";
		} else if (".epub".equals(ext)) {
			mimeType = "application/epub+zip";
		} else if (".umd".equals(ext)) {
			mimeType = "application/x-umd";
		} else if (".jpg".equals(ext)) {
			mimeType = "image/jpeg";
		} else if (".jpeg".equals(ext)) {
			mimeType = "image/jpeg";
		} else 
			mimeType = "application/octet-stream";
		return mimeType;
	}

	/**
	 * The upload runs on a new plain thread, so the dialog must take its updates through
	 * runOnUiThread, as every update here does.
	 */
	public void start(SyncProgressDialog dialog) {
		if (null == dialog)
			throw new IllegalArgumentException("dialog must be non-null");
		this.dialog = dialog;
		new Thread(this).start();
	}
	
	/**
	 * Takes effect at the next check: before the next file in run, or after the current chunk in
	 * uploadMultipart; an MD5 request already under way is not interrupted.
	 */
	public void cancel() {
    	synchronized (this.files) {
			cancelled = true;
		}
    }

	@Override
	public void run() {
		// When tryLoadSession reports true, loadSession runs once before any file is handled.
		if (tryLoadSession()) {
			loadSession();
		}
		// If tryLoadSession still returns true after loadSession, there is no account: no file is
		// handled and the dialog gets its (empty) results.
		int count = tryLoadSession() ? 0 : files.length;
		if (null != dialog) {
			dialog.setTotalAndFileName(count, "");
		}
		// Once cancelled, the remaining files get no TaskResult; only files already handled appear
		// in the results.
		for (int i = 0; i < count && !cancelled; i++) {
			String targetFileName;
			// Without an override, each file's name comes from its own path; with one, every file
			// in files is uploaded under that same name.
			if (TextUtils.isEmpty(fileName))
				targetFileName = FileUtils.getFileName(files[i].getAbsolutePath(), true);
			else
				targetFileName = fileName;
			if (null != dialog) {
				dialog.setCurrentFile(i + 1, targetFileName);
				activity.runOnUiThread(dialog);
			}
			handleFile(files[i], targetFileName);
		}
		if (null != dialog) {
			// Showing and clearing happen in one UI-thread task, so clearing never runs before
			// showResults has been handed the list.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dialog.showResults(pendingItems);
					pendingItems.clear();
				}
			});	
			
		}
	}
}
