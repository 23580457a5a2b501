/*
 * Plain stand-in for the host messenger app's FileLog: writes to android.util.Log.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {
    private static final String TAG = "tmessages";

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
