package com.brasalio.c_otaxi2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date picker above a 24-hour time picker, for the pre-order dialog. getMonth() is 1-based, as
 * PredvDate (dd.MM.yyyy) needs it.
 */
public class DateTimePicker extends LinearLayout {
	private DatePicker datePicker = null;
	private TimePicker timePicker = null;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		datePicker = new DatePicker(context);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		addView(datePicker);
		addView(timePicker);
		reset();
	}

	public void SetDateTime(Calendar cal) {
		// Calendar.MONTH and DatePicker both count months from 0, so the month goes over
		// unchanged.
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	}

	// Back to the current date and time
	public void reset() {
		SetDateTime(Calendar.getInstance());
	}

	public int getDay() {
		return datePicker.getDayOfMonth();
	}

	public int getMonth() {
		// From 0-based to 1-based: March comes back as 3, not 2.
		return datePicker.getMonth() + 1;
	}

	public int getYear() {
		return datePicker.getYear();
	}

	public int getHour() {
		return timePicker.getCurrentHour();
	}

	public int getMinute() {
		return timePicker.getCurrentMinute();
	}
}
