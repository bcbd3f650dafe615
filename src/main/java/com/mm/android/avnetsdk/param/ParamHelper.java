/*
 * Maps raw numeric error results onto the login and password-change enums; each method starts from
 * its generic error value, so any number without a case falls through to it.
 */
package com.mm.android.avnetsdk.param;

public class ParamHelper {
	/**
	 * Here 0 means a wrong password and 8 means success; 2 and any value outside 0 to 9 give
	 * AV_Login_Error.
	 */
	public final static AV_Login_ErrorCode loginErrorConvert(int nErr) {
		AV_Login_ErrorCode errorCode = AV_Login_ErrorCode.AV_Login_Error;
		
		switch(nErr) {
		case 0:
			errorCode = AV_Login_ErrorCode.AV_Login_Error_Password;
			break;
		case 1:
			errorCode = AV_Login_ErrorCode.AV_Login_Error_UserName;
			break;
		case 3:
			errorCode = AV_Login_ErrorCode.AV_Login_Error_ReLogin;
			break;
		case 4:
			errorCode = AV_Login_ErrorCode.AV_Login_Error_Locked;
			break;
		case 5:
			errorCode = AV_Login_ErrorCode.AV_Login_Error_Blacklist;
			break;
		case 6:
			errorCode = AV_Login_ErrorCode.AV_Login_Error_DeviceBusy;
			break;
		case 7:
			errorCode = AV_Login_ErrorCode.AV_Login_Error_Wrong_Version;
			break;
		case 8:
			errorCode = AV_Login_ErrorCode.AV_Login_OK;
			break;
		case 9:
			errorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
			break;
		}
		
		return errorCode;
	}
	
	/**
	 * Unlike login, 0 means success here; only 8 to 11 and 13 have specific errors, so 1 to 7, 12
	 * and anything else give AV_ModifyPW_Error.
	 */
	public final static AV_ModifyPW_ErrorCode accountErrorConvert(int nErr) {
		AV_ModifyPW_ErrorCode errorCode = AV_ModifyPW_ErrorCode.AV_ModifyPW_Error;
		switch(nErr){
		case 0:
			errorCode = AV_ModifyPW_ErrorCode.AV_ModifyPW_OK;
			break;
		case 8: 
			errorCode = AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Password;
			break;
		case 9: 
			errorCode = AV_ModifyPW_ErrorCode.AV_ModifyPW_Password_NotMatched;
			break;
		case 10: 
			errorCode = AV_ModifyPW_ErrorCode.AV_ModifyPW_NotAllowed_Modify;
			break;
		case 11: 
			errorCode = AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Numbers;
			break;
		case 13: 
			errorCode = AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Intension;
			break;
		}
		return errorCode;
	}
}
