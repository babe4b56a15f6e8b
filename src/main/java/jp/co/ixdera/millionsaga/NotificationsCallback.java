/*
 * Receives Konect push-notification events and relays each one to OmotenashiCocos2dx: a launch
 * from a notification, a change in whether push is enabled, and a saved account token. Each relay
 * is followed by a debug log line.
 */
package jp.co.ixdera.millionsaga;

import android.util.Log;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;

import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;

import org.json.JSONObject;

/**
 *  コールバッククラス
 */
public class NotificationsCallback implements IKonectNotificationsCallback {

    // 通知から起動した場合に呼び出されます
    @Override
    public void onLaunchFromNotification(String uid, String token, JSONObject omotenashiToken) {
        // All three arguments pass through unchanged, including the JSON token object.
        OmotenashiCocos2dx.sendLaunchFromNotification(uid, token, omotenashiToken);
        Log.d("KonectNotificationCallback","プッシュ通知から起動しました");
    }

    // 通知を有効化した時に呼び出されます
    @Override
    public void onSetNotificationsEnabled(boolean enable) {
        OmotenashiCocos2dx.sendIsEnablePush(enable);
        Log.d("KonectNotificationCallback","プッシュ通知を有効にしました");
    }

    // Konectへの情報登録に成功した時に呼び出されます
    @Override
    public void onSaveAccount(String token) {
        OmotenashiCocos2dx.sendUidAndToken(token);
        Log.d("KonectNotificationCallback", "registrationId をAPIサーバーに送信。");
    }

}
