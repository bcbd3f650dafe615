/*
 * Launches FunctionGridActivity on a fixed 360 by 720 dp screen with ShadowXml and native
 * graphics, so drawing yields real pixels. It then draws the decor view into an ARGB_8888 bitmap
 * of the same size and writes it out as a lossless PNG.
 */
package com.mm.android.direct.boshilite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the launcher activity and saves its first screen as target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowXml.class, qualifiers = "w360dp-h720dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		FunctionGridActivity activity = Robolectric.setupActivity(FunctionGridActivity.class);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, because FileOutputStream does not create parent
		// directories.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
