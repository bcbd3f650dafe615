/*
 * Seven password-change outcomes; AV_ModifyPW_OK comes first, with ordinal zero.
 */
package com.mm.android.avnetsdk.param;

public enum AV_ModifyPW_ErrorCode {
	AV_ModifyPW_OK,
	AV_ModifyPW_Error,
	AV_ModifyPW_Error_Password,
	AV_ModifyPW_Password_NotMatched,
	AV_ModifyPW_NotAllowed_Modify,
	AV_ModifyPW_Error_Numbers,
	AV_ModifyPW_Error_Intension
}
