/*
 * Extends NanoHTTPD so that a multipart POST upload is copied from the temporary file the base
 * server stored into HttpServerActivity.saveLocation. The request is then handled normally by
 * super.serve. SetActivity must be called before any upload arrives, because copyFile reports its
 * result on the UI thread through that activity. On success it adds a line to the given layout;
 * when the target already exists it shows a toast.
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

public class HttpsServer extends NanoHTTPD
{
	Activity activity;
	LinearLayout linearLayout;
	public HttpsServer(int port, File wwwroot)
			throws IOException
	{
		super(port, wwwroot);
	}
	
	public void SetActivity(Activity _activity,LinearLayout _linearLayout){
		linearLayout = _linearLayout;
		activity = _activity;
	}
	
	@Override
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		Log.i("", method+"/n");
		if(method == null){
			Log.i("debug", "null");
		}
		// Only POST requests with a multipart/form-data content type trigger the copy. The
		// upload's name comes from the Filename parameter and its temporary path from the Filedata
		// entry of files.
		if(method != null && method.equalsIgnoreCase("post")){
			if(header.getProperty("content-type") != null && header.getProperty("content-type").contains("multipart/form-data;"))
			{
				String uploadName = parms.getProperty("Filename");
				if(uploadName != null){
					// keep only the last path segment so uploads stay inside the save folder
					uploadName = new File(uploadName).getName();
				}
				String newPathString = HttpServerActivity.saveLocation + uploadName;
				String oldPathString = files.getProperty("Filedata");
				copyFile(oldPathString, newPathString);
			}
		}

        // Every request, uploads included, is still answered by the base NanoHTTPD handler.
        return super.serve(uri, method, header, parms, files);
    }

	/**
	 * Copies in 1444-byte chunks and never overwrites: the copy runs only when the source exists
	 * and the destination does not. Any exception is caught at the end and only logged, so the
	 * caller gets no failure signal.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			final File newFile = new File(newPath);
			if (oldfile.exists() && !newFile.exists()) { //源文件存在且目标文件不存在时
				InputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream fs = null;
				try {
				fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ( (byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; //字节数 文件大小
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				// The TextView is created and added inside runOnUiThread because Android views may
				// only be modified on the UI thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						TextView textView = new TextView(activity);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);//layoutParams:线性布局参数类。
						layoutParams.setMargins(10, 0, 0, 0);
						String fileName = newFile.getName();
						textView.setText(fileName+"     已传输");
						Log.i("",fileName+"ui狗");
						linearLayout.addView(textView,layoutParams);
					}
				});
				} finally {
					// The nested finally closes the output stream even if closing the input stream
					// throws.
					try {
						inStream.close();
					} finally {
						if (fs != null) fs.close();
					}
				}
        }
			else{
				// Reached when the destination already exists or the source is missing. Both cases
				// show the same toast naming the target file.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(activity, newFile.getName()+"已存在", Toast.LENGTH_SHORT).show();
					}
				});
			}
    }
    catch (Exception e) {
		e.printStackTrace();
		Log.i("","崩溃了ui狗");
	}

}

}
