/*
 * Parses search results by giving the body after the 32-byte header to native helpers, which fill
 * an array of DIRINFO2 records. Byte 16 of the header picks which struct size and fill routine are
 * used.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;

public class SearchRecordResponse implements IPDU {
	private static final int HEADER_LENGTH = 32;
	public DIRINFO2[] m_searchResult = null;

	/* (non-Javadoc)
	 * @see com.mm.android.avnetsdk.protocolstack.IPDU#Serialize()
	 */
	@Override
	public byte[] Serialize() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.mm.android.avnetsdk.protocolstack.IPDU#Deserialize(byte[])
	 */
	@Override
	public boolean Deserialize(byte[] serialize) {
		// A null or empty buffer yields false and leaves m_searchResult unchanged.
		if ((serialize == null) || (serialize.length == 0)) {
			return false;
		}
		int nBufLen = serialize.length - HEADER_LENGTH;
		int nSizeofDirInfo2 = 0;
	    // 0x0F selects struct size 6 with getDirInfo3, and any other value selects size 5 with
	    // getDirInfo.
	    if (serialize[16] ==0x0F)
        {	   
	    	nSizeofDirInfo2=NativeProtocolHelper.getStructSize(6);
            // Only whole records count; if the reported size were 64, a 200-byte body would give 3
            // entries.
            m_searchResult = new DIRINFO2[nBufLen / nSizeofDirInfo2];
            NativeProtocolHelper.getDirInfo3(serialize, HEADER_LENGTH, nBufLen, m_searchResult);            
        } else
        {	
        	nSizeofDirInfo2= NativeProtocolHelper.getStructSize(5);
        	m_searchResult = new DIRINFO2[nBufLen / nSizeofDirInfo2];        	
        	NativeProtocolHelper.getDirInfo(serialize, HEADER_LENGTH, nBufLen,
    				m_searchResult);
        }
		
		return true;
	}
}
