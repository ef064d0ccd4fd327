package com.fenrora.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrora.R;

/**
 * Crash screen for faults the user can mend (a lost native library, memory exhausted): shows the
 * tip handed on by CrashHandler (extra "fix-tip-text") and offers a restart.
 */
public class SelfFixActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_fix);
		String tip = getIntent().getStringExtra("fix-tip-text");
		((TextView) findViewById(R.id.self_fix_text)).setText(tip != null ? tip : "");
		findViewById(R.id.self_fix_restart).setOnClickListener(this);
		findViewById(R.id.self_fix_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.self_fix_restart) {
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launch);
			}
		}
		finish();
	}
}
