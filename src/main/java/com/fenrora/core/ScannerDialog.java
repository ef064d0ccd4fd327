/*
 * Small dialog offering default and custom retrieval of local directories, plus a cancel button.
 * Each button first dismisses the dialog; the custom choice then calls setAnimFlag(0, 0) on the
 * Anyview passed in and starts FileSelector from it for a result with request code 20.
 */
package com.fenrora.core;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenrora.R;

public class ScannerDialog extends Dialog implements View.OnClickListener {

	public ScannerDialog(Anyview context) {
		super(context, R.style.dialog);
		anyview = context;
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.y = -35;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_scanner);
		((TextView)findViewById(R.id.dialog_title)).setText(R.string.retrieval_local_dir);
		findViewById(R.id.default_retrieval).setOnClickListener(this);
		findViewById(R.id.custom_retrieval).setOnClickListener(this);
		findViewById(R.id.dialog_negative).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		switch (v.getId()) {
			case R.id.default_retrieval:
				break;
			case R.id.custom_retrieval:
				Intent intent = new Intent(anyview, FileSelector.class);
				anyview.setAnimFlag(0,0);
				anyview.startActivityForResult(intent, 20);
				break;
		}
	}

	/**
	 * Host activity kept from the constructor; it launches FileSelector and receives the result.
	 */
	Anyview anyview;
}
