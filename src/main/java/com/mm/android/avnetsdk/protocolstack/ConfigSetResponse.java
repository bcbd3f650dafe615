/*
 * Reads the result of a configuration write: if byte 8 is zero, nResultCode becomes 0 and true is
 * returned; otherwise nResultCode keeps its initial 1 and false is returned.
 */
package com.mm.android.avnetsdk.protocolstack;

public class ConfigSetResponse implements IPDU {

    public int nResultCode ;

    public ConfigSetResponse() {
        nResultCode = 1;
    }

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        if(pbBuf[8] == 0) {
            nResultCode = 0;
            return true;
        }
        return false;
    }
}
