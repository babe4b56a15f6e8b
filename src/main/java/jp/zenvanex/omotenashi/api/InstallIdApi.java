/*
 * Returns the install ID by building a fresh SharedPreferencesInstallIdManager on each call and
 * reading it; no state is kept here.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;

/**
 * InstallIdを取得するAPIです。自アプリに無ければ同じ鍵で署名された他アプリのSharedPreferencesも探します。
 */
public class InstallIdApi {

	public static String getInstallId(Context context) {
		return new SharedPreferencesInstallIdManager(context).read();
	}
}
