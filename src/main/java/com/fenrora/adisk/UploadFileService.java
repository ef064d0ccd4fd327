/*
 * Uploads a queue of books from the static pendingBooks list to a per-user cloud storage endpoint,
 * on the IntentService worker thread. onHandleIntent sets currentIndex and currentBook before each
 * item, reports files over 10 MB or of length 0 as failures, and calls uploadBook for books whose
 * isUpload is 0 or less. uploadBook asks the server whether a file with the same MD5 exists, then
 * tries an MD5-only upload, and only falls back to streaming the bytes through uploadFile. Results
 * go into the static uploadResults list and are announced through UploadActivity.uploadHandler, so
 * notifySuccess and reportFailure both need currentBook set first.
 */
package com.fenrora.adisk;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fenrora.util.FileUtils;
import com.fenrora.core.util.Md5Util;
import com.fenrora.data.HistoryManager;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadFileService extends IntentService implements UploadStatus {
	protected static final String TAG = "UploadFileService";
	/**
	 * 30 minutes × 60 seconds × 1000 ms = 1,800,000.
	 */
	public static final int HALF_HOUR_MS = 1800000;

	public UploadFileService() {
		super("UploadFileService");
	}

	public UploadFileService(String name) {
		super(name);
	}

	/**
	 * Holds the "success" flag from the MD5-only upload response in uploadBook.
	 */
	public boolean success;
	public static int sharedCounter;
    /**
     * 要上传的书籍
     */
    public static ArrayList<ReaderHistoryBean> pendingBooks;
    /**
     * Assigned by onHandleIntent before each upload and read by notifySuccess, reportFailure and
     * the progress loop, so it must be non-null whenever those run.
     */
    public ReaderHistoryBean currentBook;    
    /**
     * Index into pendingBooks that notifySuccess uses to set the item's status to 2.
     */
    public  int currentIndex;

    private Intent currentIntent;
	/**
	 * Set to true in each catch branch of uploadBook and uploadFile.
	 */
	boolean hasError;

	/**
	 * Code and message of the most recently caught exception; its message is what reportFailure
	 * records.
	 */
	UploadError errorInfo;
	/**
	 * True while the onHandleIntent loop is running and false once it ends.
	 */
	public  static  boolean uploading;

	public static final int ERROR_CODE_ONE = 1;
	public static final int ERROR_CONNECTION = 2;
	public static final int ERROR_IO = 3;
	public static final int ERROR_OTHER = 4;
	public static final int ERROR_FILE_NOT_FOUND = 5;


	/**
	 * Message.what codes for UploadActivity.uploadHandler: MSG_UPDATE_PROGRESS is sent once per
	 * chunk written, MSG_BOOK_NAME before each network upload, MSG_FINISH by notifySuccess and
	 * reportFailure, and MSG_DONE after the whole list.
	 */
	public static final int MSG_START = 1;
	public static final int MSG_UPDATE_PROGRESS = 2;
	public static final int MSG_PROGRESS = 3;
	public static final int MSG_BOOK_NAME = 4;
	public static final int MSG_UPDATE_ITEM = 6;


     public static final int  MSG_DONE = 7;//上传完成，提示用户
     public static final int  MSG_FINISH = 8;


	/**
	 * Recreated at the start of each onHandleIntent run; it gets one UploadRecord per reported
	 * book, with state 2 for success and 4 for failure.
	 */
	public static ArrayList<UploadRecord> uploadResults;
	
	
	

    
	/**
	 * Sends the file as a hand-built multipart/form-data POST: a UTF-8 head with the optional
	 * "compressed" part and the file part headers, then the raw file bytes, then a foot that
	 * closes the boundary. Content-Length is computed up front as head + file + foot; for example,
	 * a 180-byte head, a 5,000-byte file and a 40-byte foot give 5,220. The JSON "success" field
	 * of the response decides between notifySuccess and setUploadSuccess(false).
	 */
	private void uploadFile(File fileToUpload, String fileName,
			boolean isCompressed, String urlString, ReaderHistoryBean item) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		// 设置相关参数
		final String boundary = "----anyviewforandroidfileupload";
		String lineSep = "\r\n";
		final String contentType = "multipart/form-data; boundary="
				+ boundary;
		final String compressedParam = "compressed";
		final String fileParam = "file_to_upload";
		try {

			// 以下是组装POST消息
			StringBuilder sb = new StringBuilder();
			sb.append("--" + boundary);
			sb.append("\r\n");
			// "compressed"是否压缩参数，可以不传
			if (isCompressed) {
				sb.append("Content-Disposition: form-data; name=\"");
				sb.append(compressedParam);
				sb.append("\"");
				sb.append("\r\n\r\n");
				sb.append("true");
				sb.append("\r\n");
				sb.append("--" + boundary);
				sb.append("\r\n");
			}
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append(fileParam);
			sb.append("\"; filename=\"");
			AppLog.logVerbose(TAG, "file_to_upload:" + fileName);

			sb.append(fileName + "\"");
			sb.append("\r\n");
			String fileType = getMimeType(fileToUpload.getAbsolutePath());
			sb.append("Content-Type: ");
			sb.append(fileType);
			sb.append(lineSep);
			sb.append(lineSep);
			AppLog.logWarn(TAG, "post data struct:" + lineSep + sb.toString());
			// The head is encoded before its length is taken, so non-ASCII file names are counted
			// in bytes and not in characters.
			byte[] head = sb.toString().getBytes("UTF-8");
			byte[] foot = (lineSep + "--" + boundary + "--" + lineSep).getBytes("UTF-8");
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Authorization", "token "
					+ SynchroApi.getAccessToken());
			urlConnection.setRequestProperty("Content-Type", contentType);
			// This header must equal exactly the bytes written below: head, then the file's
			// current length, then foot.
			urlConnection.setRequestProperty("Content-Length",
					String.valueOf(head.length + fileToUpload.length()
							+ foot.length));
			urlConnection.setDoOutput(true);
			// 发送POST消息
			OutputStream out = urlConnection.getOutputStream();
			in = new FileInputStream(fileToUpload);
			out.write(head);
			// 读取文件
			byte[] buffer = new byte[1024*8];
			int len;
			int progress = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				progress += len;
				// The running byte count is stored only on currentBook.uploadLen; the message
				// carries just the book id and its total file size.
				currentBook.uploadLen = progress;
				Message msg = new Message();
				UploadProgress uploadProgress= new UploadProgress();
				uploadProgress.bookId = item.getId();
				uploadProgress.fileSize = item.getFilesize();
				msg.obj = uploadProgress;
				msg.what = UploadFileService.MSG_UPDATE_PROGRESS;
				UploadActivity.uploadHandler.sendMessage(msg);
			}
			out.write(foot);
			in.close();
			out.flush();
			out.close();
			// 接收返回消息
			InputStream inputStream = urlConnection.getInputStream();
			ByteArrayOutputStream resultData = new ByteArrayOutputStream();
			while ((len = inputStream.read(buffer)) != -1) {
				resultData.write(buffer, 0, len);
			}
			inputStream.close();
			String result = new String(resultData.toByteArray(), "utf-8");

			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject json = new JSONObject(jsonParser);
			boolean isSuccess = json.optBoolean("success", false);
			if (isSuccess) {
				setUploadSuccess(true);
				notifySuccess();
			} else {
				// On a false result only uploadSuccess is cleared; this branch adds no result
				// record and sends no MSG_FINISH.
				json.optString("message", "");
				setUploadSuccess(false);
			}
		} catch (UnsupportedEncodingException e) {
			AppLog.logVerbose("UploadFileService",
					"UnsupportedEncodingException:" + e.getMessage());
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = 3;
			errorInfo.message = "不支持的编码";

			reportFailure(errorInfo.message);
		} catch (MalformedURLException e) {
			AppLog.logVerbose("UploadFileService", e.getMessage());
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = 6;
			errorInfo.message = "未连接网络";
			reportFailure(errorInfo.message);
		} catch (ProtocolException e) {
			AppLog.logVerbose("UploadFileService", e.getMessage());
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = 2;
			errorInfo.message = "协议异常";
			reportFailure(errorInfo.message);
		} catch (FileNotFoundException e) {
			AppLog.logVerbose("UploadFileService", e.getMessage());
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = ERROR_FILE_NOT_FOUND;
			errorInfo.message = "文件找不到异常";
			reportFailure(errorInfo.message);
		} catch (IOException e) {
			AppLog.logVerbose("UploadFileService", e.getMessage());
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = ERROR_IO;
			errorInfo.message = "文件读取异常";
			reportFailure(errorInfo.message);
		} catch (JSONException e) {
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = ERROR_IO;
			errorInfo.message = "数据解析异常";
			reportFailure(errorInfo.message);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * 通过文件的后缀名获取到文件 mime 的 Content_Type
	 */
	private String getMimeType(String filePath) {
		// Matching is case-sensitive on the last dot in the whole path: "/books/a.epub" gives
		// ".epub" and "application/epub+zip", while ".EPUB", a dot at index 0 or a dot only in a
		// directory name falls through to application/octet-stream.
		String suffix = "";
		int lastDot = filePath.lastIndexOf(".");
		if (lastDot > 0) {
			suffix = filePath.substring(lastDot);
		}
		if (".txt".equals(suffix)) {
			return "text/plain";
		} else if (".zip".equals(suffix)) {
			return "application/x-zip-compressed";
		} else if (".rar".equals(suffix)) {
			return "application/x-rar-compressed";
		} else if (".epub".equals(suffix)) {
			return "application/epub+zip";
		} else if (".umd".equals(suffix)) {
			return "application/x-umd";
		} else if (".jpeg".equals(suffix)) {
			return "image/jpeg";
		}else if (".jpg".equals(suffix)) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}
	/**
	 * Marks the current book as done. It sets status 2 at currentIndex in pendingBooks, adds a
	 * "上传成功" record with state 2, sets upload status 1 in history, then sends MSG_FINISH. It
	 * runs both when the server already holds the file and after a real upload.
	 */
	private void notifySuccess(){
		// Guards only against a null or empty list, so currentIndex must still be a valid index
		// here.
		if(pendingBooks!=null  && pendingBooks.size() >0){   //本次正在上传的书
			pendingBooks.get(currentIndex).status = 2;
		}
		if(uploadResults!=null){
			UploadRecord uploadRecord = new UploadRecord();
			uploadRecord.id = currentBook.getId();
			uploadRecord.message = "上传成功";
			uploadRecord.state = 2;
			uploadResults.add(uploadRecord);
		}
		
		HistoryManager.updateUploadStatusById(getApplicationContext(), currentBook.getId(), 1);
		UploadActivity.uploadHandler.sendEmptyMessage(MSG_FINISH);
	}
	
	/**
	 * Created on the thread that builds the service, so it handles messages on that thread's
	 * looper; on MSG_UPDATE_ITEM it sets upload status 1 for currentBook in history.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == UploadFileService.MSG_UPDATE_ITEM){
				HistoryManager.updateUploadStatusById(getApplicationContext(), currentBook.getId(), 1);
			}
		}
		
	};
	
	public Intent getCurrentIntent(){
		return currentIntent;
	}
    
	/*
	 * 检查上传状态
	 */
	public void uploadBook(ReaderHistoryBean item) {
		// A fresh empty Intent is stored on each call and exposed through getCurrentIntent.
		currentIntent = new Intent();
		String fullpath = item.getFullpath();
		String bookName = item.getBookName();
		String origin = FileUtils.getFileName(fullpath, false);
		// String.replace changes every occurrence, so if the extracted name also appears in a
		// directory of the path, it is replaced there too before the final name is taken.
		String rename = fullpath.replace(origin, bookName);
		String filename = FileUtils.getFileName(rename, true);

		File file = new File(item.getFullpath());
		// The MD5 of the whole file is computed once and used both in the lookup URL and in the
		// MD5-only upload form.
		String md5 = Md5Util.md5OfFile(file);
		String md5UploadUrl = SynchroApi.apanUserUrl
				+ SynchroApi.currentUserId + "/files/upload-with-md5";
		String md5CheckUrl = SynchroApi.apanUserUrl
				+ SynchroApi.currentUserId + "/files/search/md5/" + md5;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet getRequest = new HttpGet(md5CheckUrl);
			getRequest.setHeader("Authorization", "token "
					+ SynchroApi.getAccessToken());
			HttpParams params = new BasicHttpParams();
			params.setParameter("md5", md5);
			params.setParameter("user_id", SynchroApi.currentUserId);
			getRequest.setParams(params);
			HttpResponse getResponse = client.execute(getRequest);
			int resCode = getResponse.getStatusLine().getStatusCode();
			// Only a 200 response goes on. A body of exactly "[]" means no stored file matches, so
			// an MD5-only POST is tried; any other body is taken as already stored and reported as
			// success. If the MD5 POST returns success false, the bytes are sent uncompressed
			// through uploadFile. A non-200 status at either step reports nothing.
			if (resCode == 200) {
				String result = EntityUtils.toString(getResponse.getEntity());
				AppLog.logVerbose(TAG, "result:" + result);
				if ("[]".equals(result)) {
					// 文件不存在
					HttpPost postRequest = new HttpPost(md5UploadUrl);
					postRequest.setHeader("Authorization", "token "
							+ SynchroApi.getAccessToken());
					List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
					postParams.add(new BasicNameValuePair("md5", md5));
					postParams.add(new BasicNameValuePair("file_name", filename));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							postParams, "utf-8");
					postRequest.setEntity(entity);
					HttpResponse postResponse = client.execute(postRequest);
					if (postResponse.getStatusLine().getStatusCode() == 200) {
						String postResult = EntityUtils.toString(postResponse
								.getEntity());
						JSONObject json = new JSONObject(postResult) {
						};
						success = json.getBoolean("success");
						if (success) {
							notifySuccess();
						} else {
							uploadFile(file, filename, false,
									SynchroApi.apanUserUrl
											+ SynchroApi.currentUserId
											+ "/files/upload", item);
						}

					}
				} else {
					notifySuccess();
				}
			}
		} catch (UnsupportedEncodingException e) {
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = 1;// "不支持该编码";
			errorInfo.message = "不支持的编码";
			AppLog.logVerbose(TAG,
					"UnsupportedEncodingException:" + e.getMessage());
			reportFailure(errorInfo.message);
		} catch (ClientProtocolException e) {
			AppLog.logVerbose(TAG,
					"ClientProtocolException:" + e.getMessage());
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = 2;
			errorInfo.message = "协议异常";

			reportFailure(errorInfo.message);
		} catch (IOException e) {
			AppLog.logVerbose(TAG,
					"IOException:" + e.getMessage());
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = ERROR_IO;
			errorInfo.message = "文件读取异常";

			reportFailure(errorInfo.message);
		} catch (JSONException e) {
			AppLog.logVerbose(TAG,
					"JSONException:" + e.getMessage());
			hasError = true;
			errorInfo = new UploadError();
			errorInfo.code = ERROR_IO;
			errorInfo.message = "文件读取异常";

			reportFailure(errorInfo.message);
		} finally {
			// Each call builds its own DefaultHttpClient, so shutting down its connection manager
			// frees that call's connections whatever the outcome.
			client.getConnectionManager().shutdown();
		}
	}
	/**
	 * 上传失败
	 */
	public void reportFailure(String message){
		// A null uploadResults skips the record, but MSG_FINISH is still sent; currentBook must be
		// non-null here.
		if(uploadResults!=null){
			UploadRecord uploadRecord = new UploadRecord();
			uploadRecord.id = currentBook.getId();
			uploadRecord.message = message;
			uploadRecord.state = 4;
			uploadResults.add(uploadRecord);
		}
		UploadActivity.uploadHandler.sendEmptyMessage(MSG_FINISH);
	}

	@SuppressWarnings("unused")
	class UploadError {
		public int code;
		public String message;
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public UploadFileService getService() {
			// Return this instance so clients can call public methods
			return UploadFileService.this;
		}
	}
	/**
	 * Set only from the server reply in uploadFile.
	 */
	private boolean uploadSuccess;
	public void setUploadSuccess(boolean uploadSuccess){
		this.uploadSuccess = uploadSuccess;
	}
	
	public boolean isUploadSuccess(){
		return uploadSuccess;
	}

	/**
	 * Binding hands clients this instance through LocalBinder.getService; the upload loop itself
	 * runs only for intents delivered with startService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Notification notification = new Notification(); 
		// Runs the service in the foreground under notification id 1 with a bare Notification for
		// as long as it exists.
		startForeground(1,notification);  
		
	}
	@Override
	public void onDestroy() {
		// Passing true also removes the notification that onCreate posted.
		stopForeground(true);
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles one intent at a time on its worker thread, so pendingBooks must be
		// filled before the service is started; if it is null, nothing is reported and no MSG_DONE
		// is sent.
		uploadResults = new ArrayList<UploadRecord>();
		if (pendingBooks != null) {
			int size = pendingBooks.size();
			for (int i = 0; i < size; i++) {
			    currentIndex = i;
			    uploading = true;
				currentBook = pendingBooks.get(i);
				File bookFile = new File(currentBook.getFullpath());
				// The limit is 10 × 1024 × 1024 = 10,485,760 bytes, so a file of 10,485,761 bytes
				// is rejected.
				if(bookFile.length() > 10*1024*1024){//文件>10M的时候
					reportFailure("文件大于10M");
				}else{
					// File.length() returns 0 for a file that does not exist, so a missing file is
					// also reported as empty.
					if(bookFile.length()<=0){
                        reportFailure("文件为空");
					}else{
					  if(currentBook.isUpload <= 0){
						Message msg = new Message();
						msg.obj = currentBook.getBookName();
						msg.what = UploadFileService.MSG_BOOK_NAME;
						UploadActivity.uploadHandler.sendMessage(msg);
						uploadBook(currentBook);
					   }else{
						// A book with isUpload above 0 is recorded as a success without any
						// network call and without MSG_FINISH.
						if(uploadResults!=null){
							UploadRecord uploadRecord = new UploadRecord();
							uploadRecord.id = currentBook.getId();
							uploadRecord.message = "上传成功";
							uploadRecord.state = 2;
							uploadResults.add(uploadRecord);
						}
					  }
					}
				}

			}
			uploading = false;
			UploadActivity.uploadHandler.sendEmptyMessage(MSG_DONE);
			// The time is saved only after the loop finishes, and UploadWelcomeActivity later
			// shows it.
			AppPreferences.updateLastUploadRequestTime(getApplicationContext());
		}
	}
	/**
	 * Payload of MSG_UPDATE_PROGRESS; uploadFile fills bookId and fileSize but does not set state.
	 */
	public class UploadProgress{
		public int bookId;
		public long fileSize;
		public int state;
	}
}
