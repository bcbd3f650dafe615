/*
 * Collects, as static final constants, the codes for channel kinds, search and config
 * sub-commands, system-info queries, config types and config method names. Every field is a
 * compile-time constant, so javac copies its value into each caller and a changed value reaches
 * callers only when they are recompiled. Several groups overlap in number, so a value means
 * something only within the group it is read against.
 */
package com.mm.android.avnetsdk.param;

public class Afkinc {
	/**
	 * Channel kinds 1 to 18 are consecutive, and the AFX_ names below continue the same numbering
	 * at 19 to 23, so the two prefixes form one gap-free range and a new kind would take 24.
	 */
	public static final int AFK_CHANNEL_TYPE_MEDIA = 1;
	public static final int AFK_CHANNEL_TYPE_SEARCH = 2;
	public static final int AFK_CHANNEL_TYPE_DOWNLOAD = 3;
	public static final int AFK_CHANNEL_TYPE_UPGRADE = 4;
	public static final int AFK_CHANNEL_TYPE_PREVIEW = 5;
	public static final int AFK_CHANNEL_TYPE_ALARM = 6;
	public static final int AFK_CHANNEL_TYPE_CONTROL = 7;
	public static final int AFK_CHANNEL_TYPE_CONFIG = 8;
	public static final int AFK_CHANNEL_TYPE_STATISC = 9;
	public static final int AFK_CHANNEL_TYPE_TRANS = 10;
	public static final int AFK_CHANNEL_TYPE_TALK = 11;
	public static final int AFK_CHANNEL_TYPE_USER = 12;
	public static final int AFK_CHANNEL_TYPE_DECODE = 13;
	public static final int AFK_CHANNEL_TYPE_RENDER = 14;
	public static final int AFK_CHANNEL_TYPE_USERMSG = 15;
	public static final int AFK_CHANNEL_TYPE_DDNS = 16;
	public static final int AFK_CHANNEL_TYPE_CAPTURE = 17;
	public static final int AFK_CHANNEL_TYPE_GPS = 18;

	public static final int AFX_CHANNEL_TYPE_REQUEST = 19;
	public static final int AFX_CHANNEL_TYPE_JSONCONFIG = 20;
	public static final int AFX_CHANNEL_TYPE_IVS_REALPIC = 21;
	public static final int AFX_CHANNEL_TYPE_NEWCONFIG = 22;
	public static final int AFX_CHANNEL_TYPE_IVS_SEARCHPIC = 23;
	

	/**
	 * Search sub-codes run 0 to 17 without gaps, with DDNSIP_BYNAME set apart at 100.
	 */
	public static final int AFK_CHANNEL_SEARCH_RECORD = 0;
	public static final int AFK_CHANNEL_SEARCH_LOG = 1;
	public static final int AFK_CHANNEL_SEARCH_CHANNELNAME = 2;
	public static final int AFK_CHANNEL_SEARCH_ALARMCTRL_IN = 3;
	public static final int AFK_CHANNEL_SEARCH_ALARMCTRL_OUT = 4;
	public static final int AFK_CHANNEL_SEARCH_CONFIG = 5;
	public static final int AFK_CHANNEL_SEARCH_RECORDSTATE = 6;
	public static final int AFK_CHANNEL_SEARCH_DEVTIME = 7;
	public static final int AFK_CHANNEL_SEARCH_COMMPROTOCOL = 8;
	public static final int AFK_CHANNEL_SEARCH_DCDPROTOCOL = 9;
	public static final int AFK_CHANNEL_SEARCH_SYSTEM_INFO = 10;
	public static final int AFK_CHENNEL_SEARCH_DEVWORKSTATE = 11;
	public static final int AFK_CHENNEL_SEARCH_DEVSTATE = 12;
	public static final int AFK_CHANNEL_SEARCH_PTZ = 13;
	public static final int AFK_CHANNEL_SEARCH_WIRELESS_ALARMOUT = 14;
	public static final int AFK_CHANNEL_SEARCH_ALARMTRRIGER_MODE = 15;
	public static final int AFK_CHANNEL_SEARCH_TRANSCOM = 16;
	public static final int AFK_CHANNEL_SEARCH_TESTFUN = 17;
	public static final int AFK_CHANNEL_SEARCH_DDNSIP_BYNAME = 100;

	/**
	 * Config sub-codes reuse the search numbers for matching items (ALARMCTRL 3, CONFIG 5,
	 * RECORDSTATE 6, DEVTIME 7, ALARMTRRIGER_MODE 15), but ALARMDCD_OUT takes 100, the same value
	 * as AFK_CHANNEL_SEARCH_DDNSIP_BYNAME, so a raw 100 only has meaning once it is known to be a
	 * search or a config code.
	 */
	public static final int AFK_CHANNEL_CONFIG_ALARMCTRL = 3;
	public static final int AFK_CHANNEL_CONFIG_CONFIG = 5;
	public static final int AFK_CHANNEL_CONFIG_RECORDSTATE = 6;
	public static final int AFK_CHANNEL_CONFIG_DEVTIME = 7;
	public static final int AFK_CHANNEL_CONFIG_ALARMDCD_OUT = 100;
	public static final int AFK_CHANNEL_CONFIG_LIMIT_FLUX = 99;
	public static final int AFK_CHANNEL_CONFIG_CHANNEL_OSD = 101;
	public static final int AFK_CHANNEL_CONFIG_FORCE_IFRAME = 102;
	public static final int AFK_CHANNEL_CONFIG_ALARMTRRIGER_MODE = 15;

	/**
	 * These bytes are 1, 2, 3, 4 and 8, so they are not one bit each: SP_USER_REUSABLE |
	 * SP_NEW_CHANNAME equals SP_NEW_RECORDPROTOCOL, and a mask test cannot tell these apart.
	 */
	public static final byte SP_USER_REUSABLE = 0x01;
	public static final byte SP_NEW_CHANNAME = 0x02;
	public static final byte SP_NEW_RECORDPROTOCOL = 0x03;
	public static final byte SP_NEW_LOGPROTOCOL = 0x04;
	public static final byte SP_NEW_MULTIDDNSPRO = 0x08;

	/**
	 * System-info query codes are bytes, 1, 2, 4, 7, 8, 10, 25, 26 and 32 in decimal; int literals
	 * narrow to byte without a cast only while they stay within -128 to 127.
	 */
	public static final byte SYSTEM_INFO_DEV_ATTR = 0x01;
	public static final byte SYSTEM_INFO_DISK_STATE = 0x02;
	public static final byte SYSINFO_VIDEO_PROPERTY = 0x04;
	public static final byte SYSINFO_DEVICE_ID = 0x07;
	public static final byte SYSINFO_DEVICE_VERSION = 0x08;
	public static final byte SYSINFO_AUDIO_TALK_PROPERTY = 0x0A;
	public static final byte SYSINFO_PICTURE = 0x19;
	public static final byte SYSINF_DEVICE_FUN_LIST = 0x1a;

	public static final byte SYSINFO_FRONT_CAPTURE = 0x20;
	/**
	 * Config type numbers are ints written in a mix of decimal and hex, and no two CONFIG_TYPE
	 * constants share a value.
	 */
	public static final int CONFIG_TYPE_GENERAL = 0;
	public static final int CONFIG_TYPE_CAPTURE = 4;
	public static final int CONFIG_TYPE_CAPTURE_127 = 127;
	public static final int CONFIG_TYPE_CAPTURE_128 = 128;
	public static final int CONFIG_TYPE_COLOR = 126;
	public static final int CONFIG_TYPE_EVENT = 124;
	public static final int CONFIG_TYPE_TIMESHEET = 125;
	public static final int CONFIG_TYPE_SERIAL_COMM = 1;
	public static final int CONFIG_TYPE_SERIAL_COMM_EX = 152;
	
	public static final int CONFIG_TYPE_NET = 2;
	public static final int CONFIG_TYPE_RECORD = 3;
	public static final int CONFIG_TYPE_PTZ = 5;
	public static final int CONFIG_TYPE_DETECT = 6;
	public static final int CONFIG_TYPE_ALARM = 7;
	public static final int CONFIG_TYPE_RECORD_NEW = 123;

	public static final int CONFIG_TYPE_DISPLAY = 8;
	public static final int CONFIG_TYPE_TITLE = 10;
	public static final int CONFIG_TYPE_MAIL = 11;

	public static final int CONFIG_TYPE_PREVIEW = 12;
	public static final int CONFIG_TYPE_PPPOE = 13;
	public static final int CONFIG_TYPE_DDNS = 14;
	public static final int CONFIG_TYPE_SNIFFER = 15;
	public static final int CONFIG_TYPE_DSPCAP = 16;

	public static final int CONFIG_TYPE_AUTO_MT = 18;
	public static final int CONFIG_TYPE_NTP = 19;
	public static final int CONFIG_TYPE_LIMIT_BR = 20;
	public static final int CONFIG_TYPE_COVER = 34;
	public static final int CONFIG_TYPE_DHCP = 35;
	public static final int CONFIG_TYPE_WEB_URL = 36;
	public static final int CONFIG_TYPE_CAMERA = 38;
	public static final int CONFIG_TYPE_VIDEO_MATRIX = 30;
	public static final int CONFIG_TYPE_VIDEO_OSD = 44;
	public static final int CONFIG_TYPE_WATERMAKE = 29;
	public static final int CONFIG_TYPE_AUTO_REGISTER = 241;
	/**
	 * ALARM_BEGIN 242 and ALARM_END 263 bracket the alarm sub-kinds LOCALALM 243 through
	 * OPERATION_OVERTIME 262, which fill every value in between even though ENCODER 253 is
	 * declared after WIRELESS 254; CONFIG_TYPE_ALARM 7 and ALARM_CENTER_UP 120 lie outside this
	 * span.
	 */
	public static final int CONFIG_TYPE_ALARM_BEGIN = 242;
	public static final int CONFIG_TYPE_ALARM_LOCALALM = 243;
	public static final int CONFIG_TYPE_ALARM_NETALM = 244;
	public static final int CONFIG_TYPE_ALARM_DECODER = 245;
	public static final int CONFIG_TYPE_ALARM_MOTION = 246;

	public static final int CONFIG_TYPE_ALARM_BLIND = 247;
	public static final int CONFIG_TYPE_ALARM_LOSS = 248;

	public static final int CONFIG_TYPE_ALARM_NODISK = 249;
	public static final int CONFIG_TYPE_ALARM_DISKERR = 250;
	public static final int CONFIG_TYPE_ALARM_DISKFULL = 251;
	public static final int CONFIG_TYPE_ALARM_NETBROKEN = 252;
	public static final int CONFIG_TYPE_ALARM_WIRELESS = 254;

	public static final int CONFIG_TYPE_ALARM_ENCODER = 253;
	public static final int CONFIG_TYPE_ALARM_AUDIODETECT = 255;
	public static final int CONFIG_TYPE_ALARM_DISKNUM = 256;
	public static final int CONFIG_TYPE_ALARM_PANORAMA = 257;

	public static final int CONFIG_TYPE_ALARM_LOSTFOCUS = 258;
	public static final int CONFIG_TYPE_ALARM_IPCOLLISION = 259;
	public static final int CONFIG_TYPE_ALARM_STATIC = 260;
	public static final int CONFIG_TYPE_ALARM_MACCOLLISION = 261;
	public static final int CONFIG_TYPE_ALARM_OPERATION_OVERTIME = 262;

	public static final int CONFIG_TYPE_ALARM_END = 263;

	public static final int CONFIG_TYPE_ALARM_CENTER_UP = 120;

	public static final int CONFIG_TYPE_MULTI_DDNS = 140;
	/**
	 * DSP_MASK 0xD2 is 210 and INTERVIDEO 0xBE is 190, on either side of OEM_INFO 200.
	 */
	public static final int CONFIG_TYPE_DSP_MASK = 0xD2;
	public static final int CONFIG_TYPE_INTERVIDEO = 0xBE;
	public static final int CONFIG_TYPE_OEM_INFO = 200;

	/**
	 * WLAN 0x83 is 131 and AUDIO_CAPTURE 0x81 is 129, just above CAPTURE_128.
	 */
	public static final int CONFIG_TYPE_WLAN = 0x83;
	public static final int CONFIG_TYPE_AUDIO_CAPTURE = 0x81;

	public static final int CONFIG_TYPE_BACKUP_VIDEO_FORMAT = 0x88;
	public static final int CONFIG_TYPE_STORSTATION = 0x29;
	/**
	 * FTP_PRO 0x25 is 37, between WEB_URL 36 and CAMERA 38, and FTP_PRO_EX 0x39 is 57, next to
	 * SYSLOG_RS 0x3A, 58.
	 */
	public static final int CONFIG_TYPE_FTP_PRO = 0x25;
	public static final int CONFIG_TYPE_FTP_PRO_EX = 0x39;

	public static final int CONFIG_TYPE_SYSLOG_RS = 0x3A;

	/**
	 * ETHERNET 0x27, DNS 0x28, STORSTATION 0x29 and DOWNLOAD_STRATEGY 0x2A are consecutive, 39 to
	 * 42.
	 */
	public static final int CONFIG_TYPE_ETHERNET = 0x27;
	public static final int CONFIG_TYPE_DNS = 0x28;

	public static final int CONFIG_TYPE_MACHINE = 0x2e;

	/**
	 * TRANSFER_STRATEGY to RTSP cover 133 to 137 together with BACKUP_VIDEO_FORMAT 136, and
	 * NETCARD 0x99 is 153, one above SERIAL_COMM_EX 152.
	 */
	public static final int CONFIG_TYPE_RTSP = 0x89;
	public static final int CONFIG_TYPE_NETCARD = 0x99;
	public static final int CONFIG_TYPE_WLAN_DEVICE = 0x87;
	public static final int CONFIG_TYPE_WIRELESS_ADDR = 0x86;
	public static final int CONFIG_TYPE_TRANSFER_STRATEGY = 0x85;

	public static final int CONFIG_TYPE_DOWNLOAD_STRATEGY = 0x2A;

	/**
	 * Unlike the numeric codes these are method names as text, so an incoming name must be
	 * compared with equals.
	 */
	public static final String CONFIGMANAGER_GETCONFIG = "configManager.getConfig";
	public static final String CONFIGMANAGER_SETCONFIG = "configManager.setConfig";
	public static final String CONFIGMANAGER_GETDEFAULT = "configManager.getDefault";

	public static final String METHOD_PLAY_DISCLAIMER = "PlayDisclaimer";

	/**
	 * DH_ alarm kinds are 1, 2, 3, 5 and 7, leaving 4 and 6 without a constant.
	 */
	public static final int DH_ALARMINPUT = 1;
	public static final int DH_ALARMOUTPUT = 2;
	public static final int DH_DECODER_ALARMOUT = 3;
	public static final int DH_WIRELESS_ALARMOUT = 5;
	public static final int DH_ALARM_TRIGGER_MODE = 7;

}
