/*
 * Shows a message in a toast with a custom layout, placed at the bottom of the screen and lifted
 * 100 pixels.
 */
package com.fenrora.v1.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;

public class ToastHelper {
	public static void show(Context context, String msg) {
		//创建新的Toast
		Toast toast =  new Toast(context);
		//得到填充器
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//然后加上布局样式
		View v=inflater.inflate(R.layout.toast,null);
		//找到布局中的textview
		TextView tv=(TextView) v.findViewById(R.id.textview1);
		//初始化textview
		tv.setText(msg);
		//填充toast的可视化布局
		toast.setView(v);
		//设置显示位置
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		// A new Toast and view are built on every call; nothing is kept between calls.
		toast.show();
	}
}
