/*
 * Shows the progress of an upload, download, delete or dump job, with the type picking the title,
 * hint and button texts. Callers update plain fields through setTotalAndFileName, setCurrentFile
 * and setProgressPercent. Those values reach the views only when run() executes, which is why the
 * dialog also implements Runnable. showResults ends the job, listing one line per TaskResult and
 * making the dialog cancelable; a press on the button dismisses it.
 */
package com.fenrora.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.synchro.TaskResult;
import com.dravirio.log.AppLog;

import java.util.List;

public class SyncProgressDialog extends Dialog implements
		android.view.View.OnClickListener, Runnable {

	static final String LOG_TAG = "DataTransDialog";

	/**
	 * Any type value other than UPLOAD, DELETE or DUMP falls to the download texts in both
	 * switches.
	 */
	public static final int TYPE_UPLOAD = 0;

	public static final int TYPE_DOWNLOAD = 1;
	
	public static final int TYPE_DELETE = 2;
	
	public static final int TYPE_DUMP = 3;
	
	private String filesCountText;
	
	private String fileName;
	
	private int progressValue = 0;

	private ProgressBar progressBar;

	private int totalFiles = 1;

	private TextView filesCountView;

	private String percentText = "0%";

	private TextView sizeView;

	private TextView fileNameView;
	
	private int transType;

	public SyncProgressDialog(Context context, int type) {
		super(context, R.style.dialog);
		this.transType = type;
	}

	/**
	 * Returns progress to 0 and refreshes the texts. show() calls it before the layout exists on
	 * first show, so the null check returns early there, and onCreate calls it again once the
	 * views are bound.
	 */
	private void resetState() {
		progressValue = 0;
		percentText = "0%";
		totalFiles = 1;
		TextView textHint = (TextView) findViewById(R.id.sync_data_trans_finish_hint);
		Button cancel = (Button) findViewById(R.id.sync_cancel_data_trans);
		// the views exist only after onCreate
		if(textHint == null || cancel == null){
			return;
		}
		switch (transType) {
		case TYPE_UPLOAD:
			textHint.setText(R.string.synchro_upload_dialog_hint);
			cancel.setText(R.string.synchro_upload_dialog_cancel);
			break;
		case TYPE_DELETE:
			textHint.setText(R.string.synchro_delete_dialog_hint);
			cancel.setText(R.string.synchro_delete_dialog_close);
			fileNameView.setText(R.string.synchro_delete_dialog_progress_hint);
			break;
		case TYPE_DUMP:
			textHint.setText(R.string.synchro_dump_dialog_hint);
			cancel.setText(R.string.synchro_dump_dialog_close);
			fileNameView.setText(R.string.synchro_dump_dialog_progress_hint);
			break;
		default:
			cancel.setText(R.string.synchro_download_dialog_cancel);
			textHint.setText(R.string.synchro_download_dialog_hint);
			break;
		}
		// Pushes the reset values into the views at once.
		run();
	}

	/**
	 * Takes a fraction, not a percentage: 0.456 gives progressValue 45 and the text 45%, since the
	 * cast truncates.
	 */
	public void setProgressPercent(double progressPercent) {
		progressValue = (int) (progressPercent * 100);
		percentText =  progressValue + "%";
	}

	/**
	 * Starts a batch: the count text becomes (1/total), e.g. (1/4) for four files, and bar
	 * progress returns to 0.
	 */
	public void setTotalAndFileName(int total, String fileName) {
		this.totalFiles = total;
		this.progressValue = 0;
		this.fileName = fileName;
		filesCountText = "(1/" + this.totalFiles + ")";
	}

	/**
	 * Needs onCreate to have run, since it uses the bound views directly. Each result adds a
	 * newline and then the name, a colon and the message; with more than one result, the leading
	 * newline is dropped. Bar and percent are forced to 100, and delete and dump also show their
	 * finish text.
	 */
	public void showResults(List<TaskResult> results) {
		this.setCancelable(true);
		AppLog.logWarn("DataTransDialog", "result count: " + results.size() + "results:" + results);
		Button cancel = (Button) findViewById(R.id.sync_cancel_data_trans);
		cancel.setText(R.string.close);
		TextView textView = (TextView) findViewById(R.id.sync_data_trans_finish_hint);
		StringBuffer buffer = new StringBuffer();
		for (TaskResult result : results) {
			buffer.append('\n');
			buffer.append(result.getName());
			buffer.append("： ");
			buffer.append(result.getMsg());
		}
		String resultText = buffer.toString();
		textView.setText(results.size() > 1 ? resultText.substring(1) : resultText);
		progressBar.setProgress(100);
		sizeView.setText("100%");
		if (transType == TYPE_DELETE) {
			fileNameView.setText(R.string.synchro_delete_dialog_finish);
		} else if (transType == TYPE_DUMP) {
			fileNameView.setText(R.string.synchro_dump_dialog_finish);
		}
	}

	/**
	 * Only the fields change: current 2 of 4 gives (2/4), and nothing shows until run().
	 */
	public void setCurrentFile(int current, String fileName) {
		this.progressValue = 0;
		this.fileName = fileName;
		filesCountText = "(" + current + "/" + this.totalFiles + ")";
	}

	public void onClick(View v) {
		this.dismiss();
	}

	/**
	 * Binds the views and sets the title by type before resetState fills in the rest. The hint
	 * text scrolls, so a long result list still fits.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress_for_sync);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.y = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_aligment_middle);
		filesCountView = (TextView) findViewById(R.id.files_count);
		sizeView = (TextView) findViewById(R.id.progress_size);
		fileNameView = (TextView) findViewById(R.id.file_name);
		progressBar = (ProgressBar) findViewById(R.id.data_trans_progress);
		View cancelTransButton = findViewById(R.id.sync_cancel_data_trans);
		cancelTransButton.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		TextView messageView = (TextView) findViewById(R.id.sync_data_trans_finish_hint);
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
		switch (transType) {
		case TYPE_UPLOAD:
			titleView.setText(R.string.synchro_upload_dialog_title);
			break;
		case TYPE_DELETE:
			titleView.setText(R.string.synchro_delete_dialog_title);
			break;
		case TYPE_DUMP:
			titleView.setText(R.string.synchro_dump_dialog_title);
			break;
		default:
			titleView.setText(R.string.synchro_download_dialog_title);
			break;
		}
		resetState();
	}

	/**
	 * Copies the cached fields into the views. It needs onCreate to have run, as the views are
	 * null before then.
	 */
	@Override
	public void run() {
		fileNameView.setText(fileName);
		filesCountView.setText(filesCountText);
		sizeView.setText(percentText);
		progressBar.setProgress(progressValue);
	}

	/**
	 * Resetting before super.show lets one dialog instance be shown again for a new job, starting
	 * from 0%.
	 */
	@Override
	public void show() {
		resetState();
		super.show();
	}

}
