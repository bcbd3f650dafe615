/*
 * Starts a DvrServer on loopback and records it as a device by filling DeviceDetailActivity's add
 * form and pressing save, so the device row is written by the app's own code. The new row id is
 * then read back from devicechannel.db. Tests that need only a device row call addDevice directly,
 * without a server.
 */
package com.mm.android.direct.boshilite;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.mm.android.stub.dvr.DvrServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: the DVR stand-in on loopback, stored as a device through the app's own add screen. */
public class TestDvr {
	public final DvrServer dvr;
	/**
	 * The saved device's row id, or -1 if saving stored nothing.
	 */
	public final int deviceId;

	public TestDvr(String name, int channels) throws Exception {
		// Port 0 lets the server choose free ports, which are read back for the form.
		dvr = DvrServer.start(0, channels);
		deviceId = addDevice(name, "127.0.0.1", dvr.getPort(), dvr.getHttpPort(), "admin", "admin", channels);
	}

	/** Fills and saves DeviceDetailActivity as a user does; returns the new row id, or -1. */
	public static int addDevice(String name, String ip, int port, int httpPort, String user, String pwd, int channels) {
		UIUtility.checkInit(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)
				.putExtra("type", "add").putExtra("name", "add");
		DeviceDetailActivity a = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.device_edit_name)).setText(name);
		((EditText) a.findViewById(R.id.device_edit_address)).setText(ip);
		((EditText) a.findViewById(R.id.device_edit_port)).setText(String.valueOf(port));
		((EditText) a.findViewById(R.id.device_edit_http_port)).setText(String.valueOf(httpPort));
		((EditText) a.findViewById(R.id.device_edit_user_name)).setText(user);
		((EditText) a.findViewById(R.id.device_edit_password)).setText(pwd);
		((EditText) a.findViewById(R.id.device_edit_channel)).setText(String.valueOf(channels));
		// The title's right button saves the form.
		a.findViewById(R.id.title_right).performClick();
		SQLiteDatabase db = db();
		// If two devices share a name, the first row the query returns wins.
		Cursor c = db.rawQuery("SELECT id FROM devices WHERE devicename = ?", new String[] {name});
		// -1 when the form was refused, for example a name containing ":" (see UIRulesTest).
		int id = c.moveToNext() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return id;
	}

	public static SQLiteDatabase db() {
		// Opens the app's own database file; each caller closes it.
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("devicechannel.db", 0, null);
	}

	public void stop() {
		dvr.stop();
	}
}
