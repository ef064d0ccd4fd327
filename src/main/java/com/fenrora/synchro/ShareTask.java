/*
 * Produces a share link for a local file on the remote disk service, uploading the file first when
 * the server does not already hold it. doInBackground hashes the file with MD5 and searches the
 * server for that hash. A hit goes straight to createLink. Otherwise the file is uploaded as
 * multipart form data, zipped first for .txt files, and the search is repeated. Results go to the
 * callback's endTask: name, link and validity time on success, or an empty name, null link and 0
 * on failure.
 */
package com.fenrora.synchro;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenrora.core.util.Md5Util;
import com.fenrora.util.Utility;
import com.fenrora.util.XZip;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShareTask extends AsyncTask<ShareTask.TaskCallback, Integer, String> {
	/**
	 * Supplies the context and file path and receives the result; endTask is called from
	 * doInBackground, so it runs on the AsyncTask worker thread, not the UI thread.
	 */
	public interface TaskCallback {
		public Context getContext();

		public String getFilepath();

		public void endTask(String file_name, String link, long valid_time);
	}

	@Override
	protected String doInBackground(TaskCallback... params) {
		TaskCallback taskCallback = params[0];

		File f = new File(taskCallback.getFilepath());
			String md5 = Md5Util.getMD5(f);
			String filename = Utility.getFileName(taskCallback.getFilepath(), true);
			if (!inquiry(taskCallback, md5, filename)) {
				boolean ok = false;
				if (filename.endsWith(".txt")) {
					File zf = compress(f, filename);
					ok = zf != null && uploadFile(zf, filename, true);
				} else {
					ok = uploadFile(f, filename, false);
				}
				// The second search uses the original file's MD5. When it matches, createLink
				// reports through endTask itself; otherwise failure is reported here, as it is
				// when the upload failed.
				if (!ok || !inquiry(taskCallback, md5, filename)) {
					taskCallback.endTask("", null, 0L);
				}
			}
			return null;
	}

	/**
	 * Returns true only when the search yields a non-empty JSON array, sharing just the first
	 * match's id; a null or empty response, an empty array or unparsable JSON all give false.
	 */
	private boolean inquiry(TaskCallback taskCallback, String md5, String filename) {

		boolean ok = false;
		do {
			String inquiry_url = ADiskPort.A_DISK_PORT + ADiskPort.getUserId() + "/files/search/md5/" + md5;
			HttpGet httpGet = new HttpGet(inquiry_url);
			httpGet.setHeader("Authorization", "token " + ADiskPort.getToken());

			String out;
			if (null == (out = ADiskPort.getResultBy(httpGet))) {
				return false;
			}

			if (null == out || "".equals(out)) {
				return false;
			}
			JSONArray jsa;
			try {
				jsa = new JSONArray(out);
				if (jsa.length() > 0) {
					int id = jsa.getJSONObject(0).optInt("id", 0);
					createLink(id, taskCallback, filename);
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} while (false);

		return ok;
	}

	private void createLink(int id, TaskCallback taskCallback, String filename) {

		// Posts the file id as a UTF-8 form field and reads a non-empty reply as a JSON object
		// with link and valid_time, defaulting to an empty link and 0; an empty reply or any
		// exception reports an empty name and null link.
		String share_url = ADiskPort.A_DISK_PORT + ADiskPort.getUserId() + "/files/share";
		HttpPost httpPost = new HttpPost(share_url);
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("file_id", String.valueOf(id)));
		try {
			UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(list, "UTF-8");
			httpPost.setEntity(uefe);
			httpPost.setHeader("Authorization", "token " + ADiskPort.getToken());
			String out = ADiskPort.getResultBy(httpPost);
			if (TextUtils.isEmpty(out)) {
				taskCallback.endTask("", null, 0L);
			} else {
				JSONObject jso = new JSONObject(out);
				String link = jso.optString("link", "");
				long vt = jso.optLong("valid_time", 0l);
				taskCallback.endTask(filename, link, vt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			taskCallback.endTask("", null, 0L);
		}

	}

	private boolean uploadFile(File file, String filename, boolean zipped) {
		byte[] data;
		byte[] tail;
		HttpURLConnection httpURLConnection = null;
		InputStream is = null;
		try {
			try {
				// Each part starts with "--" plus the boundary declared in the Content-Type
				// header below. Boundary "----anyviewforandroidfileupload" gives delimiter
				// "------anyviewforandroidfileupload". Both strings must change together.
				String boundary = "------anyviewforandroidfileupload";
				String end = "\r\n";
				StringBuilder sbhead = new StringBuilder();
				// The head holds an optional compressed=true field, then the part header for
				// file_to_upload with its MIME type, ending in a blank line after which the raw
				// file bytes follow.
				sbhead.append(boundary);
				sbhead.append(end);

				if (zipped) {
					sbhead.append("Content-Disposition: form-data; name=\"compressed\"");
					sbhead.append(end);
					sbhead.append(end);
					sbhead.append("true");
					sbhead.append(end);

					sbhead.append(boundary);
					sbhead.append(end);

				}
				
				sbhead.append("Content-Disposition: form-data; name=\"file_to_upload\"; filename=\"");
				sbhead.append(file.getName() + '\"');
				sbhead.append(end);

				sbhead.append("Content-Type: " + getMimeType(file.getAbsolutePath()));
				sbhead.append(end);
				sbhead.append(end);
				data = sbhead.toString().getBytes("UTF-8");

				// The tail closes the body: CRLF after the file bytes, then the delimiter followed
				// by -- to mark the final boundary.
				StringBuilder sbtail = new StringBuilder();
				sbtail.append(end);
				sbtail.append(boundary);
				sbtail.append("--");
				sbtail.append(end);
				tail = sbtail.toString().getBytes("UTF-8");
				URL url = new URL(ADiskPort.A_DISK_PORT+ADiskPort.getUserId()+"/files/upload");
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setRequestProperty("Authorization", "token " + ADiskPort.getToken());
				httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----anyviewforandroidfileupload");
				// Must equal exactly the bytes written, which are head, file and tail: a 1000-byte
				// file with a 200-byte head and the 39-byte tail gives 1239.
				httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length + file.length() + tail.length));
				httpURLConnection.setDoOutput(true);
	
				OutputStream out = httpURLConnection.getOutputStream();
	
				is = new FileInputStream(file);
	
				out.write(data);
	
				byte[] buf = new byte[1024 * 4];
				int count = 0;
				while ((count = is.read(buf)) != -1) {
					out.write(buf, 0, count);
				}
				out.write(tail);
	
				is.close();
	
				out.flush();
				out.close();
	
				InputStream hin = httpURLConnection.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((count = hin.read(buf)) != -1) {
					bos.write(buf, 0, count);
				}
				hin.close();
				byte[] buffer = bos.toByteArray();
	
				String res = new String(buffer, "utf-8");
	
				JSONTokener jsonTokener = new JSONTokener(res);
				JSONObject jsb = new JSONObject(jsonTokener);
				httpURLConnection.disconnect();
				// The result is the server's JSON success flag, false when absent; any exception,
				// including a non-JSON reply or an error status raised by getInputStream, returns
				// false instead.
				return jsb.optBoolean("success", false);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
			// the zip is a temporary copy
			if (zipped)
				file.delete();
		}
	}

	/**
	 * Zips srcfile next to itself, replacing newName's last extension: notes.txt becomes
	 * notes.zip, or temp_notes.zip when notes.zip already exists. A name whose only dot is at
	 * index 0 keeps it, so .txt gives .txt.zip. Returns null if zipping throws.
	 */
	public static final File compress(File srcfile, String newName) {
		File f = null;
		try {
			int e = newName.lastIndexOf(".");
			if (e > 0) {
				newName = newName.substring(0, e);
			}
			newName = newName + ".zip";

			f = new File(srcfile.getParentFile(), newName);
			if (f.exists()) {
				f = new File(srcfile.getParentFile(), "temp_" + newName);
			}
			XZip.ZipFolder(srcfile.getAbsolutePath(), f.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			f = null;
		}
		return f;
	}

	private String getMimeType(String path) {
		String suffix = "";
		// The suffix includes the dot and is matched case-sensitively, so photo.JPG, or a path
		// without a dot, falls through to application/octet-stream.
		int di = path.lastIndexOf(".");
		if (di > 0) {
			suffix = path.substring(di);
		}
		String mimeType = "";
		if (".txt".equals(suffix)) {
			mimeType = "text/plain";
		} else if (".zip".equals(suffix)) {
			mimeType = "application/x-zip-compressed";
		} else if (".rar".equals(suffix)) {
			mimeType = "application/x-rar-compressed";
		} else if (".epub".equals(suffix)) {
			mimeType = "application/epub+zip";
		} else if (".umd".equals(suffix)) {
			mimeType = "application/x-umd";
		} else if (".jpeg".equals(suffix)) {
			mimeType = "image/jpeg";
		} else if (".jpg".equals(suffix)) {
			mimeType = "image/jpeg";
		} else {
			mimeType = "application/octet-stream";
		}
		return mimeType;
	}
}
