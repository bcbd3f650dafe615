/*
 * Reads a generic reply by taking byte 12 as the return code; bOK is true only when that byte is
 * zero. Deserialize always returns true and leaves bRetResult and value unchanged.
 */
package com.mm.android.avnetsdk.protocolstack;

public class F6CommonResponse implements IPDU {

    public boolean bOK;
    public byte nRetCode;
    public boolean    bRetResult;

    public Object value;

    public F6CommonResponse(){
        bOK = false;
        nRetCode = 0;
        bRetResult = false;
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
