/*
 * Answers whether the logged-in user holds one right on one channel. After the argument and
 * connection checks, it sends the right-list request and then the account-list request, each
 * waiting up to the configured time. The second request is sent only if the first succeeds. It
 * returns true whenever both replies arrived and puts the answer in outParam.bHasPermission. A
 * false return means bad arguments, a lost device or a failed request.
 */
package com.mm.android.avnetsdk.module.userinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.protocolstack.UAAuthListRequest;
import com.mm.android.avnetsdk.protocolstack.UAAuthListResponse;
import com.mm.android.avnetsdk.protocolstack.UAUserAccountRequest;
import com.mm.android.avnetsdk.protocolstack.UAUserAccountResponse;

import java.util.List;
import java.util.Map;

/**
 * Whether the logged-in user holds a right on a channel: the right's id comes from the device's
 * right list (per channel, or one for all channels), the user's ids from the account list.
 */
public class CUserInfoFuncMdl extends CFuncMdl {

	public boolean AV_QuerryUserInfo(AV_HANDLE hLoginID, AV_IN_QueryUserInfo inParam, AV_OUT_QueryUserInfo outParam) {
		if (null == hLoginID || null == inParam || null == outParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		CDevice device = (CDevice) hLoginID;
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
		UAAuthListResponse authRsp = new UAAuthListResponse();
		COperate authOp = new COperate();
		authOp.setSRPDU(new UAAuthListRequest(), authRsp);
		UAUserAccountResponse userRsp = new UAUserAccountResponse();
		COperate userOp = new COperate();
		userOp.setSRPDU(new UAUserAccountRequest(), userRsp);
		// Any nonzero push result, from either request, is reported as a timeout.
		if (0 != device.pushOperate(authOp, nWaitTime) || 0 != device.pushOperate(userOp, nWaitTime)) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		Integer nAuthID = null;
		Map<Integer, Integer> mapAuth = authRsp.m_mapIntAuth.get(inParam.authTpe);
		if (mapAuth != null) {
			nAuthID = mapAuth.get(inParam.nChanneID);
			if (null == nAuthID) {
				// Example: if the map for the right type has no entry for channel 3 but has one
				// under -1, that id is used for channel 3.
				nAuthID = mapAuth.get(-1);
			}
		}
		// The user's right ids are keyed by the user name of this login.
		List<Integer> lstUserAuth = userRsp.mMapAllUser.get(device.getUserName());
		// A missing type, channel id or user yields false with a true return, not an error.
		outParam.bHasPermission = nAuthID != null && lstUserAuth != null && lstUserAuth.contains(nAuthID);
		return true;
	}
}
