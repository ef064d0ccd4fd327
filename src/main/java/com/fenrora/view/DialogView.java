/*
 * A dialog body whose parts (title, message, edit fields, buttons, progress and item list) sit in
 * ViewStubs and are inflated only when a setter or getter first needs them, then looked up by id.
 * Each ViewStub removes itself once inflated, so helpers that inflate without first checking for
 * the inflated view work only once. The button getters and inflateMessage do check. editOne and
 * editTwo are set only by inflateEdit, so configureEditOne must run before configureEditTwo or any
 * edit-field getter. showItems swaps the main panel for a clickable list that reports the chosen
 * index and dismisses the dialog.
 */
package com.fenrora.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.res.ThemeManager;

public class DialogView extends RelativeLayout {
	final String tag = "DialogView";

	/**
	 * Set by either setMessage; getPositive reads it to show the line between the message and the
	 * buttons.
	 */
	private boolean messageSet = false;

	private EditText editOne, editTwo;

	public DialogView(Context context) {
		super(context);
	}

	public DialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call at most once per dialog: after inflation the stub is no longer in the hierarchy, so a
	 * second lookup finds nothing.
	 */
	private void inflateTitle() {
		ViewStub titleStub = (ViewStub) findViewById(R.id.dialog_stub_title);
		titleStub.inflate();
	}

	private void inflateMessage() {
		// Checking for the inflated message view first lets setMessage and setCheckTip be called
		// in any order and more than once.
		if (findViewById(R.id.dialog_message) == null) {
			ViewStub messageStub = (ViewStub) findViewById(R.id.dialog_stub_message);
			messageStub.inflate();
		}
	}

	/**
	 * Like inflateTitle, this works once, because the edit stub disappears after it is inflated.
	 */
	public void inflateEdit() {
		ViewStub editStub = (ViewStub) findViewById(R.id.dialog_stub_edit);
		editStub.inflate();

		// 设置背景
		editOne = (EditText) findViewById(R.id.dialog_edit_one);
		ThemeManager.setBackgroundBgColor(editOne);

		editTwo = (EditText) findViewById(R.id.dialog_edit_two);
		ThemeManager.setBackgroundBgColor(editTwo);
	}

	public void showItems(final Dialog dialog, CharSequence[] items, final DialogInterface.OnClickListener listener) {
		// 隐藏panel
		View landpane = findViewById(R.id.dialog_panel);
		landpane.setVisibility(View.GONE);
		// 显示item
		LinearLayout itemsListView = (LinearLayout) findViewById(R.id.dialog_items);
		itemsListView.setVisibility(View.VISIBLE);

		// 填充内容，构建视图
		Context context = getContext();
		// index is a final copy of i so each click listener reports its own row.
		for (int i = 0; i < items.length; ++i) {
			final int index = i;
			TextView item = new TextView(context);
			item.setText(items[i]);
			item.setClickable(true);
			item.setTextColor(Color.BLACK);
			item.setTextSize(18);
			item.setGravity(Gravity.CENTER_VERTICAL);
			item.setPadding(20, 10, 0, 10);

			// 设置layoutparams
			RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lps.leftMargin = 0;
			lps.rightMargin = 0;
			// This second gravity call replaces the CENTER_VERTICAL set above, so the text ends up
			// centered both ways.
			item.setGravity(Gravity.CENTER);
			item.setLayoutParams(lps);

			// 设置按下和点击背景
			if (ThemeManager.nightMode) {
				item.setBackgroundResource(R.drawable.dialog_item_selector_night);
			} else {
				item.setBackgroundResource(R.drawable.dialog_item_selector);
			}

			// 点击
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The caller's listener runs before dismissal, with the same dialog and the
					// item's position.
					listener.onClick(dialog, index);
					dialog.dismiss();
				}
			});
			itemsListView.addView(item);

			// 添加分隔线
			if (i < items.length - 1) {
				View line = new View(context);
				if (ThemeManager.nightMode) {
					line.setBackgroundColor(ThemeManager.listPressColor);
				} else {
					line.setBackgroundResource(R.drawable.separator_horizontal_shadow);
				}
				LayoutParams itemlp = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
				line.setLayoutParams(itemlp);
				itemsListView.addView(line);
			}
		}
	}

	/**
	 * Inflates the edit stub, so it must come before configureEditTwo and may run only once.
	 */
	public void configureEditOne(TextView.OnEditorActionListener actionListener, int inputType, String text) {
		// 显示
		inflateEdit();
		// 设置输入框
		editOne.setOnEditorActionListener(actionListener);
		editOne.setInputType(inputType);
		editOne.setText(text);
	}

	public void configureEditTwo(TextView.OnEditorActionListener actionListener, int inputType, String text) {
		editTwo.setOnEditorActionListener(actionListener);
		editTwo.setVisibility(VISIBLE);
		editTwo.setInputType(inputType);
		editTwo.setText(text);
	}

	public CheckBox getCheckBox() {
		return (CheckBox) findViewById(R.id.dialog_check);
	}

	public EditText getEditBoxOne() {
		return editOne;
	}

	public EditText getEditBoxTwo() {
		return editTwo;
	}

	/**
	 * If the field is hidden, it is themed and shown before its text is read.
	 */
	public String getEditOne() {
		if (editOne.getVisibility() != VISIBLE) {
			ThemeManager.setBackgroundBgColor(editOne);
			editOne.setVisibility(VISIBLE);
		}
		return editOne.getText().toString();
	}

	public String getEditTwo() {
		if (editTwo.getVisibility() != VISIBLE) {
			ThemeManager.setBackgroundBgColor(editTwo);
			editTwo.setVisibility(VISIBLE);
		}
		return editTwo.getText().toString();
	}

	public Button getNegative() {
		// 显示Button
		View buttonView = findViewById(R.id.dialog_negative);
		// All three button getters share one stub; each one inflates it only if its button is
		// missing, so they can be called in any order.
		if (buttonView == null) {
			ViewStub buttons = (ViewStub) findViewById(R.id.dialog_stub_buttons);
			buttons.inflate();
			buttonView = findViewById(R.id.dialog_negative);
		}
		ThemeManager.applyItemBackground(getContext(), buttonView);

		// The separator next to the negative button is shown only when this getter is used.
		View sep = findViewById(R.id.button_line);
		sep.setVisibility(VISIBLE);

		return (Button) buttonView;
	}

	public Button getNeutral() {
		// 显示Button
		if (findViewById(R.id.dialog_negative) == null) {
			ViewStub buttons = (ViewStub) findViewById(R.id.dialog_stub_buttons);
			buttons.inflate();
			findViewById(R.id.dialog_negative);
		}
		View sep = findViewById(R.id.button_line_2);
		sep.setVisibility(VISIBLE);

		return (Button) findViewById(R.id.dialog_neutral);
	}

	public Button getPositive() {
		// 显示Button
		View buttonView = findViewById(R.id.dialog_positive);
		if (buttonView == null) {
			ViewStub buttons = (ViewStub) findViewById(R.id.dialog_stub_buttons);
			buttons.inflate();
			buttonView = findViewById(R.id.dialog_positive);
		}
		ThemeManager.applyItemBackground(getContext(), buttonView);

		// 显示水平 line
		if (messageSet) {
			View sep = findViewById(R.id.dialog_message_line);
			sep.setVisibility(VISIBLE);
		}

		return (Button) buttonView;
	}

	/**
	 * Unlike the String overload, this one neither inflates the message area nor enlarges its
	 * text.
	 */
	public void setCheckTip(int textId) {
		CheckBox checkBox = (CheckBox) findViewById(R.id.dialog_check);
		checkBox.setButtonDrawable(R.drawable.download_checkbox);
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setText(textId);
	}

	public void setCheckTip(String text) {
		inflateMessage();

		// BIGGER FONT
		TextView textView = (TextView) findViewById(R.id.dialog_message);
		textView.setTextSize(18);
		CheckBox checkBox = (CheckBox) findViewById(R.id.dialog_check);

		// 设置复选框
		checkBox.setButtonDrawable(R.drawable.download_checkbox);
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setText(text);
	}

	public void setMessage(int textId) {
		inflateMessage();
		TextView textView = (TextView) findViewById(R.id.dialog_message);
		textView.setText(textId);
		messageSet = true;
	}

	public void setMessage(CharSequence text) {
		inflateMessage();
		TextView textView = (TextView) findViewById(R.id.dialog_message);

		// Only this overload makes the message scroll, which suits long text.
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		textView.setText(text);
		messageSet = true;
	}

	public void setTitle(int textId) {
		inflateTitle();
		TextView textView = (TextView) findViewById(R.id.dialog_title);
		textView.setText(textId);
	}

	public void setTitle(CharSequence text) {
		inflateTitle();
		TextView textView = (TextView) findViewById(R.id.dialog_title);
		textView.setText(text);
	}

	/**
	 * Inflates the progress stub, so call it once. It then hides the normal panel in favour of the
	 * waiting view.
	 */
	public void setWaitingMessage(String message) {
		// 显示进度条
		ViewStub progressStub = (ViewStub) findViewById(R.id.dialog_stub_progress);
		progressStub.inflate();
		// 显示
		View panel = findViewById(R.id.dialog_panel);
		panel.setVisibility(View.GONE);

		panel = findViewById(R.id.waiting);
		panel.setVisibility(View.VISIBLE);

		TextView textView = (TextView) findViewById(R.id.waiting_message);
		textView.setText(message);
	}
}
