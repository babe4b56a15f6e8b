package jp.zenvanex.omotenashi.conf;

/**
 * SDKの設定を取得するインターフェースです。
 */
public interface Config {

    /**
     * 設定値を取得する.
     * 
     * @param key キー
     * @return 値、無ければ null
     */
    String get(String key);

    /**
     * デバッグモードかどうか.
     * 
     * @return デバッグ可能なアプリなら true
     */
    boolean isDebugMode();

    /**
     * 設定値を登録する.
     * 
     * @param key キー
     * @param value 値
     */
    void set(String key, String value);
}
