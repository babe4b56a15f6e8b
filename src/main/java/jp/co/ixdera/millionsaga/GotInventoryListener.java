/*
 * Handles the inventory query started after helper setup. Each SKU with a non-null v entry goes to
 * handleInventory for consumption and queuing. isSetup, which purchaseFlow requires, is set only
 * after a result for which c() is false.
 */
package jp.co.ixdera.millionsaga;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import jp.a.a.a.s;
import jp.a.a.a.t;
import jp.a.a.a.u;
import jp.a.a.a.v;

final class GotInventoryListener implements s {
	public void onQueryInventoryFinished(t result, u inventory) {
		if (result == null) {
			Log.d(AppBillingManager.TAG, "QueryInventoryFinished: result is null.");
			return;
		}
		Log.d(AppBillingManager.TAG, "QueryInventoryFinished: result: " + result);

		// Returning here leaves isSetup false, so purchaseFlow stays disabled.
		if (result.c()) {
			return;
		}

		List<String> skuList = inventory.a();
		for (String sku : skuList) {
			// SKUs without a purchase entry are skipped.
			v outstandingPurchase = inventory.a(sku);
			if (outstandingPurchase != null) {
				// Data for an outstanding purchase was found in the inventory dictionary.
				// Consume it and save it as a request data.
				AppBillingManager.handleInventory(AppBillingManager.RC_REQUEST, Activity.RESULT_OK, outstandingPurchase);
			}

		}

		// Set only after every found purchase has been handed on.
		AppBillingManager.isSetup = true;

	}
}
