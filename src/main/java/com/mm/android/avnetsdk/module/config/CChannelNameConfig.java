/*
 * Reads and writes a device's channel names. getConfig waits for the device's reply, returns the
 * names and stores the reply's protocol version on the device. setConfig sends a name array built
 * with that stored version. Deleting is not handled and always returns false.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.protocolstack.ChannelNameGetRequest;
import com.mm.android.avnetsdk.protocolstack.ChannelNameGetResponse;
import com.mm.android.avnetsdk.protocolstack.ChannelNameSetRequest;

public class CChannelNameConfig implements IConfig
{
    public boolean setConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam)
    {
        boolean bRet = false;
        if (!(inParam.value instanceof String[]))
        {
            //返回参数错误
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }
        
        String[] strChnNames = (String[])inParam.value;
        // The array must hold one name per channel, for example four names for a device reporting
        // channelcount 4. Any other length is rejected.
        if (strChnNames.length != device.getDevInfo().channelcount)
        {
            //返回参数错误
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }

        // This version is whatever the last getConfig stored, so calling getConfig first puts the
        // device's reported version into the request.
        int nProVer = device.getChnCfgProVersion();
        ChannelNameSetRequest pduReq = new ChannelNameSetRequest(strChnNames, nProVer);
        pduReq.mChannelNames = strChnNames;
        pduReq.mType = nProVer;
        
        COperate op = new COperate();
        op.setSendPDU(pduReq);
        // Not awaited: true only means the operation was queued with result 0, not that the device
        // applied the names.
        int nRet = device.pushOperate(op);
        if (0 == nRet)
        {
            bRet = true;
        }
        return bRet;
    }
    
    public boolean getConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam)
    {
        boolean bRet = true;
        ChannelNameGetRequest pduReq = new ChannelNameGetRequest();
        ChannelNameGetResponse pduRep = new ChannelNameGetResponse();
        COperate op = new COperate(OpType.REQ_CFG_GET_CHANNEL_NAME);
        op.setSRPDU(pduReq, pduRep);
        
        // Blocks up to the configured wait time. A timeout or failed push returns false and leaves
        // outParam untouched.
        int nRet = device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
        if (0 != nRet)
        {
            bRet = false;
            return bRet;
        }
        
        outParam.value = pduRep.m_strChnNames;
        device.setChnCfgProVersion(pduRep.m_nProVer);
        
        return bRet;
    }
    
    public boolean delConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam)
    {
        boolean bRet = false;
        return bRet;
    }
}
