/*
 * Static wrappers over android.util.Log that drop every message unless the shared sDebugFlg is
 * true. The flag starts false and is set only by init, which stores the context and asks the
 * default config whether the app is debuggable. Messages logged before init are therefore silently
 * lost.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;
import android.util.Log;

import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;

/**
 * オモテなしアプリで使用するLogクラスです。 {@link Log} メソッドの概ねのproxyとなっており、本クラスのメソッドの呼び出しの際に
 * {@link Config#isDebugMode()} の値を考慮できるようにします。
 *
 */
public class OmoteLog {

    static public Context sContext;
    /**
     * Public and non-final, so other code can also switch logging on or off directly.
     */
    public static boolean sDebugFlg;

    static {
        sDebugFlg = false;
    }

    /**
     * {@link Log#d(String, String)} のラッパーです。 sDebugFlg が false の場合には何もしません。
     *
     * @param TAG tag
     * @param MSG msg
     */
    public static void d(final String TAG, final String MSG) {
        if (!sDebugFlg) {
            return;
        }
        Log.d(TAG, MSG);
    }

    /**
     * {@link Log#e(String, String)} のラッパーです。 sDebugFlg が false の場合には何もしません。
     *
     * @param TAG tag
     * @param MSG msg
     */
    public static void e(final String TAG, final String MSG) {
        if (!sDebugFlg) {
            return;
        }
        Log.e(TAG, MSG);
    }

    /**
     * {@link Log#i(String, String)} のラッパーです。 sDebugFlg が false の場合には何もしません。
     *
     * @param TAG tag
     * @param MSG msg
     */
    public static void i(final String TAG, final String MSG) {
        if (!sDebugFlg) {
            return;
        }
        Log.i(TAG, MSG);
    }

    public static void init(Context context) {
        // Stores the context first because the config lookup below is built from it.
        OmoteLog.sContext = context;

        Config config = ConfigManager.getDefaultConfig(OmoteLog.sContext);
        // Read once here; a later change is only seen if init is called again.
        sDebugFlg = config.isDebugMode();
    }

    /**
     * {@link Log#v(String, String)} のラッパーです。 sDebugFlg が false の場合には何もしません。
     *
     * @param TAG tag
     * @param MSG msg
     */
    public static void  v(final String TAG, final String MSG) {
        if (!sDebugFlg) {
            return;
        }
        Log.v(TAG, MSG);
    }

    /**
     * {@link Log#w(String, String)} のラッパーです。 sDebugFlg が false の場合には何もしません。
     */
    public static void w(final String TAG, final String MSG) {
        if (!sDebugFlg) {
            return;
        }
        Log.w(TAG, MSG);
    }
}
