package com.midera.tqlpencomm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends time-stamped lines of the pen traffic to a log file in the app's files, one file a
 * day. Nothing is written while BLEFileUtil.mContext is not set.
 */
public class SaveBTLogUtils {

    private static SaveBTLogUtils instance;

    public static synchronized SaveBTLogUtils getInstance() {
        if (instance == null) {
            instance = new SaveBTLogUtils();
        }
        return instance;
    }

    public void addLog(String line) {
        if (BLEFileUtil.mContext == null) {
            return;
        }
        Date now = new Date();
        String path = BLEFileUtil.mContext.getExternalFilesDir("journal").getAbsolutePath() + "/BTLog/"
                + new SimpleDateFormat("yyyy-MM-dd").format(now) + "btlog.txt";
        BLEFileUtil.writeFile(path, new SimpleDateFormat("HH:mm:ss.SSS").format(now) + line + "\r\n", true);
    }
}
