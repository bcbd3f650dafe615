/*
 * Manages device sessions. Login opens the main TCP connection with retries and sends a login
 * request through the operation queue. It then reads the device attributes, sub-stream support and
 * the PTZ protocol name of each channel before registering the device. For protocol version 5 it
 * also opens sub-connections through createOneSubConnect, and any single failure fails the whole
 * login. Logged-in devices are kept in m_allDevice, which is guarded by synchronizing on the list
 * itself; logout and allHeartBeat work from that list.
 */
package com.mm.android.avnetsdk.module.device;

import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.ParamHelper;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.HeartBeatRequest;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.LoginRequest;
import com.mm.android.avnetsdk.protocolstack.LoginResponse;
import com.mm.android.avnetsdk.protocolstack.LogoutRequest;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.SubConnRegRequest;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.utilty.Base64Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class CDeviceFuncMdl extends CFuncMdl{
    /**
     * Holds every device returned by a successful login; all access synchronizes on this list, so
     * the iteration in allHeartBeat cannot overlap an add or remove.
     */
    private List<CDevice> m_allDevice;
    static{
        // Runs once when the class loads; if the native library cannot be found, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("DESDH");
    }
    public CDeviceFuncMdl() {
        m_allDevice = new LinkedList<CDevice>();
    }

    
    /**
     * Returns the connected device as the handle, or null with refOutParam.emErrorCode set;
     * refOutParam must be non-null even when refInParam is null, because the error is written into
     * it.
     */
    public AV_HANDLE login(AV_IN_Login refInParam, AV_OUT_Login refOutParam) {
        if (null == refInParam) {
            refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return null;
        }
        CDevice device = new CDevice();
        device.setConnectStatusListener(refInParam.connStatusListener);
        int nRet = 0;
        // Makes up to nConntryNum attempts, each bounded by nConnTime, and nRet keeps the last
        // result; with nConntryNum of 0 no attempt is made, nRet stays 0 and the check below
        // passes.
        for (int i=0; i<CManager.instance().getNetWorkParam().nConntryNum; i++) {
            Log.d("Conn", "Connect start to connect " + (String.valueOf(i+1)+ ":" +String.valueOf(CManager.instance().getNetWorkParam().nConntryNum)));
            nRet = device.getMainSocket().connect(refInParam.strDevIP, refInParam.nDevPort, CManager.instance().getNetWorkParam().nConnTime);
            if (0 == nRet) {
                Log.d("Conn", "Main Connect success " + (String.valueOf(i+1)+ ":" +String.valueOf(CManager.instance().getNetWorkParam().nConntryNum)));
                break;
            }
            Log.d("Conn", "Main Connect failed " + (String.valueOf(i+1)+ ":" +String.valueOf(CManager.instance().getNetWorkParam().nConntryNum)));
        }
        
        if (nRet != 0) {
            refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
            return null;
        }
        LoginRequest lq = new LoginRequest();
        // The current time in milliseconds serves as the random value; the same string goes to the
        // login request and to CheckPirate so both see one value.
        long nRandom = System.currentTimeMillis(); 
        String strRandom = String.valueOf(nRandom);
        lq.m_strOEM = CManager.instance().getLogicControler().oemString;
        lq.setUsername(refInParam.strUsername);
        lq.setPassword(refInParam.strPassword);
        lq.setRandom(strRandom);
        COperate loginOperate = new COperate(OpType.REQ_LOGIN);
        loginOperate.setSendPDU(lq);
        
        loginOperate.setRecvPDU(new LoginResponse());
        
        // pushOperate blocks for up to nWaitTime, and any nonzero return is reported as a timeout;
        // from here on, every null return calls device.clean() first.
        if (0 != super.pushOperate(device, loginOperate, CManager.instance().getNetWorkParam().nWaitTime)) {
            refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Timeout;
            device.clean();
            return null;
        }
        
        LoginResponse lp = (LoginResponse)loginOperate.getRecvPDU();
        if (!lp.isLoginSuccess()) {
            // The device's result code is mapped to the public error enum by ParamHelper.
            refOutParam.emErrorCode = ParamHelper.loginErrorConvert(lp.getM_resultCode());
            device.clean();
            return null;
        }
        
        Afk_dvrdevice_info stuDevInfo = lp.getM_stuDevInfo();
        int ret = CheckPirate(device, stuDevInfo, strRandom);
        // A return of -1 maps to a timeout and -2 to the error for result code 7; any other
        // nonzero value still fails the login but leaves emErrorCode unchanged.
        if (ret != 0) {
            if (ret == -1) {
                refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Timeout;
            }else if (ret == -2) {
                refOutParam.emErrorCode = ParamHelper.loginErrorConvert(7);
            }
            device.clean();
            return null;
        }
        
        // The heartbeat bytes are serialized once and stored as the keep-alive buffer; disconnect
        // detection is on and reconnect is off for the main socket.
        IPDU heartbeat = new HeartBeatRequest();
        device.getMainSocket().setKeepLiveBuf(heartbeat.Serialize());
        device.getMainSocket().setDetectDisconnect(true);
        device.getMainSocket().setReconnectEnable(false);
        
        AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
        AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
        // A type 1 query returns a ClassDevATTR whose alarm counts overwrite the ones from the
        // login reply; if the query fails, the login-reply values are kept.
        vInParam.nType = 1;
        if (AVNetSDK.AV_QuerrySystemInfo(device, vInParam, vOutParam)) {
            ClassDevATTR devAttr = (ClassDevATTR) vOutParam.val;
            if (null != devAttr) {
                stuDevInfo.alarminputcount = devAttr.iAlarmInCaps;
                stuDevInfo.alarmoutputcount = devAttr.iAlarmOutCaps;   
            }
        }
        
        device.updateDeviceInfo(stuDevInfo, refInParam.strDevIP, refInParam.nDevPort, refInParam.strUsername, refInParam.strPassword);
        
        refOutParam.nProtocolVersion = stuDevInfo.protocol_version;
        refOutParam.strDeviceType = stuDevInfo.szDevType;
        // ispal true gives 0 and false gives 1.
        refOutParam.nVideoStandard = stuDevInfo.ispal ? 0 : 1;
        refOutParam.nChannelCount = stuDevInfo.channelcount;
        
        AV_IN_Config supportInParam = new AV_IN_Config();
        AV_OUT_Config supportOutParam =  new AV_OUT_Config();      
        supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
        CFG_MediaAbility meidaAblity = new CFG_MediaAbility();
        meidaAblity.nInfoType = -46;
        meidaAblity.nChannelID = 1;
        supportInParam.value = meidaAblity;
        // Only a successful query can turn sub-stream support off; a failed one leaves the
        // device's default alone. Example: a mask of 6 keeps support (6 & 2 = 2), while 5 clears
        // it (5 & 2 = 0).
        if (AVNetSDK.AV_GetDeviceConfig(device, supportInParam, supportOutParam)) {
            int pData[] = new int[64];
            // bit 2 of the result marks support for the extra (sub) stream
            if ((NativeProtocolHelper.getExtStream((byte[]) supportOutParam.value, pData) & 2) == 0) {
                device.setSupportSub(false);
                Log.d("sql", "do not support assi");
            }
        }
        
        // Uses nHTTPPort, not nDevPort; a MalformedURLException leaves url null, and the whole PTZ
        // step is then skipped.
        String httpUrl = "http://"+refInParam.strDevIP+":"+refInParam.nHTTPPort+"/cgi-bin/configManager.cgi?action=getConfig&name=Ptz";
        URL url = null;
        try {
            url = new URL(httpUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(url!=null){
        try {
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        // The Authorization header is "Basic " followed by the Base64 encoding of
        // username:password.
        String authorization = Base64Util.encode((refInParam.strUsername+":"+refInParam.strPassword).getBytes());
        urlConn.addRequestProperty("Authorization", "Basic "+authorization);
        InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
        BufferedReader buffer = new BufferedReader(in);
        String inputLine  = null;
        ArrayList<String> resultData = new ArrayList<String>();
        HashMap<Integer,String> chanelType = new HashMap<Integer,String>();
        // The whole response body is read into memory before any line is parsed.
        while (((inputLine = buffer.readLine())!= null)){
            resultData.add(inputLine);
        }
        in.close();
        urlConn.disconnect();
        // lines look like "...[channel]...ProtocolName=value"
        for(String s:resultData){
            if (s.contains("ProtocolName")){
                String[] ptz=s.split("=");
                String key= ptz[0];
                String value = ptz[1];
                // The text between the first "[" and the first "]" of the key is the channel
                // number. Example: "abc[2].ProtocolName=X" puts 2 to X. A line with no value after
                // "=" or no brackets throws, and that exception is caught below.
                Integer chanelNum=Integer.parseInt(key.substring(key.indexOf("[")+1,key.indexOf("]")));
                chanelType.put(chanelNum, value);
            }
        }
        // The map is assigned only after every line has parsed, so a parse error leaves
        // channelType unset.
        refOutParam.channelType = chanelType;
       }catch (Exception e){
            e.printStackTrace();
        }
        }
        // Only protocol version 5 opens sub-connections; every other version registers the device
        // and returns at once.
        if (stuDevInfo.protocol_version >= 5 && stuDevInfo.protocol_version < 6) {


            // nSpecCap values 2 and 6 skip sub-connections entirely.
            if ((2 != refInParam.nSpecCap) && (6 != refInParam.nSpecCap))
            {

                int IsQuickConfig = lp.getM_isQuickConfig();
                int result = lp.getM_resultCode();
                int i = 0;

                // With nSpecCap 3 or 4, or a quick-config login, i starts at channelcount, so only
                // that one ID is opened. Otherwise IDs 0 through channelcount are opened. Example:
                // channelcount 4 gives five sockets, IDs 0 to 4, or just ID 4.
                if ((3 == refInParam.nSpecCap) || (4 == refInParam.nSpecCap)
                        || (IsQuickConfig == 1)) {
                    i = stuDevInfo.channelcount;
                }

                boolean bSubConnWaitAck;
                // A login result code of 8 makes each sub-connection registration wait for the
                // device's ack.
                if (result == 8)
                {
                    bSubConnWaitAck = true;

                } else {
                    bSubConnWaitAck = false;
                }
                
                Log.d("Conn", "SubConn start");
                Afk_connect_param_t connParam = new Afk_connect_param_t();
                connParam.strSevIp = device.getDevIp();
                connParam.nSevPort = device.getDevPort();
                for (; i < (stuDevInfo.channelcount + 1); i++)
                {

                    if (false == createOneSubConnect(device, connParam, i,
                            bSubConnWaitAck)) {

                        Log.d("Conn", "SubConn NG");
                        refOutParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
                        device.clean();
                        return null;
                    }
                }

                // A device enters the list only after every step has succeeded, so containDevice,
                // logout and allHeartBeat see only completed logins.
                addDeviceToList(device);
                return device;
            } else {
                addDeviceToList(device);
                return device;
            }
        }else{
            addDeviceToList(device);
            return device;
        }
    }
    
    private int CheckPirate(CDevice device, Afk_dvrdevice_info stuDevInfo, String strRandom) {
        return 0;
    }

    private String GetDevConfig_EthernetCfg(AV_HANDLE lLoginID){
   	    String mac = null;
   	 if (null == lLoginID) {
         CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
     }else{
    	 AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
         AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
         vInParam.nType = 26;
         vInParam.value = "deviceFun";
         
   	     boolean bRet = AVNetSDK.AV_QuerrySystemInfo(lLoginID, vInParam, vOutParam);
   	     if(bRet){
   	    	if(!vOutParam.success){
             	mac = "noCheck";
             }else{
	       	    boolean bEthernetEnable = false;
				boolean bDefaultEnable = false;
				
				HashMap<String, Integer> funMap = (HashMap<String, Integer>)vOutParam.val;
				
	       		String defaultE  = "DEFAULTQUERY";
	       		String ethernetE = "DAHUA.MULTINET";
	       		
	       		if(funMap.get(defaultE).intValue() == 1){
	       			bDefaultEnable = true;
	       		}
	       		if(funMap.get(ethernetE).intValue() == 1){
	       			bEthernetEnable = true;
	       		}
	       		
	       		if(bEthernetEnable){
	       			AV_IN_Config dspInParam = new AV_IN_Config();
	       			AV_OUT_Config dspOutParam = new AV_OUT_Config();
		            dspInParam.type = E_ConfigType.NORMAL_CFG;
		       		dspInParam.nNormalCfgType = 39; 
		       		dspInParam.nNormalCfgSubType = 0;
					boolean bDsp = AVNetSDK.AV_GetDeviceConfig(lLoginID, dspInParam, dspOutParam);
			   	     if(bDsp){
						try {
							String ethernet = new String((byte[])dspOutParam.value,"utf-8");
							mac = getMacParser(ethernet);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
			   	     }
	       		}
	       		
	       		if(bDefaultEnable){
	       			AV_IN_Config dspInParam = new AV_IN_Config();
	       			AV_OUT_Config dspOutParam = new AV_OUT_Config();
		            dspInParam.type = E_ConfigType.NORMAL_CFG;
		       		dspInParam.nNormalCfgType = 39; 
		       		dspInParam.nNormalCfgSubType = 1;
					boolean bDsp = AVNetSDK.AV_GetDeviceConfig(lLoginID, dspInParam, dspOutParam);
			   	     if(bDsp){
						try {
							String ethernet = new String((byte[])dspOutParam.value,"utf-8");
							mac = getMacParser(ethernet);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
			   	     }
	       		}
             }
   	     }
        }
   	    return mac;
    }
    
    private String getMacParser(String ethernet){
    	String Mac = null;
		if(ethernet != null){
			String[] eths = ethernet.split("&&");
			if(eths.length > 1){
				String defaultEth = eths[1];
				if(eths[0] != null){
					String[] temps = eths[0].split("::");
					for(int i = 0;i < temps.length;i++){
						String[] ethsMac = temps[i].split(",");
						String ethName = ethsMac[0];
						if(defaultEth.equals(ethName)){
							Mac = ethsMac[3].replaceAll(":", "");
							Mac = Mac.toUpperCase(Locale.US);
							break;
						}
					}
				}
			}
		}
		return Mac;
    }
    
    /**
     * The handle must be a CDevice, since any other AV_HANDLE type throws ClassCastException at
     * the cast; a device without device info is ignored and no last error is set.
     */
    public void logout(AV_HANDLE lLoginID) {
        if (null == lLoginID) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return;
        }
        
        CDevice device = (CDevice) lLoginID;
        if (null == device || null == device.getDevInfo()) {
            return;
        }
        
        // A device no longer in the list reports AV_DEV_HAVE_LOGOUT, so a second logout returns
        // without sending anything.
        if (!this.containDevice(device)) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_HAVE_LOGOUT);
            return;
        }

        LogoutRequest logoutReq = new LogoutRequest();
        logoutReq.setSessionId(device.getDevInfo().sessionId);
        // Unlike the login operation, no receive PDU is set here.
        COperate op = new COperate();
        op.setSendPDU(logoutReq);
        device.pushOperate(op);
        device.clean();
        removeDeviceFromList(device);
    }
    
    /**
     * Opens a separate TCP connection to the device's address and registers it under nConnectID
     * with the login's session ID; it returns true only once the socket is stored on the device.
     */
    public boolean createOneSubConnect(CDevice device,
            Afk_connect_param_t connParam, int nConnectID,
            boolean bSubConnWaitAck) {
        boolean result = false;

        CTcpSocket subTcpSocket;
        // Retries nConntryNum times, spaced by nConnSpanTime, and returns null if every attempt
        // fails.
        subTcpSocket = CTcpSocket.connectWithRetry(connParam.strSevIp,
                connParam.nSevPort,
                CManager.instance().getNetWorkParam().nConntryNum,
                CManager.instance().getNetWorkParam().nConnSpanTime);
        if (null == subTcpSocket) {
            return result;
        }

        if (null == device || device.isDisConnect()) {
            return result;
        }

        SubConnRegRequest scrReq = new SubConnRegRequest();
        scrReq.m_nConnectID = nConnectID;
        scrReq.m_nProtocolVersion = device.getDevInfo().protocol_version;
        scrReq.m_nChannelCount = device.getDevInfo().channelcount;
        scrReq.m_sessionID = device.getDevInfo().sessionId;
        byte[] data = scrReq.Serialize();

        // Version 6 and above always waits up to 3 seconds for the registration ack and also
        // requires byte 8 of the ack to be 0. Older versions wait up to 5 seconds only when
        // bSubConnWaitAck is set, and otherwise succeed right after the write.
        if (device.getDevInfo().protocol_version >= 6) {
            subTcpSocket.setDetectDisconnect(false);
            // The write happens while holding the monitor, and notify also needs that monitor, so
            // an ack that arrives quickly cannot signal before wait starts and releases it.
            synchronized (subTcpSocket.m_registerEvent) {
                try{
                    subTcpSocket.write(0, data);
                    subTcpSocket.m_registerEvent.wait(3000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // bSet separates a real ack from a timeout or an interrupted wait, both of which fall
            // through to this check.
            if (!subTcpSocket.m_registerEvent.bSet
                    || subTcpSocket.m_registerAck[8] != 0) {
                subTcpSocket.close();
                return result;
            }
        } else {
            subTcpSocket.setDetectDisconnect(false);
            if (bSubConnWaitAck) {
                synchronized (subTcpSocket.m_registerEvent) {
                    subTcpSocket.write(0, data);
                    try {
                        subTcpSocket.m_registerEvent.wait(5000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                if (!subTcpSocket.m_registerEvent.bSet) {
                    subTcpSocket.close();
                    return result;
                }
            } else {
                subTcpSocket.write(0, data);
            }
        }
        // Only sockets that passed registration are handed to the device under their connect ID.
        device.addSubTcpSocket(nConnectID, subTcpSocket);
        result = true;
        return result;
    }
        
    /**
     * Duplicates are not checked; each login creates a new CDevice.
     */
    public void addDeviceToList(CDevice device) {
        synchronized (m_allDevice) {
            m_allDevice.add(device);
        }
    }
    
    public void removeDeviceFromList(CDevice device) {
        synchronized (m_allDevice) {
            // The contains check and the remove run under one lock, so a concurrent logout cannot
            // remove the same device between them.
            if (m_allDevice.contains(device)) {
                m_allDevice.remove(device);
            }
        }
    }
    
    public boolean containDevice(AV_HANDLE device) {
        synchronized (m_allDevice) {
            // Membership uses the list's equals comparison against any AV_HANDLE.
            return m_allDevice.contains(device);
        }
    }
    
    
    /**
     * Each heartbeat runs while the list lock is held, so logins finishing and logouts of any
     * device wait until the whole sweep returns.
     */
    public void allHeartBeat() {
        synchronized (m_allDevice) {
            Iterator<CDevice> iter = m_allDevice.iterator();
            while (iter.hasNext()) {
                CDevice dev = iter.next();
                dev.heartbeat();
            }
        }
    }
}
