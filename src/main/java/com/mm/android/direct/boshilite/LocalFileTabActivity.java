package com.mm.android.direct.boshilite;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Local files: snapshots and recordings, one tab each. Either tab finishing closes this screen.
 */
public class LocalFileTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each tab runs its own activity; "photo" and "video" are the tab tags.
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("photo")
				.setIndicator(getString(R.string.image))
				.setContent(new Intent(this, GridPhotoActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("video")
				.setIndicator(getString(R.string.video))
				.setContent(new Intent(this, GridVideoActivity.class)));
	}
}
