/*
 * Starts AVPlaySDKActivity under Robolectric and checks that its content view was set once, with a
 * TextView at device_push_desc and an ImageView at device_push_icon.
 */
package com.mm.android.avtest;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.direct.boshilite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J73: the test screen shows the alarm_item layout. */
@RunWith(RobolectricTestRunner.class)
public class AVPlaySDKActivityTest {
	@Test
	public void showsAlarmItemLayout() {
		AVPlaySDKActivity activity = Robolectric.setupActivity(AVPlaySDKActivity.class);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// A single child of the content frame means exactly one layout was set, and the two id
		// lookups then show which layout it was.
		assertEquals(1, content.getChildCount());
		assertTrue(activity.findViewById(R.id.device_push_desc) instanceof TextView);
		assertTrue(activity.findViewById(R.id.device_push_icon) instanceof ImageView);
	}
}
