package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Local settings kept in "dss_config": "ptz" (PTZ step 1..8, default 5), "captureMode" (0 one
 * snapshot, 1 three, 2 five) and "pushTime" (0..4: alarm clip of +-15 s, 30 s, 1 min, 2 min,
 * 5 min, default 1). Each choice is saved at once. Also opens the password settings.
 */
public class LocalSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_setting);

		Button left = (Button) findViewById(R.id.title_left);
		left.setText(R.string.back);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_center)).setText(R.string.local_setting);

		SharedPreferences settings = getSharedPreferences("dss_config", 0);
		// The PTZ spinner lists steps 1..8, so its position is the step minus one.
		initSpinner(R.id.setting_ptz, "ptz", settings.getInt("ptz", 5) - 1, 1);
		initSpinner(R.id.setting_capture, "captureMode", settings.getInt("captureMode", 0), 0);
		initSpinner(R.id.setting_push_time, "pushTime", settings.getInt("pushTime", 1), 0);

		findViewById(R.id.setting_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(LocalSettingActivity.this, PassWordSettingActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
	}

	/**
	 * The stored value is the spinner position plus offset, the inverse of how the position was
	 * read: PTZ position 4 saves step 5.
	 */
	private void initSpinner(int resId, final String key, int position, final int offset) {
		Spinner spinner = (Spinner) findViewById(resId);
		// The selection is set before the listener. A Spinner can still report the initial
		// selection once after layout, which writes the same value back.
		spinner.setSelection(position);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				SharedPreferences.Editor editor = getSharedPreferences("dss_config", 0).edit();
				editor.putInt(key, pos + offset);
				editor.commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
