/*
 * Resolves SDK settings: get first looks a key up in the app's manifest meta-data, caching each
 * string it finds, and otherwise falls back to a shared table of defaults. set writes only into
 * that defaults table, so a manifest value for the same key still wins. isDebugMode reports
 * whether the app is built debuggable. The application info and the cache are static, so every
 * instance shares them after the first lookup.
 */
package jp.zenvanex.omotenashi.conf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * {@link Config} のデフォルト実装です。
 */
public class DefaultConfig implements Config {

    private static ApplicationInfo cachedInfo;

    /**
     * Holds only non-null manifest strings, so a key absent from the manifest is looked up in
     * metaData again on every call.
     */
    private static Map cachedPair = new ConcurrentHashMap();

    /**
     * Values are strings, e.g. get("HTTP_CONNECTION_TIMEOUT") returns "5000" unless the manifest
     * defines that key.
     */
    final public static Map defaults = new ConcurrentHashMap() {
        private static final long serialVersionUID = 6137533681099709619L;

        {
            put("HTTP_CONNECTION_TIMEOUT", "5000");
            put("HTTP_SO_TIMEOUT", "1000");
            put("OMOTENASHI_SDK_VERSION", SdkVersion.GetSdkVersion());
        }
    };

    private Context context;

    public DefaultConfig(Context context) {
        this.context = context;
    }

    private String getFromManifest(String key) {
        try {
            // Fetched once with GET_META_DATA and then reused for the life of the process.
            if (cachedInfo == null) {
                PackageManager pm = this.context.getPackageManager();
                cachedInfo = pm.getApplicationInfo(this.context.getPackageName(),
                        PackageManager.GET_META_DATA);
            }
        } catch (NameNotFoundException e) {

            // エラーの場合はそのまま無視して処理を続ける
            OmoteLog.e("omote_sdk", e.getMessage());
        }

        String ret = null;
        if (cachedPair == null) {

        } else if ((ret = (String) cachedPair.get(key)) != null) {
            return ret;
        }

        // マニフェストにmeta-dataが無い場合はデフォルト値を使う
        if (cachedInfo.metaData != null) {
            ret = cachedInfo.metaData.getString(key);
        }
        if (ret != null) {
            OmoteLog.d("omote_sdk", "getFromManifest(" + key + ") -> " + ret);
            cachedPair.put(key, ret);
        }

        return ret;
    }

    @Override
    public String get(String key) {
        String ret = getFromManifest(key);
        if (ret == null) {
            ret = (String) DefaultConfig.defaults.get(key);
        }
        return ret;
    }

    @Override
    public boolean isDebugMode() {
        PackageManager pm = this.context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(this.context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            Log.e("omote_sdk", "sDebugFlg can’t get application infomation");
        }

        // True only when the FLAG_DEBUGGABLE bit is set in the app's flags.
        if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            return true;
        }

        return false;
    }

    @Override
    public void set(String key, String value) {
        DefaultConfig.defaults.put(key, value);
    }
}
