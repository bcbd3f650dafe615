/*
 * Loads one URL into a WebView under a title bar. When the "title_center" extra is absent, the
 * title falls back to R.string.help.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the page at extra "URL" under the title whose string id is extra "title_center".
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		Button left = (Button) findViewById(R.id.title_left);
		left.setText(R.string.back);
		// Back finishes without setting a result, so a caller waiting for one gets
		// RESULT_CANCELED.
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_center)).setText(getIntent().getIntExtra("title_center", R.string.help));
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra("URL"));
	}
}
