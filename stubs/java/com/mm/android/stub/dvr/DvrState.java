// Stands in for a networked video recorder: the settings and events the DVR stand-in keeps in memory.
package com.mm.android.stub.dvr;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the stand-in recorder holds. Fields are public so a test can read and change them;
 * the server locks this object while it reads or writes them.
 */
public class DvrState {
	public final int channels;
	public int protocolVersion = 6;
	public boolean pal = true;
	public String devType = "DVR";
	public String serial = "STANDIN0001";
	public String version = "2.608.0000.0";
	/** True puts "Json" into the function list, so the screens use the F5 "Encode" config. */
	public boolean highVersion = true;
	public int encodeCap = 0;
	public int alarmInCount = 4;
	public int alarmOutCount = 2;
	public int fps = 5;
	/** False: the alarm query says trigger modes are not supported, so outputs are switched one by one. */
	public boolean triggerMode = true;
	/** Build date in system info type 1; the playback disclaimer is asked only of some build dates. */
	public int buildYear = 2014, buildMonth = 9, buildDay = 1;
	public final Map<String, String> users = new LinkedHashMap<String, String>();
	public final String[] channelNames;
	/** 0xa3/0xc1 blobs by "type/17/18/24/25" header bytes. */
	public final Map<String, byte[]> configs = new HashMap<String, byte[]>();
	/** F5 JSON configs by "name/channel". */
	public final Map<String, String> newConfigs = new HashMap<String, String>();
	/** F6 configManager tables by name ("PlayDisclaimer", "MobilePushNotification.<registerId>"). */
	public final Map<String, String> f6Configs = new HashMap<String, String>();
	/** Each PTZ command as {channel (0-based), type, param1, param2, param3, stop}. */
	public final List<int[]> ptzCommands = new ArrayList<int[]>();
	/** Each AlarmOutSendRequest as {emType, alarm id, control flag}. */
	public final List<int[]> ioControls = new ArrayList<int[]>();
	public final byte[] alarmInStates;
	public final byte[] alarmOutStates;
	public final byte[] triggerModes;
	public int smsEnable = 0;
	public int smsType = 0;
	public String smsTitle = "";
	public final List<String> smsReceivers = new ArrayList<String>();
	public boolean gpsSubscribed = false;
	public boolean talking = false;
	public final ByteArrayOutputStream talkReceived = new ByteArrayOutputStream();
	public int snapshotsSent = 0;
	public int liveStreams = 0;
	public int recordStreams = 0;
	public int logins = 0;

	public DvrState(int nChannels) {
		channels = nChannels;
		users.put("admin", "admin");
		users.put("user", "user");
		channelNames = new String[nChannels];
		for (int i = 0; i < nChannels; i++) {
			channelNames[i] = "CAM " + (i + 1);
		}
		alarmInStates = new byte[alarmInCount];
		alarmOutStates = new byte[alarmOutCount];
		triggerModes = new byte[alarmOutCount];
		f6Configs.put("PlayDisclaimer", "{\"Enable\":true,\"Contents\":[\"Recordings are for authorised viewing only.\",\"Aufnahmen nur fuer berechtigte Personen.\"]}");
	}
}
