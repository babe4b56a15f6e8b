/*
 * Stand-in for F.O.X's AnalyticsManager: no measurement server is reached; a session start is
 * logged.
 */
package jp.appAdForce.android;

import android.app.Activity;
import android.util.Log;

public class AnalyticsManager {
    public static void sendStartSession(Activity activity) {
        Log.i("AnalyticsManager", "sendStartSession: " + activity.getClass().getName());
    }
}
