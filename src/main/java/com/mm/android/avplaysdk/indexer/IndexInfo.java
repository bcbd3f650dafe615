package com.mm.android.avplaysdk.indexer;

public class IndexInfo {
	/**
	 * Same seconds scale as setPlayPos, so times compare directly.
	 */
	public int		nDateTime;		// seconds, as ProtocolDefine.getSeconds
	public long		nFilePos;		// offset of the I-frame in the file; < 0 reports the time only
}
