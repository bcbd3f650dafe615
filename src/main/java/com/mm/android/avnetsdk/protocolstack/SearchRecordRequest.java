/*
 * Builds a record-search packet with command byte 0xa5. It carries the channel at byte 8, the
 * start time at 9–15, the record type and subtype at 16–17 and the continue flag at 19. A time
 * search adds a 7-byte end-time extension after the header. setParam must run before Serialize,
 * because the times are read without null checks.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.utilty.ExtByte;

public class SearchRecordRequest implements IPDU {
	private AV_Time m_startTime;
	private AV_Time m_endTime;
	private int m_nChannelID;
	private int m_nRecordType;
	private int m_nSubType = 0;
	private int m_continueFind = 0;

	private boolean m_bSearchByTime;
	private boolean m_newRecordProtocol = false;
	
	public void setParam(AV_Time startTime, AV_Time endTime, int nChannelID, int nRecordType, int nSubType, int bContinueFind, boolean bSearchByTime,boolean bSupportNewRecord){
		m_startTime = startTime;
		m_endTime = endTime;
		m_nChannelID = nChannelID;
		m_nRecordType = nRecordType;
		m_nSubType = nSubType;
		m_continueFind = bContinueFind;
		m_bSearchByTime = bSearchByTime;
		m_newRecordProtocol = bSupportNewRecord;
		
	}
	/* (non-Javadoc)
	 * @see com.mm.android.avnetsdk.protocolstack.IPDU#Serialize()
	 */
	@Override
	public byte[] Serialize() {
		int nExtLen = 0;
		if (m_bSearchByTime) {
			// Seven bytes hold a 2-byte year plus month, day, hour, minute and second.
			nExtLen = 7;
		} 	
		
		byte[] data = new byte[32 + nExtLen];
		data[0] = (byte) 0xa5;
		// channel 255 is sent as 0xFF, others are 1-based
		data[8] = m_nChannelID == 255 ? (byte) 0xFF : (byte) (m_nChannelID + 1);
	
		// The start year takes two bytes, and the other time fields are each cut to one byte.
		ExtByte.SHORT(data, 9, m_startTime.nYear);
		data[11] = (byte) m_startTime.nMonth;
		data[12] = (byte) m_startTime.nDay;
		data[13] = (byte) m_startTime.nHour;
		data[14] = (byte) m_startTime.nMinute;
		data[15] = (byte) m_startTime.nSecond;
		data[16] = (byte) m_nRecordType;
		data[17] = (byte) m_nSubType;
		data[19] = (byte) m_continueFind;
		// Type 9 rewrites byte 16 to 0 under the new record protocol and to 6 otherwise, and sets
		// byte 25 to 0x10 in both cases.
		if(m_nRecordType==9)
		{
			
			if(m_newRecordProtocol)
			{
				 data[16]=0;
				 data[25] = (byte) 0x10;
			}else
			{
				data[16]=6;
				data[25] = (byte) 0x10;
			}
			
		}
		if (m_bSearchByTime) {		
			// The extension length, 7, is written at offset 4 only for time searches, and is 0
			// otherwise.
			ExtByte.DWORD(data, 4, nExtLen);
			
			ExtByte.SHORT(data, 32, m_endTime.nYear);
			data[34] = (byte) m_endTime.nMonth;
			data[35] = (byte) m_endTime.nDay;
			data[36] = (byte) m_endTime.nHour;
			data[37] = (byte) m_endTime.nMinute;
			data[38] = (byte) m_endTime.nSecond;
			// This runs last, so a time search always sends 6 in byte 16, overriding both the
			// caller's type and the type-9 rewrite.
			data[16] =6;			
		}
		
		return data;
	}

	/* (non-Javadoc)
	 * @see com.mm.android.avnetsdk.protocolstack.IPDU#Deserialize(byte[])
	 */
	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
