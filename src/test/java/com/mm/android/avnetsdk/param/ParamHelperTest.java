/*
 * Pins ParamHelper's mapping from numeric result codes to the login and password-change enums. It
 * also checks that AV_Time still renders as 14 ASCII digits while the default locale is Arabic,
 * whose number formatting can use other digits. The finally block restores the previous locale, so
 * later tests are not affected.
 */
package com.mm.android.avnetsdk.param;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class ParamHelperTest {

	@Test
	public void loginAndAccountCodes() {
		// Index i is the code passed in; codes 0 to 10 map in this order, and both 2 and 10 give
		// the generic error.
		AV_Login_ErrorCode[] login = {AV_Login_ErrorCode.AV_Login_Error_Password, AV_Login_ErrorCode.AV_Login_Error_UserName,
				AV_Login_ErrorCode.AV_Login_Error, AV_Login_ErrorCode.AV_Login_Error_ReLogin, AV_Login_ErrorCode.AV_Login_Error_Locked,
				AV_Login_ErrorCode.AV_Login_Error_Blacklist, AV_Login_ErrorCode.AV_Login_Error_DeviceBusy,
				AV_Login_ErrorCode.AV_Login_Error_Wrong_Version, AV_Login_ErrorCode.AV_Login_OK,
				AV_Login_ErrorCode.AV_Login_Error_Connect, AV_Login_ErrorCode.AV_Login_Error};
		for (int i = 0; i < login.length; i++) {
			assertEquals("code " + i, login[i], ParamHelper.loginErrorConvert(i));
		}
		// A negative code also falls back to the generic error.
		assertEquals(AV_Login_ErrorCode.AV_Login_Error, ParamHelper.loginErrorConvert(-1));

		// For password changes, only codes 0 and 8 to 13 are pinned.
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_OK, ParamHelper.accountErrorConvert(0));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Password, ParamHelper.accountErrorConvert(8));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Password_NotMatched, ParamHelper.accountErrorConvert(9));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_NotAllowed_Modify, ParamHelper.accountErrorConvert(10));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Numbers, ParamHelper.accountErrorConvert(11));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error, ParamHelper.accountErrorConvert(12));
		assertEquals(AV_ModifyPW_ErrorCode.AV_ModifyPW_Error_Intension, ParamHelper.accountErrorConvert(13));
	}

	@Test
	public void timeNameIsFourteenAsciiDigitsInAnyLocale() {
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("ar", "EG"));
			// Single-digit fields are zero-padded to two places, as in 01, 02, 03, 04 and 05 here.
			assertEquals("20140102030405", new AV_Time(2014, 1, 2, 3, 4, 5, 0).toString());
			assertEquals("20141231235959", new AV_Time(2014, 12, 31, 23, 59, 59, 0).toString());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
