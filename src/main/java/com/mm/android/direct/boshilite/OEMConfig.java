package com.mm.android.direct.boshilite;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Settings of this OEM build, filled once by UIUtility.parseConfigXml from res/xml/config.xml.
 * instance() has it read when an application is running, since static fields (C2DMReceiver,
 * DevicePushChannelActivity) ask before any screen parsed it.
 */
public class OEMConfig {
    private static OEMConfig mInstance = new OEMConfig();
    private String mSender_ID = "";
    private String mApiKey = "";
    private String mVersion = "";

    public static OEMConfig instance() {
        // Null when no application is running; the fields then keep whatever was last set.
        Context app = ActivityThread.currentApplication();
        if (app != null) {
            // The config is parsed on every call to instance().
            UIUtility.parseConfigXml(app);
        }
        return mInstance;
    }

    public String getSender_ID() {
        return mSender_ID;
    }

    public void setSender_ID(String senderId) {
        mSender_ID = senderId;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
