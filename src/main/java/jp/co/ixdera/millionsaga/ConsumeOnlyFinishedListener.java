/*
 * Handles the helper result for purchases that GotInventoryListener found. When result.b() is true
 * it rebuilds the purchase intent and stores it through setRequestData, which appends it to the
 * queue and rewrites serializedData. It never calls MyStoreCallback, and a null purchase or other
 * result is only logged.
 */
package jp.co.ixdera.millionsaga;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import jp.a.a.a.o;
import jp.a.a.a.t;
import jp.a.a.a.v;

final class ConsumeOnlyFinishedListener implements o {
	public void onConsumeFinished(v purchase, t result) {

		// 購入データがない場合
		if (purchase == null) {
			Log.d(AppBillingManager.TAG, "Error consuming: " + "null");
			return;
		}
		else {
			Log.d(AppBillingManager.TAG, "OnConsumeFinished. Purchase: " + purchase + ", result: " + result);
		}

		if (result.b()) {
			// successfully consumed, so save the purchase as a request data
			AppBillingManager.mLastConsuming = true;

			// Rebuilds the same two extras that AppRequestedData.setData reads.
			Intent data = new Intent();

			data.putExtra("INAPP_PURCHASE_DATA", purchase.c());
			data.putExtra("INAPP_DATA_SIGNATURE", purchase.d());

			Log.d(AppBillingManager.TAG, "purchaseData:" + data.getStringExtra("INAPP_PURCHASE_DATA"));
			Log.d(AppBillingManager.TAG, "signature:" + data.getStringExtra("INAPP_DATA_SIGNATURE"));

			// Saved with RC_REQUEST and RESULT_OK, the same shape handleActivityResult saves.
			AppBillingManager.setRequestData(AppBillingManager.RC_REQUEST, Activity.RESULT_OK, data);

		}
		else {
			Log.d(AppBillingManager.TAG, "Error consuming: " + result);
		}

	}
}
