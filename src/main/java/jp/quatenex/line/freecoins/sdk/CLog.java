/*
 * Static logging gate for the tag "LineFreeCoinsSdk": d, e, i and w write only when both the debug
 * and test switches are on, while ld and le need only the debug switch. Both switches start off,
 * so nothing is printed until showLog(true) is called.
 */
package jp.quatenex.line.freecoins.sdk;

import android.util.Log;

public class CLog {
    private static final String TAG = "LineFreeCoinsSdk";
    private static boolean isDebug = false;
    private static boolean isTest = false;

    public static void d(String msg) {
        // Needs both switches, so showLog(true) without showTestLog(true) prints nothing here.
        if (isDebug && isTest) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebug && isTest) {
            Log.e(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (isDebug && isTest) {
            Log.i(TAG, msg);
        }
    }

    public static void ld(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void le(String msg) {
        if (isDebug) {
            Log.e(TAG, msg);
        }
    }

    public static void showLog(boolean isDebug) {
        CLog.isDebug = isDebug;
    }

    public static void showTestLog(boolean isTest) {
        CLog.isTest = isTest;
    }

    public static void w(String msg) {
        if (isDebug && isTest) {
            Log.w(TAG, msg);
        }
    }
}
