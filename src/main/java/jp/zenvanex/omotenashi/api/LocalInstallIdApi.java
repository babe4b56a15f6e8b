/*
 * Subclasses the install ID manager so that a private, throwaway instance can call readLocal;
 * callers use only the static getInstallId.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;

/**
 * 自アプリのSharedPreferencesだけからInstallIdを取得するAPIです。
 */
public class LocalInstallIdApi extends SharedPreferencesInstallIdManager {

	private LocalInstallIdApi(Context context) {
		super(context);
	}

	public static String getInstallId(Context context) {
		return new LocalInstallIdApi(context).readLocal();
	}
}
