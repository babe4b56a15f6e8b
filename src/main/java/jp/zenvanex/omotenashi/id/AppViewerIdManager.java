/*
 * Stores an app-side viewer ID under one key in the SharedPreferences file named after the
 * package. getInstance returns a new object every time, and all state lives in that file, so
 * separate instances see the same value. getAppViewerId returns null until an ID is set, and again
 * after deleteAppViewrId.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリ内ユーザーID(app_viewer_id)を、InstallIdと同じSharedPreferencesに保持するクラスです。
 */
public class AppViewerIdManager {
    private static final String APP_VIEWER_ID_KEY = "OMOTENASHI_APP_VIEWER_ID";

    private Context context;

    private AppViewerIdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppViewerIdManager getInstance(Context context) {
        return new AppViewerIdManager(context);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void setAppViewerId(String appViewerId) {
        getPreferences().edit().putString(APP_VIEWER_ID_KEY, appViewerId).commit();
    }

    public String getAppViewerId() {
        return getPreferences().getString(APP_VIEWER_ID_KEY, null);
    }

    public void deleteAppViewrId() {
        getPreferences().edit().remove(APP_VIEWER_ID_KEY).commit();
    }
}
