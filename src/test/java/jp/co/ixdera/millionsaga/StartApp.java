/*
 * Drives the app as a device would. The launcher intent starts the splash, the splash's delayed
 * start is let pass, and the main activity is built from the intent the splash sent. The start
 * test runs this path against the local servers from the stubs package and prints each screen's
 * view tree. It then sends an install-referrer broadcast and waits until the tracker reports the
 * install done. The static helpers serve BillingTest directly and other packages through
 * StartAppAccess; each one drives the main looper between steps.
 */
package jp.co.ixdera.millionsaga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.quatenex.line.freecoins.sdk.LineTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.FreeCoinsServer;
import stubs.OmotenashiServer;

/**
 * The start: runs the app in Robolectric as Android would (launcher intent, splash, main screen),
 * with the stand-in servers, and prints what each screen holds. Run: mvn -B test -Dtest=StartApp
 * Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each server listens on the port the manifest meta-data gives for its URL, so the app's
        // requests reach it without any change to the app's settings.
        OmotenashiServer omotenashi = new OmotenashiServer(port("OMOTENASHI_SDK_SERVER_URL"));
        FreeCoinsServer freeCoins = new FreeCoinsServer(port("Line.RequestUrl"));
        // The tracker and both servers are stopped even when an assertion fails, so neither the
        // ports nor the tracker's static instance carry over into the next test class.
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            System.out.println("== splash screen");
            dump(splash.get().getWindow().getDecorView(), "");

            ActivityController<millionsaga> main = startNext(splash.get());
            System.out.println("== main screen");
            dump(main.get().getWindow().getDecorView(), "");

            System.out.println("== install referrer broadcast, as the store sends it");
            sendReferrer("utm_source=stand-in-store");
            // The install status turns DONE only after the referrer is known and the event is
            // sent. waitFor keeps the main looper running meanwhile and fails after 10 seconds.
            waitFor(() -> LineTracker.getInstance().getStatus(LineTracker.ACTION_INSTALL) == LineTracker.DONE, 10000);
            // The first form the server received on /v1/cv is the install event.
            System.out.println("install event sent: " + freeCoins.received("/v1/cv").get(0).form
                    + ", saved status " + LineTracker.getInstance().getStatus(LineTracker.ACTION_INSTALL));
            // Taking the main activity through pause, stop and destroy runs its teardown before
            // the finally block closes the servers.
            main.pause().stop().destroy();
        } finally {
            LineTracker.stopTracker();
            omotenashi.stop();
            freeCoins.stop();
        }
    }

    /** Starts the app from the launcher intent through the splash, as Android does. */
    static ActivityController<millionsaga> launch() {
        return startNext(Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
    }

    static void idle() {
        // idle runs only what is due now on the main looper; it does not move the clock past
        // delayed messages, which is why startNext uses idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The port of a server URL that the manifest's meta-data names. */
    static int port(String key) throws Exception {
        // Reads the URL string from the application's meta-data and returns its port. A URL
        // without an explicit port gives -1.
        Context context = RuntimeEnvironment.getApplication();
        return Uri.parse(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData.getString(key)).getPort();
    }

    /** Lets the splash delay pass and starts, through its lifecycle, the activity it asked for. */
    static ActivityController<millionsaga> startNext(Activity splash) {
        // Three seconds of looper time must cover the splash's delay. If the delay were longer, no
        // start would be recorded, next would be null and getComponent would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(millionsaga.class.getName(), next.getComponent().getClassName());
        shadowOf(splash).getNextStartedActivityForResult(); // the same start, as Robolectric also lists it there
        return Robolectric.buildActivity(millionsaga.class, next).setup();
    }

    /** Sends the install-referrer broadcast to the receivers the manifest registers. */
    static void sendReferrer(String referrer) {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers, and the idle that follows runs their
        // onReceive on the main looper.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMillis. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time. The condition is checked after every idle, so one that
        // already holds returns after a single idle. The deadline is checked only after a failed
        // check. The 20 ms sleep gives background threads time to finish their work.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Prints one line per view, depth first, indenting two more spaces per level. TextViews add
     * their quoted text and ImageViews with a drawable add "(image)". Any visibility other than
     * VISIBLE or GONE is printed as invisible.
     */
    static void dump(View view, String indent) {
        String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.GONE ? "gone" : "invisible";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String image = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " (image)" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " id=" + view.getId() + " " + visibility + text + image);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
