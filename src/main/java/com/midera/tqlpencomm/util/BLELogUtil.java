package com.midera.tqlpencomm.util;

import android.util.Log;

/**
 * Log output of the pen SDK over android.util.Log. The calls without a tag log under TAG.
 */
public class BLELogUtil {
    private static final String TAG = "TQLPenComm";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
