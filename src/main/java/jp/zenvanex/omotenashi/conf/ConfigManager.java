/*
 * Creates a new DefaultConfig for the given context on every call; no instance is cached or
 * shared.
 */
package jp.zenvanex.omotenashi.conf;

import android.content.Context;

/**
 * {@link Config} を生成するクラスです。
 */
public class ConfigManager {

    /**
     * デフォルトのConfigを取得する.
     * 
     * @param context コンテキスト
     * @return DefaultConfig
     */
    public static Config getDefaultConfig(Context context) {
        return new DefaultConfig(context);
    }
}
