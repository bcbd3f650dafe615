/*
 * Channel and right type that AV_QuerryUserInfo uses to look up the right's id.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avnetsdk.protocolstack.AuthType;

public class AV_IN_QueryUserInfo {
	public int nChanneID;
	public AuthType authTpe;
}
