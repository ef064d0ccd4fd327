package com.fenrora.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrora.R;

/**
 * Crash screen: shows the stack trace handed on by CrashHandler (extra "anyview-bug-error") and
 * lets the user send it by mail, restart the program or close.
 */
public class BugReportActivity extends Activity implements View.OnClickListener {

	private String error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bug_report);
		error = getIntent().getStringExtra("anyview-bug-error");
		((TextView) findViewById(R.id.bug_report_text)).setText(error != null ? error : "");
		findViewById(R.id.bug_report_send).setOnClickListener(this);
		findViewById(R.id.bug_report_restart).setOnClickListener(this);
		findViewById(R.id.bug_report_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bug_report_send) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.bug_report_mail)));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bug_report_title));
			intent.putExtra(Intent.EXTRA_TEXT, error);
			startActivity(Intent.createChooser(intent, getString(R.string.bug_report_send)));
		} else if (id == R.id.bug_report_restart) {
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launch);
			}
			finish();
		} else {
			finish();
		}
	}
}
