/*
 * Shows a dialog with three cyclic wheels for year, month and day. On confirm it passes the
 * adapters' current texts to an OnDateSetListener. onCreate builds the wheels from the date given
 * to the constructor, or from today when year or month is 0. Turning the year or month wheel
 * rebuilds the day wheel with the right number of days, including 29 for February in leap years.
 * The adapters exist only after onCreate, so setDate and the confirm handler depend on it having
 * run first.
 */
package com.fenrora.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.dialog.wheel.NumericWheelAdapter;
import com.fenrora.dialog.wheel.OnWheelChangedListener;
import com.fenrora.dialog.wheel.WheelView;
import com.fenrora.res.ThemeManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateSelectDialog extends Dialog implements View.OnClickListener {
	private OnDateSetListener listener;
	/**
	 * Year wheel index 0 is 1970, so index = year - MIN_YEAR; for example, 2024 is item 54.
	 */
	public static final int MIN_YEAR = 1970;
	private static int DIALOG_THEME = R.style.myDialog;
	private Button confirmButton;
	private boolean ignoreChange;
	private TextView titleView;
	private String title;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private Button cancelButton;
	private NumericWheelAdapter yearAdapter;
	private NumericWheelAdapter monthAdapter;
	private NumericWheelAdapter dayAdapter;
	/**
	 * Date supplied by a constructor, month 1-based; 0 in year or month means unset.
	 */
	private int day;
	private int month;
	private int year;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			this.dismiss();
			break;
		case R.id.confirm_btn:
			// The title constructor leaves listener unset. Month and day texts arrive
			// zero-padded, e.g. "03".
			if (listener != null) {
				listener.onDateSet(yearAdapter.getCurrentText(),
						monthAdapter.getCurrentText(), dayAdapter.getCurrentText());
			}
			this.dismiss();
		}

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_select_wheel);
		ThemeManager.setBackgroundPrimary(findViewById(R.id.top_layout));
		ThemeManager.setBackgroundPrimary(findViewById(R.id.bottom_layout));
		ThemeManager.setBackgroundAppBg(findViewById(R.id.date_selelct_layout));

		confirmButton = (Button) this.findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.diaolog_title_tv);
		titleView.setText(title);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this);
		ThemeManager.setPrimaryText(cancelButton);
		ThemeManager.setPrimaryText(confirmButton);
		ThemeManager.setPrimaryText(titleView);
		yearWheel = (WheelView) findViewById(R.id.year);
		monthWheel = (WheelView) findViewById(R.id.month);
		dayWheel = (WheelView) findViewById(R.id.day);
		OnWheelChangedListener listener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!ignoreChange) {
					updateDayOptions(yearWheel, monthWheel, dayWheel);
				}
			}

		};
		// Day count depends only on year and month, so the day wheel gets no change listener.
		monthWheel.addChangingListener(listener);
		yearWheel.addChangingListener(listener);
		Calendar c = Calendar.getInstance();
		// A 0 in year or month replaces all three fields with today. Calendar.MONTH is 0-based,
		// hence the +1.
		if (year == 0 || month == 0) {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		// The range ends at the starting year, so later years cannot be picked; for example, 2024
		// gives 2024 - 1970 + 1 = 55 items.
		yearAdapter = new NumericWheelAdapter(MIN_YEAR, this.year);
		yearWheel.setAdapter(yearAdapter);
		yearWheel.setCurrentItem(this.year - MIN_YEAR);
		yearWheel.setVisibleItems(5);
		yearWheel.setCyclic(true);

		monthAdapter = new NumericWheelAdapter(1, 12, "%02d");
		monthWheel.setAdapter(monthAdapter);
		monthWheel.setCurrentItem(this.month - 1);
		monthWheel.setCyclic(true);
		monthWheel.setVisibleItems(5);
		// Creates dayAdapter and sets the day wheel's position; it must follow the month wheel
		// setup because it reads that wheel's current item.
		updateDayOptions(yearWheel, monthWheel, dayWheel);

		dayWheel.setCyclic(true);
		dayWheel.setVisibleItems(5);
	}

	/**
	 * Leaves title and date unset, so onCreate starts at today.
	 */
	public DateSelectDialog(Context context, OnDateSetListener listener) {
		super(context, DIALOG_THEME);
		this.listener = listener;
	}

	public DateSelectDialog(Context context, OnDateSetListener listener,
			int year, int month, int day, String title) {
		super(context, DIALOG_THEME);
		this.listener = listener;
		this.year = year;
		this.month = month;
		this.day = day;
		this.title = title;
	}

	/**
	 * With no listener, confirm only dismisses, and title is shown but the date starts at today.
	 */
	public DateSelectDialog(Context context, String title) {
		super(context, DIALOG_THEME);
		this.title = title;
	}

	// Rebuilds the day wheel for the number of days in the selected month and year
	private void updateDayOptions(final WheelView y, final WheelView m,
			final WheelView d) {
		String[] monthsWith31Days = new String[] { "1", "3", "5", "7", "8", "10", "12" };
		String[] monthsWith30Days = new String[] { "4", "6", "9", "11" };

		List<String> big = Arrays.asList(monthsWith31Days);
		List<String> little = Arrays.asList(monthsWith30Days);
		// Turns wheel indexes back into values: year index + 1970, month index + 1.
		int currentYear = y.getCurrentItem() + MIN_YEAR;
		final int selectedMonth = m.getCurrentItem() + 1;
		// Months are matched as strings against the two lists. February matches neither and falls
		// to the leap-year test: 2000 (divisible by 400) gives 29, 1900 (divisible by 100 only)
		// gives 28, and 2024 gives 29.
		if (big.contains(String.valueOf(selectedMonth))) {
			dayAdapter = new NumericWheelAdapter(1, 31, "%02d");
		} else if (little.contains(String.valueOf(selectedMonth))) {
			dayAdapter = new NumericWheelAdapter(1, 30, "%02d");
		} else if ((currentYear % 4 == 0 && currentYear % 100 != 0)
				|| (currentYear % 400 == 0)) {
			dayAdapter = new NumericWheelAdapter(1, 29, "%02d");
		} else {
			dayAdapter = new NumericWheelAdapter(1, 28, "%02d");
		}
		dayWheel.setAdapter(dayAdapter);
		// Uses the day field, which holds the constructor's or today's day, not the wheel's last
		// selection.
		dayWheel.setCurrentItem(day - 1);
	}


	/**
	 * Only sets the adapters' stored texts; no wheel position changes.
	 */
	public void setDate(String year, String month, String day) {
		yearAdapter.setCurrentText(year);
		monthAdapter.setCurrentText(month);
		dayAdapter.setCurrentText(day);
	}

	public interface OnDateSetListener {
		void onDateSet(String year, String month, String day);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
