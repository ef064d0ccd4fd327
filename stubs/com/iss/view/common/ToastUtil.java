// Stand-in for the bookstore SDK's toast helper.
package com.iss.view.common;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void show(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
