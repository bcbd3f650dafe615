package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.AudioFormatRequest;
import com.mm.android.avnetsdk.protocolstack.AudioFormatResponse;
import com.mm.android.avnetsdk.protocolstack.SessionRequest;
import com.mm.android.avnetsdk.protocolstack.SessionResponse;

public class CConfigFuncMdl extends CFuncMdl
{
    private int m_ChnNameProtocolVer = 0;
    public int getChnNameProtolcolVer()
    {
        return m_ChnNameProtocolVer;
    }
    public void setChnNameProtolcolVer(int nVer)
    {
        m_ChnNameProtocolVer = nVer;
    }
    
    /* ####################################################################### */
    /* ########################## function query talk format ################### */
    /* ######################################################################## */
    public boolean AV_QueryTalkFormat(AV_HANDLE hLoginID, AV_IN_TalkFormat pstInTalkFormat, AV_OUT_TalkFormat pstOutTalkFormat)
    {
        boolean bRet = false;
        if (null == hLoginID || null == pstInTalkFormat || null == pstOutTalkFormat)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }

        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return bRet;
        }

        // Blocks up to the configured wait time. On success each reported audio format is appended
        // to pstOutTalkFormat.lstAudioFormat, which is not cleared first.
        AudioFormatRequest afReq = new AudioFormatRequest();
        COperate op = new COperate(OpType.REQ_SI_AUDIO_TALK_FORMAT);
        
        op.setSendPDU(afReq);
        op.setRecvPDU(new AudioFormatResponse());
        int nRet = device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);

        if (nRet >= 0)
        {
            AudioFormatResponse afRep = (AudioFormatResponse)op.getRecvPDU();
            for (int i = 0; i < afRep.m_audioFormatCount; i++)
            {
                pstOutTalkFormat.lstAudioFormat.add(afRep.m_audioFormat[i]);
            }
        }

        return (nRet >= 0) ? true : false;
    }
    
    /* #####################################################################
     * ######################   Media Configuration   ######################
     * #####################################################################
     */
    /**
     * the function is setup talk<br>
     * @param device the device to set up the session with.<br>
     * @param nChannelID the number of the current channel.<br>
     * @param stuConnParam the description of connect param before talk.<br>
     */
    public boolean SetupSession(CDevice device, int nChannelID, Afk_connect_param_t stuConnParam)
    {
        boolean bRet = false;
        if (null == device)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }

        // Devices at protocol version 6 or above must grant a connection. A failed or timed-out
        // request, or a FaultCode other than "OK", returns false. Older devices are reached at the
        // device's own address and port, with the channel number as the connection id.
        if (device.getDevInfo().protocol_version >= 6)
        {
            SessionRequest sReq = new SessionRequest(nChannelID);
            SessionResponse sRep = new SessionResponse();
            COperate op = new COperate(OpType.EXT_Dahua_Device_Network_ControlConnection_Passive);
            op.setSRPDU(sReq, sRep);
            int nRet = device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
            if (0 == nRet)
            {
                if (!sRep.mMap.get("FaultCode").equals("OK"))
                {
                    return bRet;
                }
                else
                {
                    stuConnParam.strSevIp = device.getDevIp();
                    String strPort = sRep.mMap.get("Port");
                    // Port and ConnectionID may be absent from the reply; a missing key leaves
                    // that field of stuConnParam unchanged. A non-numeric value makes
                    // Integer.parseInt throw.
                    if (strPort != null)
                    {
                        stuConnParam.nSevPort = Integer.parseInt(strPort);
                    }
                    
                    String strID = sRep.mMap.get("ConnectionID");
                    if (strID != null)
                    {
                        stuConnParam.nConnectID = Integer.parseInt(strID);
                    }
                    
                    // userdata is set to the device on both protocol paths.
                    stuConnParam.userdata = device;
                }
            }
            else
            {
                return bRet;
            }
        }
        else
        {
            stuConnParam.strSevIp = device.getDevIp();
            stuConnParam.nSevPort = device.getDevPort();
            stuConnParam.nConnectID = nChannelID;
            stuConnParam.userdata = device;
        }
           
        return true;
    }
    
    /**
     * the function is to set device's config<br>
     * @param hLoginID, the current logic handle between device and host.<br>
     * @param inParam: the config item need to be set.<br>
     * @param outParam: output param.<br>
     * @return if success, true will be returned .<br>
     */
    public boolean AV_SetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam)
    {
        boolean bRet = false;
        // NORMAL_CFG and SYS_CFG skip these null checks, so a null inParam.value is passed on to
        // their config objects.
        if (inParam.type != E_ConfigType.NORMAL_CFG && inParam.type != E_ConfigType.SYS_CFG)
        {
            if (null == hLoginID || null == inParam || null == inParam.type || null == inParam.value)
            {
                CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
                return bRet;
            }
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return bRet;
        }
        
        // A type with no config class leaves configObj null, and false is returned without setting
        // a last error.
        IConfig configObj = getConfigObj(inParam.type);
        bRet = false;
        if (null != configObj)
        {
            bRet = configObj.setConfig(device, inParam, outParam);
        }
        
        return bRet;
    }

    /**
     * the function is get device's config<br>
     * @param hLoginID, the current logic handle between device and host.<br>
     * @param inParam the config kind and request details.<br>
     * @param outParam the output param.  <br>
     * @return if success, true will be returned <br>
     */
    public boolean AV_GetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam)
    {
        // Unlike the set path, get checks hLoginID, inParam and type for every config type.
        boolean bRet = false;
        if (null == hLoginID || null == inParam || null == inParam.type)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return bRet;
        }
        
        IConfig configObj = getConfigObj(inParam.type);
        bRet = false;
        if (null != configObj)
        {
            bRet = configObj.getConfig(device, inParam, outParam);
        }
        
        return bRet;
    }
    
    /**
     * A new config object is created on every call, so none keeps state between calls. Types not
     * listed return null.
     */
    private IConfig getConfigObj(E_ConfigType type)
    {
        IConfig configObj = null;
        switch (type)
        {
        case NORMAL_CFG :
            configObj = new CNormalConfig();
            break;
            
        case CHANNEL_NAME :
            configObj = new CChannelNameConfig();
            break;
            
        case MEDIA_CAPABILITY :
            configObj = new CMediaAbility();
            break;
            
        case SYS_CFG :
            configObj = new SysConfig();
            break;
            
        case MMS_CFG :
            configObj = new CSMSConfig();
            break;
        }
        
        return configObj;
    }
    
    /**
     * the function is to get device's config<br>
     * @param hLoginID, the current logic handle between device and host.<br>
     * @param inParam,input param.<br>
     * @param outParam,output param.<br>
     * @return if success, true will be returned;else false.<br>
     */
    public boolean AV_GetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam)
    {
        boolean bRet = false;
        if (null == hLoginID || null == inParam || null == inParam.strCfgName)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return bRet;
        }
        
        CNewConfig config = new CNewConfig();
        bRet = config.getNewConfig(device, inParam, outParam);

        return bRet;
    }
    /**
     * the function is to set device's config<br>
     * @param hLoginID, the current logic handle between device and host.<br>
     * @param inParam: config input, including the buffer to set.<br>
     * @param outParam: output param.<br>
     * @return if success, true will be returned ;else false.<br>
     */
    public boolean AV_SetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam)
    {
        boolean bRet = false;
        // Setting also requires setBuffer, which the get path does not check.
        if (null == hLoginID || null == inParam || null == inParam.strCfgName || null == inParam.setBuffer)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return bRet;
        }
        
        CNewConfig config = new CNewConfig();
        bRet = config.setNewConfig(device, inParam, outParam);

        return bRet;
    }
    
    /**
     * the function is to get device's extension config <br>
     * @param hLoginID, the current logic handle between device and host.<br>
     * @param pstInParam, input param describe. <br>
     * @param pstOutParam, output param describe. <br>
     * @return if success,true will be returned, else false. <br>
     */
    public boolean AV_GetNewDeviceConfigEx(AV_HANDLE hLoginID, AV_IN_NewConfigEx pstInParam, AV_OUT_NewConfigEx pstOutParam)
    {
        boolean bRet = false;
        if (null == hLoginID || null == pstInParam || null == pstInParam.strCfgName)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return bRet;
        }
        
        // Only "PlayDisclaimer" is handled. Any other name returns false without setting a last
        // error.
        if ("PlayDisclaimer".equals(pstInParam.strCfgName))
        {
            CPlayDisclaimerConfig config = new CPlayDisclaimerConfig();
            bRet = config.getConfig(device, pstInParam, pstOutParam);
        }

        return bRet;
    }
}
