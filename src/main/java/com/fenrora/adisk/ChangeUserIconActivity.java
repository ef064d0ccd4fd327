/*
 * Loads the image whose content URI arrives as the "data" string extra into a clipping view. When
 * the top bar's confirm button is pressed, a background task saves the clipped bitmap as a PNG in
 * app-private storage and returns the generated file name to the caller as the "data" extra with
 * RESULT_OK. A loading dialog is shown while the save runs and is dismissed when it ends or when
 * the activity is destroyed.
 */
package com.fenrora.adisk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.fenrora.R;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.v1.view.ClipImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ChangeUserIconActivity extends AbsActivity {
	private ClipImageView clipView;
	LoadingDialog progressDialog;
	
	@Override
	public void setViewColor() {
	
	}

	@Override
	protected void loadView() {
		setContentView(R.layout.change_user_icon);
		setTitle("裁剪头像");
		clipView=(ClipImageView) findViewById(R.id.src_pic);
		// If the extra is missing or empty, or the bitmap cannot be decoded, the exceptions are
		// only printed and the clip view is left without an image.
		String imageUri = getIntent().getStringExtra("data");
		if (!TextUtils.isEmpty(imageUri)) {
			Bitmap bitmap = null;
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
						Uri.parse(imageUri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				this.clipView.setImageBitmap(bitmap);
			}
		}
		setThreeTopBarTitle("确定");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
		// The dialog is created here, before any top-bar click can start SaveIconTask, because
		// both onPreExecute and finishWithPath use it without a null check.
		progressDialog = new LoadingDialog(this);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismissNow();
		}
		super.onDestroy();
	}

	class SaveIconTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return saveBitmapToFile(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			finishWithPath(result);
		}
		
		/**
		 * Compresses the clipped bitmap completely into memory first and then writes it with one
		 * call, so the file gets the whole PNG or the method fails. The name is a random UUID plus
		 * ".img", relative to the app's private files directory. Returns null on any I/O failure.
		 */
		protected String saveBitmapToFile(Void... params) {
			Bitmap bitmap = clipView.getClipBitmap();
			String fileName = UUID.randomUUID() + ".img";
			FileOutputStream fos = null;
			try {
				fos = openFileOutput(fileName, MODE_PRIVATE);
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
				fos.write(byteStream.toByteArray());
				fos.flush();
				fos.close();
				return fileName;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		protected void finishWithPath(String path) {
			progressDialog.dismiss();
			// On a null or empty path the dialog is closed, no result is set and the activity
			// stays open, so the user can press confirm again.
			if (!TextUtils.isEmpty(path)) {
				Intent intent = new Intent();
				intent.putExtra("data", path);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		
	}
	
 
	
	@Override
	protected void onTopThreeBarClick(View view) {
		
		
		// The save runs off the main thread; onPostExecute then delivers the file name back on the
		// main thread.
		new SaveIconTask().execute();
		
	}
}
