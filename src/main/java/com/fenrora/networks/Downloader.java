/*
 * Receives the HTTP response for one transfer task and writes its body to disk, resuming at the
 * end of an existing partial file unless the server answers 200. It reports progress, completion
 * or failure to DataTransService. onDownloading runs on the download thread, while cancel and
 * pause, called from other threads, set the cancel flag, shut the NetworkTask down and close the
 * shared RandomAccessFile, which stops the read loop. The TaskWrapper carries the file path, sizes
 * and token between calls and is updated as bytes arrive.
 */
package com.fenrora.networks;

import android.text.TextUtils;

import com.fenrora.api.core.DataTransService;
import com.fenrora.api.net.OnDownloadListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.DownloadHelper;
import com.dravirio.util.PLog;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class Downloader implements OnDownloadListener {
	
	public final static String SUFFIX_AV = ".av";

	private final Object monitor = new Object();

	/**
	 * volatile so the read loop sees a flag that cancel or pause set from another thread.
	 */
	private volatile boolean cancel = false; // 是否取消
	private boolean deletefile = false;

	private RandomAccessFile mRandomFile = null;
	private NetworkTask mNetworkTask;
	
	private DataTransService.TaskWrapper mWrapper;
	private DataTransService mService;

	public Downloader(DataTransService service, DataTransService.TaskWrapper wrapper) {
		if (service == null) {
			throw new IllegalArgumentException("dataTransService参数不能为空");
		}
		mWrapper = wrapper;
		mService = service;
	}

	/**
	 * Unlike pause, this also records whether the partial files are removed once the transfer
	 * stops.
	 */
	public void cancel(boolean deletefile) {
		synchronized (monitor) {
			PLog.v("Downloader", "canceled task");
			cancel = true;
			this.deletefile = deletefile;
			if (mNetworkTask != null)
				mNetworkTask.shutdown();
			close(null, mRandomFile);
		}
	}

	public void pause() {// 停止下载
		synchronized (monitor) {
			cancel = true;
			if (mNetworkTask != null)
				mNetworkTask.shutdown();
			close(null, mRandomFile);
		}
	}

	@Override
	public void onDownloading(NetworkTask networkTask, HttpResponse httpResponse, String uri) {
		// Kept so that cancel or pause can shut this task down while bytes are being read.
		this.mNetworkTask = networkTask;
		DataTransService.TaskWrapper wrapper = mWrapper;
		// A task stopped before its response is handled writes nothing. Only a cancel that asked
		// for deletion removes the data and info files.
		if (cancel) {
			if (this.deletefile) {
				String path = wrapper.getFilepath();
				if (!TextUtils.isEmpty(path)) {
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
				}
				path = wrapper.getFileInfoPath();
				if (!TextUtils.isEmpty(path)) {
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
				}
			}
			return;
		}
		wrapper.setRedirectUrl(uri);
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		// For other codes, such as a partial response, the size already stored in the wrapper
		// stays the total.
		long filelen = wrapper.getFileSize();
		if (responseCode == 200) {
			filelen = httpResponse.getEntity().getContentLength();
			wrapper.setFilesize(filelen);
		}
		mService.onTransDataBegin(filelen);

		InputStream inStream = null;
		long hadlen = 0;
		boolean ret = false;// 下载是否成功完成的标志
		int hasRead = 0;
		
		String path = wrapper.getFilepath();
		File saveFile = null;
		if (!TextUtils.isEmpty(path)) {
			saveFile = new File(path);
		}
		// An existing data file means a resume, and its length becomes the offset. Otherwise a
		// name is chosen from the wrapper, the task and the response, saved with .av in the
		// service's directory, and stored back in the wrapper.
		if (saveFile != null && saveFile.exists() &&
				saveFile.isFile()) {

			hadlen = saveFile.length();
			
		} else {
			
			String filename = DownloadHelper.getFilename(
					wrapper.getFilename(), networkTask.toString(), httpResponse);
			File saveDir = new File(mService.getFileSaveDirPath());
			saveFile = new File(saveDir,  filename + SUFFIX_AV);
			wrapper.setFilename(filename);
			wrapper.setFilepath(saveFile.getAbsolutePath());
		}
		wrapper.setToken(networkTask.getToken());
		PLog.v("Downloader", "save path: " + saveFile.getAbsolutePath());
		byte[] buffer = new byte[16 * 1024];
		try {
			// A 200 reply carries the whole body, so any old file is replaced and writing restarts
			// at 0. Example: a 1000-byte partial file with a 206 reply is kept, writes start at
			// offset 1000, and each 16 KB read raises hadsize past 1000.
			if (responseCode == 200) {
				if (saveFile.exists()) {
					saveFile.delete();
				}
				saveFile.createNewFile();
				// 完整响应从头写入新文件
				hadlen = 0;
			} else if (!saveFile.exists()) {
				saveFile.createNewFile();
			}
			mRandomFile = new RandomAccessFile(saveFile, "rw");
			mRandomFile.seek(hadlen);
			inStream = httpResponse.getEntity().getContent();
			// If cancel or pause closes mRandomFile mid-loop, the next write throws IOException,
			// which leaves ret false.
			while (!cancel && (hasRead = inStream.read(buffer)) != -1) {
				// 很多时候java读取的文件数据不足buffer.length，但是length>0，
				// 所以必须要有如下这句代码，才能保证最后生成的文件是完整的。
				mRandomFile.write(buffer, 0, hasRead);
				hadlen += hasRead;
				wrapper.setHadsize(hadlen);
				mService.onDataReceiving(hadlen);
			}
			// Success needs the stream to end on its own and no cancel to have been requested.
			ret = (hasRead == -1 || hasRead == 0) && !cancel;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ret) {
				mService.onTransDataCompleted(saveFile);
			} else {
				// A paused or cancelled download keeps its partial file for resuming unless
				// deletion was requested. Any other failure removes both files and reports
				// FAILURE.
				if (cancel) {
					if (this.deletefile) {
						saveFile.delete();
						deleteInfoFile(wrapper);
					}
				} else {
					saveFile.delete();
					deleteInfoFile(wrapper);
					mService.onTransError(TaskStatus.FAILURE, "创建文件失败");
				}
			}
			networkTask.clearHref();
			close(inStream, mRandomFile);
			mNetworkTask = null;
		}
	}

	private void deleteInfoFile(DataTransService.TaskWrapper wrapper) {
		String path = wrapper.getFileInfoPath();
		// Only absolute paths are deleted.
		if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
			File info = new File(path);
			if (info.exists()) {
				info.delete();
			}
		}
	}

	String getProcess() {
		// Keeps the part of Object.toString from the @ on, e.g. Downloader@1a2b gives @1a2b.
		String name = toString();
		int index = name.lastIndexOf("@");
		if (index > 0) {
			name = name.substring(index);
		}
		return name;
	}

	@Override
	public void onConnectTimeOut(TaskStatus status) {
		mService.onTransError(status, "连接超时");
	}

	/**
	 * Each close is tried separately, so a failure on the stream still lets the file close.
	 */
	private void close(InputStream stream, RandomAccessFile raf) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
