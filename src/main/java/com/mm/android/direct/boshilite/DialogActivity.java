/*
 * Collects one short text entry in a dialog-styled screen and hands it back to the caller through
 * setResult. The integer extra "type" picks the mode: 0 a group name, 1 a password check, 2 an
 * alarm channel name, 3 an electronic map name and 4 a preset point number. onCreate wires the
 * confirm and cancel buttons for that mode. The name modes open the private devicechannel.db and
 * check uniqueness through the volidate helpers, and onDestroy closes it. Cancel returns result
 * code 0, which equals RESULT_CANCELED, and a type outside 0 to 4 leaves both buttons without
 * listeners.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DialogActivity extends Activity {

	private InputMethodManager mInputManager;
	/**
	 * Opened only for types 0, 2 and 3; it stays null for types 1 and 4.
	 */
	private SQLiteDatabase mDB;
	/**
	 * Posts the result 200 ms after the keyboard hide request, so finishing runs later on the main
	 * thread.
	 */
	private Handler mHandler;

	private EditText mTextName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_name);
		mHandler = new Handler();
		setTitleColor(Color.rgb(255, 255, 255));
		// Defaults to 0, so a caller that sends no type gets group name entry.
		int type = getIntent().getIntExtra("type", 0);
		mTextName = (EditText) findViewById(R.id.groupname_edit);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Button confirmBtn = (Button) findViewById(R.id.group_confirm);
		Button cancelBtn = (Button) findViewById(R.id.group_cancel);
		if (type == 0) {
			// 输入组名
			mDB = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE,
					null);
			confirmBtn.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					// Trimmed before checking, so an entry of only spaces counts as empty and the
					// stored name has no outer spaces.
					final String groupName = mTextName.getText().toString()
							.trim();
					if (groupName == null || groupName.length() == 0) {
						mTextName.setError(getString(R.string.group_name_null));
						mTextName.requestFocus();
					} else {
						// Checks run in order: allowed characters through UIUtility.stringFilter
						// first, then uniqueness in the groups table; the first failure sets its
						// error on the field and keeps the screen open.
						if (!UIUtility.stringFilter(groupName)) {
							mTextName
									.setError(getString(R.string.alarm_name_invalid));
							mTextName.requestFocus();
							return;
						} else if (!volidateGroupName(groupName)) {
							// 组名重复
							mTextName
									.setError(getString(R.string.group_name_exit));
							mTextName.requestFocus();
							return;
						}
						mInputManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						// On success the trimmed name goes back under "groupName" and the screen
						// finishes once the delay has passed.
						mHandler.postDelayed(new Runnable() {
							public void run() {
								Intent data = new Intent();
								data.putExtra("groupName", groupName);
								setResult(Activity.RESULT_OK, data);
								finish();
							}
						}, 200);

					}
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							setResult(0);
							finish();
						}
					}, 200);

				}

			});
		} else if (type == 1) {
			// 密码校验
			mTextName.setVisibility(View.GONE);
			final EditText passText = (EditText) findViewById(R.id.enter_password_edit);
			passText.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.enter_password));
			TextView dialogText = (TextView) findViewById(R.id.dialog_text);
			dialogText.setText(R.string.password);
			// The typed text is compared untrimmed and case-sensitively with this extra; if the
			// extra is missing, equals against null is false and every entry is rejected.
			final String password = getIntent().getStringExtra("password");
			final String pushMsg = getIntent().getStringExtra("pushMsg");
			final int pushType = getIntent().getIntExtra("pushType", 0);
			confirmBtn.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					final String nPassword = passText.getText().toString();
					if (nPassword != null && nPassword.equals(password)) {
						mInputManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						// On a match the pushMsg and pushType extras are passed back unchanged,
						// and this mode finishes without the 200 ms delay.
						Intent data = new Intent();
						data.putExtra("pushMsg", pushMsg);
						data.putExtra("pushType", pushType);
						setResult(RESULT_OK, data);
						finish();
					} else {
						passText.setError(getString(R.string.login_PASSWORD_INVALID));
						passText.requestFocus();
					}
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					setResult(0);
					finish();
				}

			});
		} else if (type == 2) {
			// 输入报警名
			setTitle(getString(R.string.alarm_name_input));
			TextView dialogText = (TextView) findViewById(R.id.dialog_text);
			dialogText.setText(R.string.alarm_name);
			mDB = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE,
					null);
			// Both default to -1 when missing; together they pick the alarmchannel row that
			// volidateAlarmName renames.
			final int deviceId = getIntent().getIntExtra("deviceId", -1);
			final int num = getIntent().getIntExtra("num", -1);
			confirmBtn.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					final String groupName = mTextName.getText().toString()
							.trim();
					if (groupName == null || groupName.length() == 0) {
						mTextName.setError(getString(R.string.group_name_null));
						mTextName.requestFocus();
					} else {
						// Unlike the group check, a passing volidateAlarmName call has already
						// written the new name into alarmchannel, so the name the caller receives
						// is already stored.
						if (!UIUtility.stringFilter(groupName)) {
							mTextName
									.setError(getString(R.string.alarm_name_invalid));
							mTextName.requestFocus();
							return;
						} else if (!volidateAlarmName(groupName, deviceId, num)) {
							// 报警名重复
							mTextName
									.setError(getString(R.string.group_name_exit));
							mTextName.requestFocus();
							return;
						}
						mInputManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								Intent data = new Intent();
								data.putExtra("AlarmName", groupName);
								setResult(Activity.RESULT_OK, data);
								finish();
							}
						}, 200);

					}
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							setResult(0);
							finish();
						}
					}, 200);

				}

			});
		} else if (type == 3) {
			// 输入电子地图名称
			setTitle(getString(R.string.emap_name_null));
			TextView dialogText = (TextView) findViewById(R.id.dialog_text);
			dialogText.setText(R.string.emap_name);
			// Prefills the field when an existing map name is passed in.
			final String preName = getIntent().getStringExtra("name");
			if (preName != null) {
				mTextName.setText(preName);
			}
			mDB = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE,
					null);
			confirmBtn.setOnClickListener(new OnClickListener() {

				public void onClick(final View v) {
					final String groupName = mTextName.getText().toString()
							.trim();
					if (groupName == null || groupName.length() == 0) {
						mTextName.setError(getString(R.string.emap_name_null));
						mTextName.requestFocus();
					} else {
						// A name equal to preName skips the emap uniqueness check, so confirming
						// "Floor1" unchanged while editing "Floor1" succeeds even though that row
						// exists.
						if (!UIUtility.stringFilter(groupName)) {
							mTextName
									.setError(getString(R.string.alarm_name_invalid));
							mTextName.requestFocus();
							return;
						} else if (groupName.equals(preName)) {
							// 名称未改变，无需校验
						} else if (!volidateEMapName(groupName)) {
							mTextName.setError(getString(R.string.emap_name_exsit));
							mTextName.requestFocus();
							return;
						}
						mInputManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								Intent data = new Intent();
								data.putExtra("emapName", groupName);
								setResult(Activity.RESULT_OK, data);
								finish();
							}
						}, 200);

					}
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							setResult(0);
							finish();
						}
					}, 200);

				}

			});
		} else if (type == 4) {
			// 键盘云台控制
			setTitle(getString(R.string.cloud_point_input));
			TextView dialogText = (TextView) findViewById(R.id.dialog_text);
			dialogText.setText(R.string.cloud_point);
			mTextName.setInputType(InputType.TYPE_CLASS_NUMBER);
			confirmBtn.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					int i;
					try {
						// Empty text, non-digits or a value beyond int range fail here and show
						// the same error as an out-of-range number.
						i = Integer.parseInt(mTextName.getText().toString().trim());
					} catch (Exception e) {
						mTextName.setError(getString(R.string.cloud_point_error));
						mTextName.requestFocus();
						return;
					}
					// Only 1 to 127 inclusive passes: "12" returns point 12, while "0" or "128"
					// show cloud_point_error.
					if (i >= 1 && i <= 127) {
						mInputManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						Intent data = new Intent();
						data.putExtra("point", i);
						setResult(RESULT_OK, data);
						finish();
					} else {
						mTextName.setError(getString(R.string.cloud_point_error));
						mTextName.requestFocus();
					}
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					setResult(0);
					finish();
				}

			});
		}

	}

	// 验证组名是否可用
	private boolean volidateGroupName(final String groupName) {
		// Returns false when any groups row already has exactly this name, true otherwise; the
		// cursor is closed before returning.
		boolean vaild = true;
		final String sql = "SELECT id FROM groups WHERE name = ?";
		final Cursor cursor = mDB.rawQuery(sql, new String[] { groupName });
		if (cursor.getCount() > 0) {
			vaild = false;
		}
		cursor.close();
		return vaild;
	}

	// 验证电子地图名是否可用
	private boolean volidateEMapName(final String groupName) {
		// Same rule as the group check, applied to the emap table.
		boolean vaild = true;
		final String sql = "SELECT id FROM emap WHERE name = ?";
		final Cursor cursor = mDB.rawQuery(sql, new String[] { groupName });
		if (cursor.getCount() > 0) {
			vaild = false;
		}
		cursor.close();
		return vaild;
	}

	// 验证报警通道名
	private boolean volidateAlarmName(final String groupName, final int did,
			final int num) {
		// A duplicate is another alarmchannel row of the same device with this name; when none
		// exists, the row matched by did and num is renamed in place, so a true result also means
		// the update has run.
		boolean vaild = true;
		final String sql = "SELECT id FROM alarmchannel WHERE did = ? and name = ?";
		final Cursor cursor = mDB.rawQuery(sql, new String[] {
				String.valueOf(did), groupName });
		if (cursor.getCount() > 0) {
			vaild = false;
		} else {
			// 修改报警名
			String updateSql = "UPDATE alarmchannel SET name = ? WHERE did = ? and num = ?";
			mDB.execSQL(updateSql, new Object[] { groupName, did, num });
		}
		cursor.close();
		return vaild;
	}

	@Override
	protected void onDestroy() {
		// The null check covers types 1 and 4, which never open the database.
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}
}
