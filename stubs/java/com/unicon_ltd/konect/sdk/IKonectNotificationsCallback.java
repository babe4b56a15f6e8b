/*
 * Stand-in for the Konect push SDK's callback interface.
 */
package com.unicon_ltd.konect.sdk;

import org.json.JSONObject;

public interface IKonectNotificationsCallback {
    void onLaunchFromNotification(String uid, String token, JSONObject payload);

    void onSetNotificationsEnabled(boolean enable);

    void onSaveAccount(String token);
}
