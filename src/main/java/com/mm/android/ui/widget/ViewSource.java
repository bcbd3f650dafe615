package com.mm.android.ui.widget;

/**
 * One tile of the home grid. id "0" with bDefault set is the add tile.
 */
public class ViewSource {
	public String id;
	public String name;
	public int resId;
	/**
	 * False by default, so every tile can be dragged unless it is marked.
	 */
	public boolean bDefault = false;
}
