package jp.zenvanex.omotenashi.id;

/**
 * InstallIdの保存先を扱うインターフェースです。
 */
public interface InstallIdManger {

    /** コンバージョン送信済みかどうか. */
    boolean getStatus();

    /** InstallIdを読み込む. */
    String read();

    /** InstallIdを保存する. */
    void write(String string);

    /** コンバージョン送信済みを保存する. */
    void writeStatus();
}
