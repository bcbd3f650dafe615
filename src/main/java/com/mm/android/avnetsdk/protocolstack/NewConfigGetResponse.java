/*
 * Keeps everything after the 32-byte header as the raw config reply; a 32-byte reply gives an
 * empty buffer.
 */
package com.mm.android.avnetsdk.protocolstack;

public class NewConfigGetResponse implements IPDU {

    public byte[] m_buffer;

    public NewConfigGetResponse() {
        m_buffer = null;
    }

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        int nRetBufLen = pbBuf.length;
        m_buffer = new byte[nRetBufLen-32];
        System.arraycopy(pbBuf, 32, m_buffer, 0, nRetBufLen-32);
        return true;
    }
}
