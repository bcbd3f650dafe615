/*
 * Maps error codes to string ids through two overloads: one takes integer codes from the network
 * SDK and the player, the other takes the SDK's login error enum. Each overload ends in a generic
 * message for codes it does not list.
 */
package com.mm.android.direct.boshilite;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;

/**
 * Turns SDK, player and login error codes into string resource ids. Unknown codes give
 * exception_error, so the result is never 0.
 */
public class MsgHelper {
    /**
     * The instance is created eagerly with the class, so instance() needs no locking and returns
     * the same object on each call.
     */
    private static MsgHelper mInstance = new MsgHelper();

    public static MsgHelper instance() {
        return mInstance;
    }

    /**
     * The SDK constants are tested before the switch. If one of them equals -7, -8 or -9, the SDK
     * meaning wins.
     */
    public int getMsg(int errorCode) {
        if (errorCode == AVNetSDK.AV_NO_Record) {
            return R.string.noRecord;
        } else if (errorCode == AVNetSDK.AV_DEV_DISCONNECT || errorCode == AVNetSDK.AV_DEV_HAVE_LOGOUT) {
            return R.string.device_disconnect;
        } else if (errorCode == AVNetSDK.AV_NET_WAIT_TIMEOUT) {
            return R.string.time_out;
        } else if (errorCode == AVNetSDK.AV_NO_PERMISSION) {
            return R.string.no_operate;
        } else if (errorCode == AVNetSDK.AV_ALARM_NOT_SUPPORT) {
            return R.string.alarm_out_failed;
        } else if (errorCode == AVNetSDK.AV_ALARM_OUT_NULL) {
            return R.string.alarm_out_null;
        } else if (errorCode == AVNetSDK.AV_CAN_NOT_SET_NOW) {
            return R.string.channel_config_failed;
        } else if (errorCode == AVNetSDK.AV_Unsupport_Error) {
            return R.string.not_support_device;
        }
        // Player codes (AVPlaySDK.getLastError): -7 file not found, -8 no SD card, -9 picture not
        // written.
        switch (errorCode) {
            case -7:
                return R.string.playback_failed;
            case -8:
                return R.string.no_sdcard;
            case -9:
                return R.string.snapshot_failed;
            default:
                return R.string.exception_error;
        }
    }

    public int getMsg(AV_Login_ErrorCode errorCode) {
        // This check comes first because a switch on a null enum throws NullPointerException.
        if (errorCode == null) {
            return R.string.device_login_failed;
        }
        switch (errorCode) {
            case AV_Login_Error_Password:
                return R.string.login_PASSWORD_INVALID;
            case AV_Login_Error_UserName:
                return R.string.login_username_error;
            case AV_Login_Error_ReLogin:
                return R.string.login_relogin;
            case AV_Login_Error_Locked:
                return R.string.login_locked;
            case AV_Login_Error_Blacklist:
                return R.string.login_blacklist;
            case AV_Login_Error_DeviceBusy:
                return R.string.login_busy;
            // Shares not_support_device with AV_Unsupport_Error, and time_out below is shared with
            // AV_NET_WAIT_TIMEOUT, so both sources show the same text.
            case AV_Login_Error_Wrong_Version:
                return R.string.not_support_device;
            case AV_Login_Error_Connect:
                return R.string.login_connect_failed;
            case AV_Login_Error_Timeout:
                return R.string.time_out;
            // Any enum constant not listed gets the same text as a null code.
            default:
                return R.string.device_login_failed;
        }
    }
}
