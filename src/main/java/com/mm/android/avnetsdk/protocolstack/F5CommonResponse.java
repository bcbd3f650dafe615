/*
 * Reads the common result code at byte 12 of a reply; Deserialize always returns true, so callers
 * must check bOK or nRetCode.
 */
package com.mm.android.avnetsdk.protocolstack;

public class F5CommonResponse implements IPDU {

    public boolean bOK;
    public byte nRetCode;

    public F5CommonResponse(){
        bOK = false;
        nRetCode = 0;
    }

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        bOK = pbBuf[12] == 0;
        nRetCode = pbBuf[12];
        return true;
    }
}
