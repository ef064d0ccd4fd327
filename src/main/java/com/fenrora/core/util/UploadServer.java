/*
 * An HttpServer that catches multipart POST uploads. It copies the uploaded temporary file named
 * by the "Filedata" property into HttpServerActivity.TEMP_BOOK_DIR under the client's "Filename",
 * and then passes every request to the base serve. Results appear in the activity and layout given
 * to bind. bind must therefore be called before any upload, because copyFile posts to that
 * activity.
 */
package com.fenrora.core.util;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.core.HttpServerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UploadServer extends HttpServer {

	Activity activity;
	LinearLayout ll;

	public UploadServer(int port, File wwwroot) throws IOException {
		super(port, wwwroot);

	}



	@Override
	public Response serve(String uri, String method, Properties header,
			Properties parms, Properties files) {
		Log.i("", method + "/n");

		if (method == null) {
			Log.i("debug", "null");
		}

		// The header is read under the lowercase key "content-type" and must contain
		// "multipart/form-data;" including the semicolon. The "" default prevents a null result.
		if (method != null && method.equalsIgnoreCase("post")
				&& header.getProperty("content-type", "").contains("multipart/form-data;")) {

			String tempName = HttpServerActivity.TEMP_BOOK_DIR + parms.getProperty("Filename");
			// A Filename such as "../x" that resolves outside the directory is skipped without a
			// copy.
			if (isInside(HttpServerActivity.TEMP_BOOK_DIR, tempName)) {
				copyFile(files.getProperty("Filedata"), tempName);
			}
		}

		// Runs for every request, whether or not a file was copied.
		return super.serve(uri, method, header, parms, files);

	}
	private static boolean isInside(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as /books2 from matching the base
			// /books.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public void bind(Activity activity,LinearLayout ll) {
		this.ll = ll;
		this.activity = activity;
	}

	/**
	 * Copies only when the source exists and the target does not. The else branch runs both when
	 * the target exists and when the source is missing, and shows the same toast. If an
	 * IOException happens during the copy, the partial target is deleted and the exception is
	 * rethrown to the outer catch, which shows a failure toast. Views are touched through
	 * runOnUiThread, so the UI changes run on the main thread.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			final File oldfile = new File(oldPath);
			final File newfile = new File(newPath);
			if (oldfile.exists() && (!newfile.exists())) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = null;
				try {
					fs = new FileOutputStream(newPath);
					byte[] buffer = new byte[1444];
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; // 字节数 文件大小
						System.out.println(bytesum);
						fs.write(buffer, 0, byteread);
					}
				} catch (IOException e) {
					newfile.delete();
					throw e;
				} finally {
					try {
						inStream.close();
					} finally {
						if (fs != null) {
							fs.close();
						}
					}
				}
				activity.runOnUiThread(new Runnable(){  
				    @Override  
				    public void run() {
				    	// On success, a TextView with the file name is added to the bound layout
				    	// with a 10-pixel left margin.
				    	final TextView textView = new TextView(activity);
						LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layout.setMargins(10, 0, 0, 0);
						final String filename = newfile.getName();
				        textView.setText(filename + "     已传输");
				        Log.i("", filename + "ui狗");
				        ll.addView(textView, layout);
				    }
				});

			}else{
				activity.runOnUiThread(new Runnable(){  
				    @Override  
				    public void run() {
				    	Toast.makeText(activity, newfile.getName() + "已存在", Toast.LENGTH_SHORT).show();
				    }
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("", "崩溃了ui狗");
			activity.runOnUiThread(new Runnable(){
			    @Override
			    public void run() {
			    	Toast.makeText(activity, "传输失败", Toast.LENGTH_SHORT).show();
			    }
			});

		}

	}

}
