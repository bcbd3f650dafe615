/*
 * Keeps the reply body, every byte after the 32-byte header, in m_retBuffer; a reply of exactly 32
 * bytes gives an empty array.
 */
package com.mm.android.avnetsdk.protocolstack;

public class MediaAbilityGetResponse implements IPDU {

    public byte[] m_retBuffer;

    public MediaAbilityGetResponse() {
        m_retBuffer = null;
    }

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        int nRetBufLen = pbBuf.length;
        m_retBuffer = new byte[nRetBufLen-32];
        System.arraycopy(pbBuf, 32, m_retBuffer, 0, nRetBufLen-32);
        return true;
    }
}
