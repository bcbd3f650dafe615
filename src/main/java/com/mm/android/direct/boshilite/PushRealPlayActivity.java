package com.mm.android.direct.boshilite;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Live view of the channel an alarm push names, opened from the alarm video (extra "type" 0) or
 * the alarm pictures (1). The e-map live view plays it; its switch buttons lead back to the screen
 * of "type", unless "noRecord" says that screen found nothing to show.
 */
public class PushRealPlayActivity extends EMapRealPlayActivity {

	private String mMsg;
	private int mType;
	private boolean mNoRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		mMsg = intent.getStringExtra("msg");
		mType = intent.getIntExtra("type", 0);
		mNoRecord = intent.getBooleanExtra("noRecord", false);
		// Dropped first, so the null check after super.onCreate means this channel lookup failed,
		// not that an old name was missing.
		intent.removeExtra("textName");
		// The message is "devName::deviceId::channelNum::alarmType::time::...".
		String[] pushMsg = mMsg.split("::");
		// Looks up the channel by message fields 1 (deviceId) and 2 (channelNum); only the first
		// matching row is used.
		SQLiteDatabase db = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT c.id,c.name,d.devicename FROM channels c,devices d WHERE d.id = c.did AND c.did = ? AND c.num = ?",
				new String[] { pushMsg[1], pushMsg[2] });
		if (c.moveToNext()) {
			intent.putExtra("id", c.getInt(0));
			intent.putExtra("num", Integer.parseInt(pushMsg[2]));
			intent.putExtra("textName", c.getString(2) + " - " + c.getString(1));
		}
		c.close();
		db.close();
		// Set before super.onCreate so the title and channel extras are on the intent when the
		// parent's onCreate runs.
		intent.putExtra("title", getString(R.string.preview));
		super.onCreate(savedInstanceState);
		if (intent.getStringExtra("textName") == null) {
			Toast.makeText(this, R.string.exception_error, Toast.LENGTH_SHORT).show();
		}

		View.OnClickListener switchListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchBack();
			}
		};
		findViewById(R.id.menu_cloud).setOnClickListener(switchListener);
		findViewById(R.id.menu_hor_close).setOnClickListener(switchListener);
	}

	private void switchBack() {
		// When the alarm screen found nothing, the switch buttons only show a toast.
		if (mNoRecord) {
			Toast.makeText(this, R.string.noRecord, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.playBack_noSDCard, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only video playback needs more than 30 MB free; the pictures screen just needs mounted
		// storage.
		if (mType == 0 && !UIUtility.checkSDCard()) {
			Toast.makeText(this, R.string.playBack_sdcard_small, Toast.LENGTH_SHORT).show();
			return;
		}
		// Reuses this intent, so id, num and textName go on to the next screen with the message.
		Intent i = getIntent();
		i.putExtra("msg", mMsg);
		i.setClass(this, mType == 0 ? PushPlayBackActivity.class : PushImageActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		// Back closes the live view the same way its own exit buttons do.
		onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
