/*
 * Shows an image, whose URI arrives in the data extra, in a clipping view and saves the clipped
 * area when the user confirms. SaveCoverTask shows a loading dialog and writes the clip as a JPEG
 * to a private app file on a background thread. It then returns that file name to the caller in
 * the data extra with RESULT_OK. If writing fails, the dialog closes and the screen stays open.
 */
package com.fenrora.creation;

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
import com.fenrora.v1.view.CoverClipImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ChangeCoverActivity extends AbsActivity {
	private CoverClipImageView coverView;
	LoadingDialog progressDialog;
	
	@Override
	protected void loadView() {
		this.setContentView(R.layout.creation_change_cover);
		setTitle("裁剪封面");
		coverView = (CoverClipImageView) findViewById(R.id.src_pic);
		String url = getIntent().getStringExtra("data");
		if (!TextUtils.isEmpty(url)) {
			Bitmap coverBitmap = null;
			try {
				// A URI that cannot be opened leaves the view empty; the error is only logged.
				coverBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(url));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (coverBitmap != null) {
				coverView.setImageBitmap(coverBitmap);
			}
		}
		setThreeTopBarTitle("确定");
	}
	
	@Override
	public void setViewColor() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
		progressDialog = new LoadingDialog(this);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing at once keeps the dialog from outliving the activity while a save may still
		// be running.
		if (progressDialog != null) {
			progressDialog.dismissNow();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onTopThreeBarClick(View v) {
		new SaveCoverTask().execute();
	}

	class SaveCoverTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return saveCover(params);
		}

		@Override
		protected void onPostExecute(String result) {
			finishSave(result);
		}
		
		protected String saveCover(Void... params) {
			Bitmap bitmap = coverView.getClippedBitmap(); 
			// A random UUID name puts each save in a new file rather than overwriting an older
			// cover; the extension is .img, but the bytes are JPEG at quality 100.
			String fileName = UUID.randomUUID() + ".img";
			FileOutputStream fos;
			try {
				fos = ChangeCoverActivity.this.openFileOutput(fileName,
						MODE_PRIVATE);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				fos.write(baos.toByteArray());
				fos.flush();
				fos.close();
				return fileName;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void finishSave(String result){
			progressDialog.dismiss();
			// A null name means the write failed, so no result is set and the user can confirm
			// again.
			if (!TextUtils.isEmpty(result)) {
				Intent intent = new Intent();
				intent.putExtra("data", result);
				ChangeCoverActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
