/*
 * Shows the alarm_item layout as this activity's content when it is created, and does nothing
 * else.
 */
package com.mm.android.avtest;

import android.app.Activity;
import android.os.Bundle;

import com.mm.android.direct.boshilite.R;

public class AVPlaySDKActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_item);
	}

}
