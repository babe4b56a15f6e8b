/*
 * Declares static native entry points into the game's native library; calling any of them before
 * that library is loaded throws UnsatisfiedLinkError.
 */
package jp.co.ixdera.millionsaga;

import android.app.Activity;

/**
 * ゲーム本体（libgame）との橋渡し。millionsaga の static ブロックで読み込まれるライブラリに実装がある。
 */
public class CallLocal {
	public static native void onCreate(Activity activity);

	// 課金用の公開鍵（ライブラリが保持する）
	public static native String getAdvertising();

	public static native String getViewerId();

	// 課金結果をゲームに通知する
	public static native void MyStoreCallback(int state);

	public static native boolean getLocationSettings();

	public static native void setLocationSettings(boolean enable);
}
