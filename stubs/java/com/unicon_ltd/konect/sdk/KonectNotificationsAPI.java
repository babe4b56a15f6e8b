/*
 * Stand-in for the Konect push SDK. No push service is reached: setupNotifications makes a device
 * token once, keeps it in the app's preferences and reports it; processIntent reports a launch
 * from a notification intent (extras uid, token, payload as JSON text).
 */
package com.unicon_ltd.konect.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class KonectNotificationsAPI {
    public static final String EXTRA_UID = "konect_uid";
    public static final String EXTRA_TOKEN = "konect_token";
    public static final String EXTRA_PAYLOAD = "konect_payload";

    private static Context sContext;
    private static IKonectNotificationsCallback sCallback;

    public static void initialize(Context context, IKonectNotificationsCallback callback) {
        sContext = context.getApplicationContext();
        sCallback = callback;
    }

    public static void setupNotifications(Intent intent) {
        SharedPreferences pref = sContext.getSharedPreferences("konect_stand_in", Context.MODE_PRIVATE);
        String token = pref.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            pref.edit().putString("token", token).commit();
        }
        sCallback.onSaveAccount(token);
        sCallback.onSetNotificationsEnabled(true);
    }

    public static void processIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_UID)) {
            return;
        }
        try {
            JSONObject payload = new JSONObject(intent.hasExtra(EXTRA_PAYLOAD) ? intent.getStringExtra(EXTRA_PAYLOAD) : "{}");
            sCallback.onLaunchFromNotification(intent.getStringExtra(EXTRA_UID), intent.getStringExtra(EXTRA_TOKEN), payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
