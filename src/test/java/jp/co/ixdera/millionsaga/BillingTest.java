/*
 * Tests the purchase path of AppBillingManager under Robolectric. Each test resets the manager's
 * static state and launches the app through StartApp.launch. It then asks for a purchase and plays
 * the store's answer back to the main activity through its shadow. The assertions read the
 * manager's static fields and its request queue, where accepted purchases are kept. Because all of
 * this state is static, the reset in startApp must run before launch. The tracker the app starts
 * is stopped after each test, so the next test begins with none.
 */
package jp.co.ixdera.millionsaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.util.Vector;

import jp.a.a.a.d;
import jp.quatenex.line.freecoins.sdk.LineTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private millionsaga activity;
    private ShadowActivity shadow;

    @Before
    public void startApp() {
        // Static fields outlive a test in the same JVM, so the setup flag and queue are cleared
        // before launch. The dirty flag is raised, which the reload check in
        // paidPurchaseWithItsPayloadIsSavedAndConsumed shows makes the next count read the queue
        // back rather than trust the empty Vector.
        AppBillingManager.isSetup = false;
        AppBillingManager.requestQueue = new Vector();
        AppBillingManager.dirty = true;
        activity = StartApp.launch().get();
        shadow = shadowOf(activity);
    }

    @After
    public void stop() {
        LineTracker.stopTracker();
    }

    /** Starts a purchase of the sku as the game does and gives the store's buy screen. */
    private ShadowActivity.IntentForResult buy(String sku) {
        AppBillingManager.purchaseFlow(sku, CallLocal.getViewerId());
        StartApp.idle();
        return shadow.getNextStartedActivityForResult();
    }

    /** The store's paid answer, as only a test hands it back. */
    private static Intent paid(String sku, String payload) throws Exception {
        // The purchase data is a JSON string with productId and developerPayload. As the next two
        // tests show, only a payload equal to the one the buy screen carried is accepted.
        return new Intent().putExtra("INAPP_PURCHASE_DATA",
                new JSONObject().put("productId", sku).put("developerPayload", payload).toString())
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    @Test
    public void purchaseStartsTheBuyScreenAfterSetupOnly() {
        AppBillingManager.isSetup = false;
        // With setup not done, purchaseFlow opens nothing.
        assertNull(buy("ITEM_1"));

        AppBillingManager.isSetup = true;
        ShadowActivity.IntentForResult buyScreen = buy("ITEM_1");
        // The sku is sent lowercased, so ITEM_1 becomes item_1. The payload is Base64 without line
        // wraps of "Z", the sku, "Z" and the viewer id; for viewer-1 that is "Zitem_1Zviewer-1".
        assertEquals(10001, buyScreen.requestCode);
        assertEquals("item_1", buyScreen.intent.getStringExtra("sku"));
        assertEquals(Base64.encodeToString("Zitem_1Zviewer-1".getBytes(), Base64.NO_WRAP),
                buyScreen.intent.getStringExtra("developerPayload"));

        // A cancelled result carries no data, so the payload is left unverified and nothing is
        // queued.
        shadow.receiveResult(buyScreen.intent, Activity.RESULT_CANCELED, null);
        assertFalse(AppBillingManager.mLastVerifyPayload);
        assertEquals(0, AppBillingManager.getRequestCount());
    }

    @Test
    public void paidPurchaseWithItsPayloadIsSavedAndConsumed() throws Exception {
        ShadowActivity.IntentForResult buyScreen = buy("ITEM_2");
        shadow.receiveResult(buyScreen.intent, Activity.RESULT_OK,
                paid("item_2", buyScreen.intent.getStringExtra("developerPayload")));
        assertTrue(AppBillingManager.mLastVerifyPayload);
        assertTrue(AppBillingManager.mLastConsuming);
        assertFalse(d.b("item_2"));
        // One verified and consumed purchase gives exactly one queued request, whose state is
        // RESULT_OK.
        assertEquals(1, AppBillingManager.getRequestCount());
        assertEquals(Activity.RESULT_OK, AppBillingManager.getRequestDataState(0));

        // the queue is read back from serializedData after a restart
        AppBillingManager.requestQueue = new Vector();
        AppBillingManager.dirty = true;
        assertEquals(1, AppBillingManager.getRequestCount());
        assertTrue(AppBillingManager.getRequestData(0).getPurchaseData().contains("item_2"));
        // After the only entry is removed and the queue reloaded, the count is zero and index 0
        // yields null rather than throwing.
        AppBillingManager.removeRequestData(0);
        AppBillingManager.dirty = true;
        assertEquals(0, AppBillingManager.getRequestCount());
        assertNull(AppBillingManager.getRequestData(0));
    }

    @Test
    public void wrongPayloadIsNotSavedAndStaysOwnedUntilTheNextSetup() throws Exception {
        ShadowActivity.IntentForResult buyScreen = buy("ITEM_3");
        // The payload differs from the one sent, so verification fails, nothing is queued and d.b
        // now reports true for item_3.
        shadow.receiveResult(buyScreen.intent, Activity.RESULT_OK, paid("item_3", "forged"));
        assertFalse(AppBillingManager.mLastVerifyPayload);
        assertEquals(0, AppBillingManager.getRequestCount());
        assertTrue(d.b("item_3"));

        // still owned: the store answers 7 at once, with no buy screen
        assertNull(buy("ITEM_3"));
        // mLastIabResult holds the answer to the second purchase call; the test expects code 7
        // from it.
        assertEquals(7, AppBillingManager.mLastIabResult.a());

        // the next setup finds it in the inventory, consumes it and saves it
        AppBillingManager.reinitialize();
        assertFalse(d.b("item_3"));
        // The reinitialize call is what queues the purchase that was refused earlier, bringing the
        // count to one.
        assertEquals(1, AppBillingManager.getRequestCount());
    }

    @Test
    public void billingControls() {
        AppBillingManager.setDebugType(AppBillingManager.DEBUG_TYPE_SUCCESS);
        assertEquals(AppBillingManager.DEBUG_TYPE_SUCCESS, AppBillingManager.mDebugType);
        // An unknown debug type such as 99 falls back to DEBUG_TYPE_NON instead of being kept.
        AppBillingManager.setDebugType(99);
        assertEquals(AppBillingManager.DEBUG_TYPE_NON, AppBillingManager.mDebugType);

        // Only 10001, the request code the buy screen used above, is claimed; 5001 is not.
        assertTrue(AppBillingManager.isMyRequestCode(10001));
        assertFalse(AppBillingManager.isMyRequestCode(5001));

        AppBillingManager.isSetup = false;
        // The inventory query ends with isSetup true even when it was cleared just before.
        AppBillingManager.queryInventoryAsync();
        assertTrue(AppBillingManager.isSetup);

        d before = AppBillingManager.mHelper;
        AppBillingManager.reinitialize();
        assertNotNull(AppBillingManager.mHelper);
        // reinitialize replaces mHelper with a new instance, and destruction clears it to null.
        assertTrue(before != AppBillingManager.mHelper);

        AppBillingManager.destruction();
        assertNull(AppBillingManager.mHelper);
    }
}
