/*
 * Offers a choice between default and custom scanning of local directories, and any click
 * dismisses it. Only the custom choice acts: it resets the Anyview activity's position to 0,0 and
 * starts FileSelector for a result with request code 20.
 */
package com.fenrora.core;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenrora.R;

public class RetrievalDialog extends Dialog implements View.OnClickListener {

	Anyview activity;
	
	public RetrievalDialog(Anyview context) {
		super(context, R.style.dialog);
		activity = context;
		// Offsets the dialog window's vertical position by -35 through its layout attributes.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.y = -35;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		int id = v.getId();
		// The default choice and the negative button fall through without action, so for them the
		// dismiss above is the whole effect.
		switch(id){
			case R.id.default_retrieval:
				break;
			case R.id.custom_retrieval:
				Intent intent = new Intent(activity, FileSelector.class);
				activity.setPosition(0, 0);
				activity.startActivityForResult(intent, 20);
				break;
			default:
				break;
		
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_scanner);
		TextView tv = (TextView)findViewById(R.id.dialog_title);
		tv.setText(R.string.retrieval_local_dir);
		findViewById(R.id.default_retrieval).setOnClickListener(this);
		findViewById(R.id.custom_retrieval).setOnClickListener(this);
		findViewById(R.id.dialog_negative).setOnClickListener(this);
	}
}
