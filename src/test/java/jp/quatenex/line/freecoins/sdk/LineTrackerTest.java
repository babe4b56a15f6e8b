/*
 * Tests the event tracker against a local server on the port from the Line.RequestUrl meta-data.
 * Each test shortens the tracker's referrer wait and retry count in the app's meta-data, then
 * starts the server and the tracker. Events are posted as forms to /v1/cv off the main thread, so
 * the tests poll the tracker's status or the server's record rather than idling. The status values
 * used are RETRY while an event is pending, DONE once it is sent, and -1 for a cancelled tracker
 * or an action never seen. The cases covered are referrer arrival, referrer timeout, failed sends,
 * offline sends and resending at the next start.
 */
package jp.quatenex.line.freecoins.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FreeCoinsServer;
import stubs.StandInServer.Received;

@RunWith(RobolectricTestRunner.class)
public class LineTrackerTest {
    private Context context;
    private FreeCoinsServer server;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // short waits, through the meta-data the tracker reads
        Bundle meta = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        meta.putInt("Line.ReferrerTimeout", 500);
        meta.putInt("Line.RetryNum", 2);
        server = new FreeCoinsServer(android.net.Uri.parse(meta.getString("Line.RequestUrl")).getPort());
        LineTracker.startTracker(context);
    }

    @After
    public void stop() {
        // stopTracker cancels and drops the static instance, as the last test checks, so each test
        // starts a fresh tracker.
        LineTracker.stopTracker();
        server.stop();
    }

    private void sendReferrer(String referrer) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", referrer));
        // The idle delivers the broadcast to the receiver the manifest registers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForStatus(String action, int status) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds. It then asserts anyway, so a timeout
        // reports the status actually reached.
        for (int i = 0; i < 500 && LineTracker.getInstance().getStatus(action) != status; i++) {
            Thread.sleep(20);
        }
        assertEquals(status, LineTracker.getInstance().getStatus(action));
    }

    @Test
    public void installEventIsSentOnceTheReferrerArrives() throws Exception {
        LineTracker tracker = LineTracker.getInstance();
        tracker.sendInstallEvent();
        // No referrer has arrived yet, so the install event waits in RETRY.
        assertEquals(LineTracker.RETRY, tracker.getStatus(LineTracker.ACTION_INSTALL));
        sendReferrer("utm_source=store");
        assertEquals("utm_source=store", tracker.getReferrer());
        waitForStatus(LineTracker.ACTION_INSTALL, LineTracker.DONE);

        Received sent = server.received("/v1/cv").get(0);
        // The referrer string is sent as the digest field.
        assertEquals("utm_source=store", sent.form.get("digest"));
        assertEquals("install", sent.form.get("action"));
        assertEquals("apptoken_millionsaga", sent.form.get("apptoken"));
        assertEquals(context.getPackageName(), sent.form.get("pkgname"));
        assertEquals("1.1.4", sent.form.get("sdk_version"));

        // The install is already DONE, so only the tutorial action adds a form, making two in all.
        tracker.sendInstallEvent();
        tracker.sendActionEvent("tutorial");
        waitForStatus("tutorial", LineTracker.DONE);
        List<Received> all = server.received("/v1/cv");
        assertEquals(2, all.size());
        assertEquals("tutorial", all.get(1).form.get("action"));
    }

    @Test
    public void noReferrerInTimeCancelsTheTracker() throws Exception {
        LineTracker tracker = LineTracker.getInstance();
        tracker.sendInstallEvent();
        // No referrer arrives within the 500 ms wait, so the install ends at -1, the referrer is
        // set to "no_referrer" and the tracker is cancelled.
        waitForStatus(LineTracker.ACTION_INSTALL, -1);
        assertEquals("no_referrer", tracker.getReferrer());
        assertTrue(tracker.isCancelled);

        // The cancellation survives startTracker. The new instance is still cancelled, and its
        // actions go straight to -1 without any request.
        LineTracker.startTracker(context);
        assertTrue(LineTracker.getInstance().isCancelled);
        LineTracker.getInstance().sendActionEvent("tutorial");
        assertEquals(-1, LineTracker.getInstance().getStatus("tutorial"));
        assertTrue(server.received("/v1/cv").isEmpty());
    }

    @Test
    public void failuresAreRetriedAndUndoneActionsSentAtTheNextStart() throws Exception {
        // Every request to the server now fails with status 500.
        server.setErrorStatus(500);
        sendReferrer("utm_source=store");
        LineTracker tracker = LineTracker.getInstance();
        tracker.sendInstallEvent();
        // Waits up to 300 times at 20 ms for the three tries to arrive.
        for (int i = 0; i < 300 && server.received("/v1/cv").size() < 3; i++) {
            Thread.sleep(20);
        }
        List<Received> tries = server.received("/v1/cv");
        assertEquals(3, tries.size()); // the first try and Line.RetryNum retries
        // The retry field counts from 0, so the third try carries "2". After the last try the
        // status stays RETRY rather than failing.
        assertEquals("2", tries.get(2).form.get("retry"));
        assertEquals(LineTracker.RETRY, tracker.getStatus(LineTracker.ACTION_INSTALL));

        // offline: saved RETRY, nothing sent
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline step.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tracker.sendActionEvent("tutorial");
        assertEquals(LineTracker.RETRY, tracker.getStatus("tutorial"));

        shadowOf(cm).setActiveNetworkInfo(online);
        server.setErrorStatus(0);
        LineTracker.stopTracker(); // a fresh process: a new tracker with nothing read yet
        LineTracker.startTracker(context);
        waitForStatus(LineTracker.ACTION_INSTALL, LineTracker.DONE);
        waitForStatus("tutorial", LineTracker.DONE);
        List<Received> resent = server.received("/v1/cv").subList(3, server.received("/v1/cv").size());
        assertEquals(2, resent.size()); // each undone action once, first to Line.RequestUrl
        for (Received r : resent) {
            // A resend at the next start counts its retries from 0 again.
            assertEquals("0", r.form.get("retry"));
            assertEquals(context.getPackageName(), r.form.get("pkgname"));
        }
    }

    @Test
    public void stopTrackerCancelsAndDropsTheInstance() {
        LineTracker tracker = LineTracker.getInstance();
        // An action that was never sent reports -1.
        assertEquals(-1, tracker.getStatus("never"));
        LineTracker.stopTracker();
        assertTrue(tracker.isCancelled);
        LineTracker.stopTracker(); // again, with no instance
        // getInstance after a stop builds a new instance.
        assertNotSame(tracker, LineTracker.getInstance());
        // The test ends with a started tracker, as the other tests do.
        LineTracker.startTracker(context);
    }
}
