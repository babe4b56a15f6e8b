/*
 * Records the outcome of a purchase in AppBillingManager's static fields for handleActivityResult
 * to read. On a failed result it sends failure 1 to MyStoreCallback only for response code 7; on
 * any other result it runs the payload check.
 */
package jp.co.ixdera.millionsaga;

import android.util.Log;

import jp.a.a.a.q;
import jp.a.a.a.t;
import jp.a.a.a.v;

final class PurchaseFinishedListener implements q {
	public void onIabPurchaseFinished(t result, v purchase) {

		Log.d(AppBillingManager.TAG, "onIabPurchaseFinished: " + purchase + ", result: " + result);

		// All three fields are reset before branching, so nothing from an earlier purchase carries
		// over.
		AppBillingManager.mLastIabResult = result;
		AppBillingManager.mLastVerifyPayload = false;
		AppBillingManager.mLastConsuming = false;

		// 購入に失敗した場合
		if (result.c()) {
			Log.d(AppBillingManager.TAG, "Error purchasing: " + result);
			Log.d(AppBillingManager.TAG, "Error response code: " + result.a());

			// カーソルが合わさりまくってこのエラーになったとき、エラーコードが「7」（すでにオーナーのため、consumeしてください）になる
			if ( result.a() == 7 ) {
				AppBillingManager.mActivity.runOnUiThread(new Runnable() {
					public void run() {
						CallLocal.MyStoreCallback(1);
					}
				});
			}

			return;
		} else {
			// mLastVerifyPayload can become true only on this branch.
			AppBillingManager.mLastVerifyPayload = AppBillingManager.verifyDeveloperPayload(purchase);
		}

	}
}
