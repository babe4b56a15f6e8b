/*
 * Receives a mail dialog's outcome: the entered text on send, or a cancellation.
 */
package jp.co.ixdera.millionsaga;

/**
 * メール入力ダイアログの結果を受け取るリスナー
 */
public interface MyListener {
    public void onMailSend(String text);

    public void onMailCancel();
}
