package com.fenrora.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fenrora.R;
import com.fenrora.dialog.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The birthday picker of the profile editor: the day wheel follows the month and the year. */
@RunWith(RobolectricTestRunner.class)
public class DateSelectDialogTest {

	@Test
	public void theDayWheelFollowsMonthAndLeapYearAndConfirmHandsOnThePickedDate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] picked = new String[3];
		DateSelectDialog dialog = new DateSelectDialog(activity, new DateSelectDialog.OnDateSetListener() {
			@Override
			public void onDateSet(String year, String month, String day) {
				picked[0] = year;
				picked[1] = month;
				picked[2] = day;
			}
		}, 2016, 2, 10, "生日");
		dialog.show();
		WheelView year = (WheelView) dialog.findViewById(R.id.year);
		WheelView month = (WheelView) dialog.findViewById(R.id.month);
		WheelView day = (WheelView) dialog.findViewById(R.id.day);
		assertEquals(29, day.getAdapter().getItemsCount());

		month.setCurrentItem(3);
		assertEquals(30, day.getAdapter().getItemsCount());
		month.setCurrentItem(1);
		year.setCurrentItem(2015 - DateSelectDialog.MIN_YEAR);
		assertEquals(28, day.getAdapter().getItemsCount());
		// the month wheel is cyclic: one step back from January is December
		month.setCurrentItem(-1);
		assertEquals(11, month.getCurrentItem());
		assertEquals(31, day.getAdapter().getItemsCount());

		dialog.findViewById(R.id.confirm_btn).performClick();
		assertArrayEquals(new String[] {"2015", "12", "10"}, picked);
	}
}
