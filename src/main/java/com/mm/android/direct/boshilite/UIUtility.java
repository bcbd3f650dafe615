/*
 * Static helpers shared by the screens. They load the OEM config once, create devicechannel.db and
 * fill it on the first run, check storage, copy, save and delete files, and convert times, alarm
 * types and user strings. parseConfigXml and OEMConfig.instance() call each other, and the
 * mConfigParsed flag breaks that cycle. The flag is the only state here, and both methods that
 * touch it or the database are synchronized on the class.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class UIUtility {
    private static final String DATABASENAME = "devicechannel.db";
    /** Same order as R.array.push_type. */
    private static final String[] PUSHTYPE = { "VideoMotion", "VideoBlind", "AlarmLocal",
            "StorageNotExist", "StorageLowSpace", "StorageFailure" };
    /** Separators the app keeps inside stored strings: push messages, channel maps, the grid. */
    private static final String[] SEPARATORS = { ":", ",", "&", ">" };
    /**
     * The flag is set before parsing starts and is never reset, so a failed parse is not retried.
     */
    private static boolean mConfigParsed = false;

    /** Fills OEMConfig from res/xml/config.xml, once per process. */
    public static synchronized void parseConfigXml(Context context) {
        if (mConfigParsed) {
            return;
        }
        // This must be set before the OEMConfig.instance() call below. instance() itself calls
        // parseConfigXml when an application exists, and the class lock is re-entrant on the same
        // thread. Without the flag, the two methods would recurse until the stack overflows.
        mConfigParsed = true;
        OEMConfig config = OEMConfig.instance();
        XmlResourceParser parser = context.getResources().getXml(R.xml.config);
        try {
            int event = parser.getEventType();
            // Only start tags named version, sender_id and api_key are read. nextText takes their
            // text and leaves the parser on the end tag, and next() then steps past it.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("version")) {
                        config.setVersion(parser.nextText().trim());
                    } else if (name.equals("sender_id")) {
                        config.setSender_ID(parser.nextText().trim());
                    } else if (name.equals("api_key")) {
                        config.setApiKey(parser.nextText().trim());
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    /**
     * Creates the tables of devicechannel.db and, on the first run only, adds the demo device
     * and writes demoDevice.pushId (the per-install folder of alarm pictures).
     */
    public static synchronized void checkInit(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE, null);
        try {
            // IF NOT EXISTS lets this run on every start without touching existing rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS devices (id INTEGER PRIMARY KEY AUTOINCREMENT, ip TEXT, port INTEGER, "
                    + "httpport INTEGER, username TEXT, password TEXT, devicename TEXT, channelcount INTEGER, uid TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS channels (id INTEGER PRIMARY KEY AUTOINCREMENT, did INTEGER, num INTEGER, "
                    + "name TEXT, isfavorite INTEGER DEFAULT 0, isPTZ INTEGER DEFAULT 0, isplay INTEGER DEFAULT 0, "
                    + "playNum INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS alarmchannel (id INTEGER PRIMARY KEY AUTOINCREMENT, did INTEGER, "
                    + "num INTEGER, name TEXT, state INTEGER DEFAULT 0)");
            // groups and desc are SQL keywords, hence the double quotes.
            db.execSQL("CREATE TABLE IF NOT EXISTS \"groups\" (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, channelMap TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS emap (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, \"desc\" TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS pushs (id INTEGER PRIMARY KEY AUTOINCREMENT, channelId INTEGER, "
                    + "deviceId INTEGER, type TEXT, uid TEXT, period INTEGER, pushtype INTEGER)");

            SharedPreferences init = context.getSharedPreferences("demoDevice", Context.MODE_PRIVATE);
            // A missing pushId marks the first run. The demo device is inserted before the id is
            // stored, so if the insert throws, the preference stays unset and the next call tries
            // again. The transaction has been rolled back, so no half-written device remains.
            if (init.getString("pushId", null) == null) {
                String uid = UUID.randomUUID().toString();
                addDemoDevice(context, db, uid);
                SharedPreferences.Editor editor = init.edit();
                editor.putString("pushId", uid);
                editor.commit();
            }
        } finally {
            db.close();
        }
    }

    private static void addDemoDevice(Context context, SQLiteDatabase db, String uid) {
        DemoDevice demo = new DemoDevice();
        // channel is held as a string, and a non-numeric value throws NumberFormatException before
        // any row is written.
        int count = Integer.parseInt(demo.channel);
        // Uses one transaction, so the device, its channels and its alarm outputs are written
        // together or not at all.
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(
                    "INSERT INTO devices(ip,port,httpport,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?,?)");
            statement.bindString(1, demo.address);
            // The port string goes into an INTEGER column, and SQLite's type affinity stores
            // numeric text as an integer.
            statement.bindString(2, demo.port);
            statement.bindLong(3, 80);
            statement.bindString(4, demo.userName);
            statement.bindString(5, demo.passWord);
            statement.bindString(6, demo.name);
            statement.bindLong(7, count);
            statement.bindString(8, uid);
            long did = statement.executeInsert();

            statement = db.compileStatement("INSERT INTO channels(did,num,name) VALUES(?,?,?)");
            // Channel numbers start at 0, but the names start at 1 and use two digits: i = 0 gives
            // "<channel_id> 01" and i = 11 gives "<channel_id> 12".
            for (int i = 0; i < count; i++) {
                statement.bindLong(1, did);
                statement.bindLong(2, i);
                statement.bindString(3, context.getString(R.string.channel_id) + " " + String.format("%02d", i + 1));
                statement.executeInsert();
            }
            statement = db.compileStatement("INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)");
            // Adds a fixed 20 alarm outputs, each with state 0, whatever the device's channel
            // count.
            for (int i = 0; i < 20; i++) {
                statement.bindLong(1, did);
                statement.bindLong(2, i);
                statement.bindString(3, context.getString(R.string.alarm_out) + " " + String.format("%02d", i + 1));
                statement.bindLong(4, 0);
                statement.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * true means this app cannot drive the device just logged in: it reported no usable channel
     * count (the app handles 1 to 128 channels).
     */
    public static boolean filtrateDevice(AV_HANDLE device) {
        // The handle must be a CDevice, or the cast throws ClassCastException.
        Afk_dvrdevice_info info = ((CDevice) device).getDevInfo();
        return info == null || info.channelcount < 1 || info.channelcount > 128;
    }

    /** true when more than 30 MB are free on external storage. */
    public static boolean checkSDCard() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The long cast comes before the multiply so the product cannot overflow int. For example,
        // 2,000,000 blocks of 4096 bytes is about 8.2 GB, beyond int's 2,147,483,647.
        long availableSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        // 30 * 1024 * 1024 is 31,457,280 bytes. Exactly that much free space still counts as too
        // little.
        return availableSize > 30 * 1024 * 1024;
    }

    /** Deletes a folder with everything in it; a missing folder is no error. */
    public static void DeleteFolder(String path) {
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there.
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
        }
        // Runs after the children are gone, since File.delete fails on a non-empty directory. Its
        // result is not checked.
        file.delete();
    }

    public static AV_Time getTimeByString(String strDateTime, String strFormat) {
        SimpleDateFormat format = new SimpleDateFormat(strFormat);
        Date date = null;
        try {
            date = format.parse(strDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months run from 0 to 11, hence the + 1. The last AV_Time field is passed as 0.
        return new AV_Time(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), 0);
    }

    /** The label of R.array.push_type for an alarm type; an unknown type is returned as it is. */
    public static String getAlarmStringByType(Context context, String alarmType) {
        String[] names = context.getResources().getStringArray(R.array.push_type);
        // The loop is bounded by both arrays, so a push_type array shorter than PUSHTYPE falls
        // back to the raw type. For example, "VideoBlind" is at index 1 and returns names[1].
        for (int i = 0; i < PUSHTYPE.length && i < names.length; i++) {
            if (PUSHTYPE[i].equals(alarmType)) {
                return names[i];
            }
        }
        return alarmType;
    }

    /** The edition from the config XML, "lite" or "plus". */
    public static String getVersion(Context context) {
        parseConfigXml(context);
        return OEMConfig.instance().getVersion();
    }

    /** false when the string holds a separator that the app stores inside its strings. */
    public static boolean stringFilter(String str) {
        // For example, "Cam 1" passes, while "Cam:1" and "A,B" fail.
        for (int i = 0; i < SEPARATORS.length; i++) {
            if (str.contains(SEPARATORS[i])) {
                return false;
            }
        }
        return true;
    }

    public static long forTransfer(File src, File dst) throws Exception {
        FileChannel in = new FileInputStream(src).getChannel();
        FileChannel out = new FileOutputStream(dst).getChannel();
        try {
            // Returns the byte count that transferTo reports for one call over the whole source.
            return in.transferTo(0, in.size(), out);
        } finally {
            in.close();
            out.close();
        }
    }

    public static boolean saveBitmapToSDCard(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // 100 is the highest JPEG quality. The result is compress's own success flag, and any
            // exception, such as from an unwritable path, gives false.
            boolean ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Makes the folder path (and its parents); with a file name, returns that file in it. */
    public static File createFilePath(String fileName, String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return fileName == null ? dir : new File(dir, fileName);
    }

    /** Waits for the update threads still running, then finishes the activity. */
    public static void waitUpdateExit(ArrayList<Thread> updateList, Activity activity) {
        if (updateList != null) {
            // Joins the threads in list order and blocks the calling thread until each one ends.
            // An interrupted join is logged and the loop moves on to the next thread.
            for (int i = 0; i < updateList.size(); i++) {
                try {
                    updateList.get(i).join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Finishes even when the list is null or a join was interrupted.
        activity.finish();
    }
}
