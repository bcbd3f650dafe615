/*
 * Holds preset connection fields for a demo site, all stored as strings.
 */
package com.mm.android.direct.boshilite;

public class DemoDevice {
	public String name = "Demo Site";
	public String address = "203.0.113.10";
	public String port = "40000";
	public String userName = "admin";
	public String passWord = "PASSWORD_PLACEHOLDER";
	public String channel = "16";
}
