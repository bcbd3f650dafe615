package com.mm.android.avnetsdk.param;

import java.util.List;

/**
 * onDownPos gives the number of files and the 1-based number of the one just finished.
 */
public interface IAV_DownFileListener {
	public int onDownPos(int count, int index);

	public void onRecordInfo(Object userdata, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> files);
}
