/*
 * Reports the result of the helper call started by handleActivityResult to
 * CallLocal.MyStoreCallback on the UI thread. It sends -1, the value of Activity.RESULT_OK, when
 * result.b() is true, and 1 for a null purchase or any other result.
 */
package jp.co.ixdera.millionsaga;

import android.util.Log;

import jp.a.a.a.o;
import jp.a.a.a.t;
import jp.a.a.a.v;

final class ConsumeFinishedListener implements o {
	public void onConsumeFinished(v purchase, t result) {

		// 購入データがない場合
		if (purchase == null) {
			Log.d(AppBillingManager.TAG, "Error consuming: " + "null");
			AppBillingManager.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					CallLocal.MyStoreCallback(1);
				}
			});
			return;
		}
		else {
			Log.d(AppBillingManager.TAG, "OnConsumeFinished. Purchase: " + purchase + ", result: " + result);
		}

		// mLastConsuming is set only on this branch.
		if (result.b()) {
			// successfully consumed
			AppBillingManager.mLastConsuming = true;

			AppBillingManager.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					CallLocal.MyStoreCallback(-1);
				}
			});

		}
		else {
			Log.d(AppBillingManager.TAG, "Error consuming: " + result);
			AppBillingManager.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					CallLocal.MyStoreCallback(1);
				}
			});
		}

	}
}
