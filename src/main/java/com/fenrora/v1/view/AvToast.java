/*
 * Shows a toast with a custom layout: it inflates R.layout.toast, puts the message into its
 * textview1, and places it at the bottom of the screen, raised by 100 pixels, with the toast's
 * default duration.
 */
package com.fenrora.v1.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;

public class AvToast {
	public static void makeText(Context context,
			String mess){
		Toast result = new Toast(context);
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.toast, null);
		TextView tv = (TextView) v.findViewById(R.id.textview1);
		tv.setText(mess);
		result.setView(v);
		result.setGravity(Gravity.BOTTOM, 0, 100);
		result.show();
	}
}
