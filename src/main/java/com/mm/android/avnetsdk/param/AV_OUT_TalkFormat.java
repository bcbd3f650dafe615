/*
 * lstAudioFormat starts as an empty linked list, ready for appends.
 */
package com.mm.android.avnetsdk.param;

import java.util.LinkedList;
import java.util.List;

public class AV_OUT_TalkFormat {
	public List<AV_Audio_Format> lstAudioFormat = new LinkedList<AV_Audio_Format>();
}
