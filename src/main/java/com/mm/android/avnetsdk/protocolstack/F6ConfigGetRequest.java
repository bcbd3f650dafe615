/*
 * Builds a JSON request that asks the device for a named configuration. Serialize puts
 * mMethodName, plus the channel unless it is -1, into a "configManager.getConfig" call and adds
 * the sequence id and session number. The UTF-8 text is then placed after a 32-byte header.
 * m_session must hold at least four bytes: they are read as a little-endian int for the JSON and
 * also copied raw into the header.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class F6ConfigGetRequest implements IPDU {

    public String mMethodName;
    public int mChannelID;
    public int m_nSequenceID;
    public byte[] m_session;

    /**
     * -1 means no channel, and the JSON then omits the channel key.
     */
    public F6ConfigGetRequest() {
        mChannelID = -1;
    }

    /**
     * The first argument is not stored.
     */
    public F6ConfigGetRequest(String mrthod, int channelId, String methodName, int nSequenceID, byte[] session) {
        mChannelID = channelId;
        mMethodName = methodName;
        m_nSequenceID = nSequenceID;
        m_session = session;
    }

    @Override
    public byte[] Serialize() {
        JSONObject json;
        byte[] pbBuf = null;
        try {
            JSONObject params = new JSONObject();
            params.put("name", mMethodName);

            if (mChannelID != -1) {
                params.put("channel", mChannelID);
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(m_session);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Example: session bytes 01 00 00 00 give session 1 in the JSON.
            int session = byteBuffer.getInt(0);

            json = new JSONObject();
            json.put("method", "configManager.getConfig");
            json.put("params", params);
            json.put("id", m_nSequenceID);
            json.put("session", session);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {
            String strF6GetConfig = json.toString();
            byte[] push = strF6GetConfig.getBytes("utf-8");
            // Header layout: command at byte 0, body length at 4 and again at 16, sequence id at
            // 8, raw session bytes at 24..27, and the JSON from 32.
            int nTotalLen = 32 + push.length;
            pbBuf = new byte[nTotalLen];
            pbBuf[0] = (byte)0xf6;
            ExtByte.DWORD(pbBuf, 4, push.length);
            ExtByte.DWORD(pbBuf, 8, m_nSequenceID);
            ExtByte.DWORD(pbBuf, 16, push.length);
            System.arraycopy(m_session, 0, pbBuf, 24, 4);
            System.arraycopy(push, 0, pbBuf,32,push.length);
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
