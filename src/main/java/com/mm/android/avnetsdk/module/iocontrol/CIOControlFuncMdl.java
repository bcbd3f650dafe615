/*
 * Queries and sets alarm-output states on a logged-in device. QueryIOControlState maps the
 * caller's type codes 1, 2 and 7 onto search request types 0, 1 and 5, sends a blocking search,
 * and copies either per-channel states or trigger modes into outParam. IOControl sends one
 * reply-less request per map entry for types 1, 2 and 5. For type 7 it packs all entries into a
 * single mode array. Both type-7 paths first run a type-2 query to learn the channel count and
 * trigger-mode support. Failures are reported through CManager's last error.
 */
package com.mm.android.avnetsdk.module.iocontrol;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.protocolstack.AlarmOutSendRequest;
import com.mm.android.avnetsdk.protocolstack.AlarmSearchOrSendRequest;
import com.mm.android.avnetsdk.protocolstack.AlarmSearchOrSendResponse;

import java.util.Iterator;
import java.util.Map;

public class CIOControlFuncMdl extends CFuncMdl {
	
	public boolean QueryIOControlState(AV_HANDLE hLoginID, AV_IN_QueryIOControlState inParam, AV_OUT_QueryIOControlState outParam) {
		boolean result = false;
		
		if(hLoginID == null || inParam == null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else
		{
			CDevice mDevice = (CDevice)hLoginID;
			if(mDevice.isDisConnect())
			{
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			}
			else
			{
				// The device-reported alarm output count is only used to reject type 7 when it is
				// zero or less.
				int maxAlarmCount = mDevice.getDevInfo().alarmoutputcount;
				
				AlarmSearchOrSendRequest alarmReqPdu = new AlarmSearchOrSendRequest();
				AlarmSearchOrSendResponse alarmRepPdu = new AlarmSearchOrSendResponse();
				// Only types 1, 2 and 7 set a request type and fill outParam below; any other
				// value still sends the search and returns its outcome.
				switch(inParam.emType)
				{
				case 1 :
					alarmReqPdu.setType(0);
					break;
				case 2 :
					alarmReqPdu.setType(1);
					break;
				case 7 :
					// Type 7 needs the type-2 result first, so it runs a fresh type-2 query; any
					// failure of that query is reported as AV_NET_WAIT_TIMEOUT, whatever its real
					// cause.
					AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
					in.emType = 2;
					AV_OUT_QueryIOControlState out = new AV_OUT_QueryIOControlState();
					if(!QueryIOControlState(hLoginID, in, out))
					{
						CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
						return false;
					}
					else
					{
						if(out.maxAlarmChannelCout <= 0 || maxAlarmCount <= 0)
						{
							CManager.instance().setLastError(AVNetSDK.AV_ALARM_OUT_NULL);
							return false;
						}
						
						if(!out.bSupportTriggerMode)
						{
							CManager.instance().setLastError(AVNetSDK.AV_ALARM_NOT_SUPPORT);
							return false;
						}
					}
					
					alarmReqPdu.setType(5);
					// The channel count learned from the type-2 query is placed on the response
					// PDU before the operation is sent.
					alarmRepPdu.mAlarmOutChannelCount = out.maxAlarmChannelCout;
					break;
				}
				
				COperate op = new COperate(OpType.REQ_ALARM_SEARCH);
				op.setSRPDU(alarmReqPdu, alarmRepPdu);
				// Blocks for up to the configured network wait time; a negative result leaves
				// outParam untouched and returns false.
				int nRet = mDevice.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
				if(nRet >= 0)
				{
					switch(inParam.emType)
					{
					case 1 :
					case 2 :
						if(alarmRepPdu != null && alarmRepPdu.mAlarmInfo != null)
						{
							// The reported count drives both the loop and maxAlarmChannelCout. For
							// example, a count of 4 puts keys 0 to 3 into modes from state[0] to
							// state[3].
							int len = alarmRepPdu.mAlarmInfo.count;
							for(int i = 0; i < len; i++)
							{
								outParam.modes.put(i, (int)alarmRepPdu.mAlarmInfo.state[i]);
							}
							outParam.maxAlarmChannelCout = len;
							outParam.bSupportTriggerMode = alarmRepPdu.mAlarmInfo.bSupportTriggerMode;
						}
						else
						{
							outParam.maxAlarmChannelCout = 0;
							outParam.bSupportTriggerMode = false;
						}
						break;
					case 7 :
						if(alarmRepPdu != null && alarmRepPdu.mAlarmTrriger != null
								&& alarmRepPdu.mAlarmTrriger.trriger_mode != null)
						{
							int len = alarmRepPdu.mAlarmTrriger.trriger_mode.length;
							for(int i = 0; i < len; i++)
							{
								outParam.modes.put(i, (int)alarmRepPdu.mAlarmTrriger.trriger_mode[i]);
							}
							// Here the channel count comes from the reply field, not from the
							// length of the trigger array, so the two can differ.
							outParam.maxAlarmChannelCout = alarmRepPdu.mAlarmTrriger.channel_count;
						}
						else
						{
							outParam.maxAlarmChannelCout = 0;
						}
						break;
					}
				}
				
				// Success depends only on the exchange, so an empty reply still returns true with
				// a channel count of 0.
				result = nRet >= 0 ? true : false;
			}
		}
		
		return result;
	}

	public boolean IOControl(AV_HANDLE hLoginID, AV_IN_IOControl inParam) {
		boolean result = false;
		
		if(hLoginID == null || inParam == null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else
		{
			CDevice mDevice = (CDevice)hLoginID;
			if(mDevice.isDisConnect())
			{
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			}
			else
			{
				int nRet = -1;
				
				AlarmSearchOrSendRequest alarmReqPdu = null;
				
				int ncnt = inParam.states.size();
				switch(inParam.emType)
				{
				case 1 :
				case 2 :
				case 5 :
					// A map of 21 or more entries is refused with false, and no last error is set.
					if(ncnt >= 21)// at most 20 entries are sent one by one
					{
						return false;
					}
					
					// Each entry becomes its own request, with the key as alarm id and the value
					// as control flag, pushed without waiting for a reply. Only the last push's
					// return value decides the result, and an empty map leaves nRet at -1, so
					// false is returned.
					Iterator<Map.Entry<Integer, Integer>> it = inParam.states.entrySet().iterator();
					while(it.hasNext())
					{
						Map.Entry<Integer, Integer> e = it.next();
						
						AlarmOutSendRequest outReqPdu = new AlarmOutSendRequest();
						outReqPdu.setType(inParam.emType);
						outReqPdu.setAlarmId(e.getKey());
						outReqPdu.setControlflag(e.getValue());
						COperate op = new COperate(OpType.NULL);
						op.setSendPDU(outReqPdu);
						
						nRet = mDevice.pushOperate(op);
					}
					
					break;
				case 7 :
					AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
					in.emType = 2;
					AV_OUT_QueryIOControlState out = new AV_OUT_QueryIOControlState();
					// A failed type-2 query and a count of zero channels both report
					// AV_ALARM_OUT_NULL.
					if(!this.QueryIOControlState(hLoginID, in, out) || out.maxAlarmChannelCout <= 0)
					{
						CManager.instance().setLastError(AVNetSDK.AV_ALARM_OUT_NULL);
						return false;
					}
					
					alarmReqPdu = new AlarmSearchOrSendRequest();
					alarmReqPdu.setType(6);
				
					// Map keys index this array directly; it is sized to hold the largest key,
					// and channels without an entry stay 0.
					int size = ncnt;
					for(Integer k : inParam.states.keySet())
					{
						if(k + 1 > size)
						{
							size = k + 1;
						}
					}
					// Example: entries {0:1, 5:2} give ncnt 2, size 6 and modes [1,0,0,0,0,2]. A
					// negative key would make the indexing below throw.
					byte[] modes = new byte[size];
					Iterator<Map.Entry<Integer, Integer>> it1 = inParam.states.entrySet().iterator();
					while(it1.hasNext())
					{
						Map.Entry<Integer, Integer> e = it1.next();
						// byteValue keeps only the low 8 bits of each value, so values above 127
						// wrap to negative bytes.
						modes[e.getKey()] = e.getValue().byteValue();
					}
					alarmReqPdu.setMode(modes);
					
					COperate op = new COperate(OpType.NULL);
					op.setSendPDU(alarmReqPdu);
				
					nRet = mDevice.pushOperate(op);
					
					break;
				}
				
				// An emType other than 1, 2, 5 or 7 sends nothing and leaves nRet at -1, so false
				// is returned.
				result = nRet >= 0 ? true : false;
			}
		}
		
		return result;
	}
}
