package com.mm.android.ui.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size and the grid's edit mode. The system metrics stand until init runs, so screens
 * created before the home grid still get usable sizes.
 */
public class Configure {
	/**
	 * DragGrid sets this on a long press and never clears it.
	 */
	public static boolean isEditMode = false;
	public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
	public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
	public static float screenDensity = Resources.getSystem().getDisplayMetrics().density;

	/**
	 * The fields are static, so the activity's display metrics replace the system values for every
	 * screen from here on.
	 */
	public static void init(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDensity = dm.density;
	}
}
