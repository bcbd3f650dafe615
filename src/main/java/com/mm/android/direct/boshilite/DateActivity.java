/*
 * Shows a date picker and a 12-hour time picker in a window with a left info icon, presetting the
 * hour to one before the current hour. The getters read the pickers' current values on demand.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

public class DateActivity extends Activity {

	private DatePicker mDatePick;
	private TimePicker mTime;
	private LinearLayout mTimeLayout;
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	private int mStartHour = 0;
	private int mStartMinute = 0;
	private int mEndHour = 0;
	private int mEndMinute = 0;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.date_widgets);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		mDatePick = (DatePicker) findViewById(R.id.datePicker);

		mTime = (TimePicker) findViewById(R.id.timePicker);
		mTime.setIs24HourView(false);

		// Any exception while presetting the hour is printed, and the picker keeps its default.
		try {
			Time nowTime = new Time();
			nowTime.setToNow();
			mTime.setCurrentHour(nowTime.hour - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getYear() {
		return mDatePick.getYear();
	}

	public int getMonth() {
		// DatePicker months are zero-based, so January returns 0.
		return mDatePick.getMonth();
	}

	public int getDay() {
		return mDatePick.getDayOfMonth();
	}

	public int getHour() {
		return mTime.getCurrentHour();
	}

	public int getMinute() {
		return mTime.getCurrentMinute();
	}

	/**
	 * Runs on the UI thread and reuses one Toast, so repeated calls replace the text instead of
	 * stacking; calls made while the activity is finishing are skipped.
	 */
	private void showToast(final int res) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(DateActivity.this, res, Toast.LENGTH_LONG);
					}

					mToast.setText(res);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}

	}

	/**
	 * True only when the end is strictly after the start: 9:30 to 9:45 passes, 10:50 to 11:10
	 * passes on the hour difference, and equal times fail.
	 */
	private boolean ValidForInput() {
		int hour = this.mEndHour - this.mStartHour;
		int minute = this.mEndMinute - this.mStartMinute;

		if (hour > 0 || (hour == 0 && minute > 0)) {
			return true;
		} else {
			return false;
		}
	}

}
