/*
 * Stand-in for the in-app billing helper (obfuscated as jp.a.a.a.d). No store is reached and it
 * answers unpaid: setup succeeds; the purchase flow starts the store's buy screen for result 10001
 * and pays nothing itself; only a RESULT_OK carrying INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE
 * (which only a test hands back) gives a purchase. The inventory holds the purchases handed back
 * and not yet consumed; a sku still held answers 7 (already owned) without a buy screen.
 */
package jp.a.a.a;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class d {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int REQUEST_CODE = 10001;
    public static final String ACTION_BUY = "jp.a.a.a.BUY";

    /** The store's record of owned, unconsumed purchases, by sku. */
    static final Map<String, v> sOwned = new LinkedHashMap<String, v>();

    private final Activity mActivity;
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;
    private q mPurchaseListener;
    private String mPurchasingItemType;

    public d(Activity activity, String base64PublicKey) {
        // The public key is ignored, so unlike Google's IabHelper sample, no purchase signature is
        // ever verified.
        mActivity = activity;
    }

    /** Turns on debug logging. */
    public void a() {
        mDebugLog = true;
    }

    /** Starts setup. */
    public void a(r listener) {
        mSetupDone = !mDisposed;
        // The answer comes before this returns. The sample helper binds the billing service first,
        // and it throws on a second setup or a disposed helper rather than reporting error 6.
        listener.onIabSetupFinished(new t(mSetupDone ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ERROR,
                mSetupDone ? "Setup successful." : "Helper disposed."));
    }

    /** Queries the owned purchases. */
    public void a(s listener) {
        synchronized (sOwned) {
            // The answer comes at once on the calling thread; the sample queries on a background
            // thread, and it throws when setup is not done.
            listener.onQueryInventoryFinished(new t(mSetupDone ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ERROR,
                    "Inventory refresh"), new u(new LinkedHashMap<String, v>(sOwned)));
        }
    }

    /** Starts the purchase flow for a sku. */
    public void a(Activity act, String sku, String itemType, q listener, String extraData) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        if (b(sku)) {
            listener.onIabPurchaseFinished(new t(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
            return;
        }
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;
        log("Launching buy intent for " + sku);
        act.startActivityForResult(new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("type", itemType)
                .putExtra("developerPayload", extraData), REQUEST_CODE);
    }

    /** Handles the buy screen's result; false when the request code is not the purchase's. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        q listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) {
            return true;
        }
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // A missing intent, any result other than RESULT_OK and a missing field all give -1005
        // here; the sample helper gives a distinct code for each.
        if (resultCode != Activity.RESULT_OK || purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new t(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        try {
            v purchase = new v(mPurchasingItemType, purchaseData, signature);
            synchronized (sOwned) {
                sOwned.put(purchase.a(), purchase);
            }
            listener.onIabPurchaseFinished(new t(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new t(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /** Consumes an owned purchase. */
    public void a(v purchase, o listener) {
        boolean owned;
        synchronized (sOwned) {
            owned = sOwned.remove(purchase.a()) != null;
        }
        listener.onConsumeFinished(purchase, owned ? new t(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.a())
                : new t(8, "Item not owned: " + purchase.a()));
    }

    /** Disposes the helper. */
    public void b() {
        mDisposed = true;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /** Tells whether the store still holds the sku unconsumed. */
    public static boolean b(String sku) {
        synchronized (sOwned) {
            return sOwned.containsKey(sku);
        }
    }

    private void log(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
