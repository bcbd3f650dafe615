/*
 * Builds a config read as the JSON body {"method":"configManager.getConfig","params":{name,
 * channel},"id":sequence} behind a 32-byte header with command byte 0xf5.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewConfigGetRequest implements IPDU {

    public String m_cfgName;
    public int m_nChannel;
    public int m_nSequence;

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = null;
        try {
            JSONObject params = new JSONObject();
            params.put("name", m_cfgName);
            params.put("channel", m_nChannel);

            JSONObject json = new JSONObject();
            json.put("method", "configManager.getConfig");
            json.put("params", params);
            json.put("id", m_nSequence);

            byte[] body = json.toString().getBytes("utf-8");
            // The body length is written at both offset 4 and offset 16, and the sequence at
            // offset 8 as well as in the JSON id.
            pbBuf = new byte[32 + body.length];
            pbBuf[0] = (byte)0xf5;
            ExtByte.DWORD(pbBuf, 4, body.length);
            ExtByte.DWORD(pbBuf, 8, m_nSequence);
            ExtByte.DWORD(pbBuf, 16, body.length);
            System.arraycopy(body, 0, pbBuf, 32, body.length);
        } catch (JSONException e) {
            // Both exceptions can only occur before pbBuf is allocated, so a failure returns null.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
