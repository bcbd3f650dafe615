/*
 * Integer server type codes from DH_PRODUCT_NONE, 0, up to DH_ITC_HWS, 35, with every value in
 * between used once and declared in numeric order, so a new type would take 36.
 */
package com.mm.android.avnetsdk.param;

public class DHServerType {

	public static final int DH_PRODUCT_NONE = 0;

	public static final int DH_DVR_NONREALTIME_MACE = 1;
	public static final int DH_DVR_NONREALTIME = 2;
	public static final int DH_NVS_MPEG1 = 3;
	public static final int DH_DVR_MPEG1_2 = 4;
	public static final int DH_DVR_MPEG1_8 = 5;
	public static final int DH_DVR_MPEG4_8 = 6;
	public static final int DH_DVR_MPEG4_16 = 7;
	public static final int DH_DVR_MPEG4_SX2 = 8;
	public static final int DH_DVR_MEPG4_ST2 = 9;
	public static final int DH_DVR_MEPG4_SH2 = 10;
	public static final int DH_DVR_MPEG4_GBE = 11;
	public static final int DH_DVR_MPEG4_NVSII = 12;
	public static final int DH_DVR_STD_NEW = 13;
	public static final int DH_DVR_DDNS = 14;
	public static final int DH_DVR_ATM = 15;
	public static final int DH_NB_SERIAL = 16;
	public static final int DH_LN_SERIAL = 17;
	public static final int DH_BAV_SERIAL = 18;
	public static final int DH_SDIP_SERIAL = 19;
	public static final int DH_IPC_SERIAL = 20;
	public static final int DH_NVS_B = 21;
	public static final int DH_NVS_C = 22;
	public static final int DH_NVS_S = 23;
	public static final int DH_NVS_E = 24;
	public static final int DH_DVR_NEW_PROTOCOL = 25;
	public static final int DH_NVD_SERIAL = 26;
	public static final int DH_DVR_N5 = 27;
	public static final int DH_DVR_MIX_DVR = 28;
	public static final int DH_SVR_SERIAL = 29;
	public static final int DH_SVR_BS = 30;
	/**
	 * These numbers differ from ProductType's for similar names: DH_NVR_SERIAL is 31 here but
	 * ProductType.DH_NVR is 65, and DH_DVR_N5 is 27 against DH_N5 61, so converting between the
	 * two classes needs an explicit mapping.
	 */
	public static final int DH_NVR_SERIAL = 31;
	public static final int DH_DVR_N51 = 32;
	public static final int DH_ITSE_SERIAL = 33;
	public static final int DH_ITC_SERIAL = 34;
	public static final int DH_ITC_HWS = 35;
}
