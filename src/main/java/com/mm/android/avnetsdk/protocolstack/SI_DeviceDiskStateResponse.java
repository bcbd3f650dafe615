/*
 * Decodes the disk state reply into one ClassDevDiskState per disk.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDiskState;
import com.mm.android.avnetsdk.utilty.ExtByte;

public class SI_DeviceDiskStateResponse implements IPDU {
	public ClassDevDiskState[] m_diskStates = null;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE + 4)
			return false;
		// Body: DWORD count, then 16 bytes per disk: volume, free space (MB), status, disk number.
		int nCount = ExtByte.getDWORD(aSerialize, 32);
		// The claimed count is capped by the records that fit: a 68-byte reply holds (68 - 36) /
		// 16 = 2, so a count of 5 yields 2 entries.
		int nMax = (aSerialize.length - 36) / 16;
		if (nCount > nMax)
			nCount = nMax;
		m_diskStates = new ClassDevDiskState[nCount];
		for (int i = 0; i < nCount; i++) {
			int nOff = 36 + i * 16;
			ClassDevDiskState state = new ClassDevDiskState();
			state.dwVolume = ExtByte.getDWORD(aSerialize, nOff);
			state.dwFreeSpace = ExtByte.getDWORD(aSerialize, nOff + 4);
			state.dwStatus = ExtByte.getDWORD(aSerialize, nOff + 8);
			// The disk number is a signed byte; bytes 13..15 of each record are not read.
			state.bDiskNum = aSerialize[nOff + 12];
			m_diskStates[i] = state;
		}
		return true;
	}
}
