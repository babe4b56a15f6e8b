/*
 * Tests the bridge the game calls for ads and measurements, OmotenashiCocos2dx, against a local
 * server on the port from OMOTENASHI_SDK_SERVER_URL. Each test launches the app, gives
 * Robolectric's secure settings an ANDROID_ID and deletes the saved install id, so every test
 * starts unconverted. Requests go out on background threads, so tests poll the server's record of
 * what it received, idling the main looper between polls. They then check form fields, query
 * parameters and headers. The install id comes from a conversion, and the other measurements are
 * held until both it and the app viewer id exist.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.Map;

import jp.co.ixdera.millionsaga.OmotenashiCocos2dThreadHandler;
import jp.co.ixdera.millionsaga.StartAppAccess;
import jp.co.ixdera.millionsaga.millionsaga;
import jp.quatenex.line.freecoins.sdk.LineTracker;
import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;
import jp.zenvanex.omotenashi.util.Hash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.OmotenashiServer;
import stubs.StandInServer.Received;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiTest {
    private OmotenashiServer server;
    private millionsaga activity;

    @Before
    public void startApp() throws Exception {
        // The server is started before the app launches, on the port the app's meta-data names.
        server = new OmotenashiServer(StartAppAccess.port("OMOTENASHI_SDK_SERVER_URL"));
        activity = StartAppAccess.launch();
        // a device has an ANDROID_ID; Robolectric's has none
        android.provider.Settings.Secure.putString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        new SharedPreferencesInstallIdManager(activity).delete(); // the id cache outlives a test
    }

    @After
    public void stop() {
        // The tracker the launch started is stopped along with the server.
        LineTracker.stopTracker();
        server.stop();
    }

    private List<Received> await(String path, int count) throws Exception {
        // Polls for up to 10 seconds, idling the main looper between checks. It returns whatever
        // has arrived even when that is fewer than count, so a later get or size assertion reports
        // the shortfall.
        long end = System.currentTimeMillis() + 10000;
        while (server.received(path).size() < count && System.currentTimeMillis() < end) {
            StartAppAccess.idle();
            Thread.sleep(20);
        }
        return server.received(path);
    }

    private String convert() throws Exception {
        // Sends the conversion for viewer-1 and waits until an install id can be read, which it
        // returns.
        OmotenashiCocos2dx.omoteSendConversion("viewer-1");
        StartAppAccess.waitFor(() -> OmotenashiCocos2dx.omoteGetInstallId() != null);
        return OmotenashiCocos2dx.omoteGetInstallId();
    }

    @Test
    public void conversionIsSentOnce() throws Exception {
        String installId = convert();
        Received install = server.received("/Install").get(0);
        // The viewer id is sent in both the query and the form, and it is stored in
        // AppViewerIdManager. The saved install status is then true.
        assertEquals("viewer-1", install.query.get("APP_VIEWER_ID"));
        assertEquals("viewer-1", install.form.get("APP_VIEWER_ID"));
        assertEquals("viewer-1", AppViewerIdManager.getInstance(activity).getAppViewerId());
        assertTrue(new SharedPreferencesInstallIdManager(activity).getStatus());

        // A second conversion sends no second /Install. The session is awaited so that any late
        // request has had time to arrive before /Install is counted.
        OmotenashiCocos2dx.omoteSendConversion("viewer-1");
        OmotenashiCocos2dx.omoteSendSession();
        await("/MeasurementSession", 1);
        assertEquals(1, server.received("/Install").size());
        assertEquals(installId, OmotenashiCocos2dx.omoteGetInstallId());
    }

    @Test
    public void measurementsWaitForBothIds() throws Exception {
        OmotenashiCocos2dx.omoteSendSession();
        OmotenashiCocos2dx.omoteAddParameter("stage", "3");
        OmotenashiCocos2dx.omoteSendLtv(7);
        OmotenashiCocos2dx.omoteSendEvent(5, "buy", "label", "order-1", "sku-1", "item", 100.0, 2, null);
        // None of these should go out before the conversion. The 300 ms sleep and idle give them
        // time to appear if they were sent.
        Thread.sleep(300);
        StartAppAccess.idle();
        assertTrue(server.received("/MeasurementSession").isEmpty());
        assertTrue(server.received("/MeasurementLTV").isEmpty());

        String installId = convert();
        // Once converted, the held session goes out with the new install id in its Install-id
        // header.
        assertEquals(installId, await("/MeasurementSession", 1).get(0).header("Install-id"));
        Map<String, String> ltv = await("/MeasurementLTV", 1).get(0).form;
        // The LTV form carries the parameter added before the call (stage 3) and the LTV id 7.
        assertEquals("3", ltv.get("stage"));
        assertEquals("7", ltv.get("LTV_PARAM_ID"));
        Map<String, String> event = await("/MeasurementEvent", 1).get(0).form;
        assertEquals("5", event.get("EVENT_ID"));
        assertEquals("buy", event.get("ACTION"));
        assertEquals("label", event.get("LABEL"));
        assertEquals("order-1", event.get("ORDER_ID"));
        assertEquals("sku-1", event.get("SKU"));
        assertEquals("item", event.get("ITEM_NAME"));
        assertEquals("100.0", event.get("PRICE"));
        assertEquals("2", event.get("QUANTITY"));
        // The event was sent with a null currency, and its form carries JPY.
        assertEquals("JPY", event.get("CURRENCY"));
    }

    @Test
    public void adsAreCachedAndHandedToTheGame() throws Exception {
        // The one-element array lets the anonymous handler and the lambdas share a flag. The
        // wrapper sets it when the SDK posts work to the game thread and then forwards the work to
        // the real handler.
        final AdInfo[][] handed = new AdInfo[1][];
        final OmotenashiCocos2dThreadHandler real = new OmotenashiCocos2dThreadHandler(activity);
        OmotenashiCocos2dx.setCocos2dxThreadHandler(new OmotenashiCocos2dx.Cocos2dxThreadHandler() {
            public Activity getBehindActivity() {
                return real.getBehindActivity();
            }

            public void post(Runnable runnable) {
                handed[0] = new AdInfo[0];
                real.post(runnable);
            }
        });
        // The first show fetches the ad list with AD_TYPE BANNER. It downloads each image once
        // into a file named by the MD5 of its full URL.
        OmotenashiCocos2dx.omoteShowAd("BANNER", "TOP_LEFT", 1, 42);
        StartAppAccess.waitFor(() -> handed[0] != null);
        StartAppAccess.idle();
        assertEquals("BANNER", server.received("/Ad").get(0).form.get("AD_TYPE"));
        for (String image : new String[] { "ad1.png", "ad2.png" }) {
            String hash = Hash.string2MD5("http://localhost:" + StartAppAccess.port("OMOTENASHI_SDK_SERVER_URL") + "/images/" + image);
            assertTrue(new File(OmotenashiCocos2dx.omoteGetFileFullPath(hash)).isFile());
            assertEquals(1, server.received("/images/" + image).size());
        }

        handed[0] = null;
        // A second show uses the cached files, so ad1.png is still fetched only once.
        OmotenashiCocos2dx.omoteShowAd("BANNER", "TOP_LEFT", 1, 43);
        StartAppAccess.waitFor(() -> handed[0] != null);
        assertEquals(1, server.received("/images/ad1.png").size());

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // A height of 100 px on a 640 px-wide layout is scaled to the screen width with integer
        // division. For example, 1080 px wide gives 100 * 1080 / 640 = 168.
        assertEquals(100 * width / 640, OmotenashiCocos2dx.omoteGetAdHeight());
    }

    @Test
    public void adPrioritiesDefaultToOne() {
        // An entry without a priority gets 1, and HASH is the MD5 of image_url. Text that is not
        // JSON yields null rather than an exception.
        AdInfo[] infos = AdInfo.buidFromJsonString("[{\"id\":3,\"image_url\":\"http://x/a.png\"},"
                + "{\"id\":4,\"image_url\":\"http://x/b.png\",\"priority\":5}]", "POPUP");
        assertEquals(1, infos[0].PRIORITY);
        assertEquals(5, infos[1].PRIORITY);
        assertEquals(Hash.string2MD5("http://x/a.png"), infos[0].HASH);
        assertNull(AdInfo.buidFromJsonString("not json", "POPUP"));
    }

    @Test
    public void measurementAdOpensTheRedirect() throws Exception {
        // Ad 99 is measured but no activity starts; the sleep and idle leave room for a late start
        // to show. Ad 1 then opens an ACTION_VIEW with its redirect URL.
        OmotenashiCocos2dx.omoteMeasurementAd(99);
        await("/MeasurementAd", 1);
        Thread.sleep(200);
        StartAppAccess.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        OmotenashiCocos2dx.omoteMeasurementAd(1);
        StartAppAccess.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/ad/1", view.getDataString());
    }

    @Test
    public void pushApiAndAppViewerId() throws Exception {
        OmotenashiCocos2dx.sendUidAndToken("uid-7");
        OmotenashiCocos2dx.sendIsEnablePush(false);
        OmotenashiCocos2dx.sendLaunchFromNotification("uid-7", "uicid-7", new org.json.JSONObject("{\"a\":1}"));
        // More than one request reaches each push path, so anyMatch looks for the one with these
        // values. The launch payload is sent as the JSON's string form.
        assertTrue(await("/PushToken", 2).stream().anyMatch(r -> "uid-7".equals(r.form.get("UID"))));
        assertTrue(await("/PushEnable", 2).stream().anyMatch(r -> "false".equals(r.form.get("ENABLE"))));
        Received launch = await("/PushLaunch", 1).get(0);
        assertEquals("uicid-7", launch.form.get("UICID"));
        assertEquals("{\"a\":1}", launch.form.get("PAYLOAD"));

        AppViewerIdManager.getInstance(activity).setAppViewerId("viewer-9");
        // deleteAppViewerId removes the stored viewer id, so a later read yields null.
        OmotenashiCocos2dx.deleteAppViewerId();
        assertNull(AppViewerIdManager.getInstance(activity).getAppViewerId());
    }

    @Test
    public void requestsCarryTheCommonHeadersAndTimeoutsAreRetried() throws Exception {
        String installId = convert();
        OmotenashiCocos2dx.sendUidAndToken("first");
        Received first = await("/PushToken", 2).stream().filter(r -> "first".equals(r.form.get("UID"))).findFirst().get();
        // Every request carries these common headers and query values, and a first try has a retry
        // count of 0.
        assertEquals("1001", first.header("App-id"));
        assertEquals("production", first.header("Environment-mode"));
        assertEquals(installId, first.header("Install-id"));
        assertEquals("viewer-1", first.header("App-viewer-id"));
        assertEquals("1.0.0", first.header("Sdk-version"));
        assertEquals("0", first.header("Retry-count"));
        assertNotNull(first.header("Event-date"));
        assertEquals("1001", first.query.get("APP_ID"));
        assertEquals(installId, first.query.get("INSTALL_ID"));
        assertEquals("viewer-1", first.query.get("APP_VIEWER_ID"));
        assertEquals("0", first.query.get("RETRY_COUNT"));

        server.setDelay(1500); // later than HTTP_SO_TIMEOUT
        OmotenashiCocos2dx.sendUidAndToken("late");
        // Once the late request has arrived, the test waits past the 1000 ms read timeout so the
        // client gives up on it. The delay is then removed.
        await("/PushToken", 3);
        Thread.sleep(1300);
        server.setDelay(0);
        OmotenashiCocos2dx.sendUidAndToken("next");
        List<Received> tokens = await("/PushToken", 5);
        Received late = tokens.get(2);
        // The identity check skips the first arrival. The resend must carry Retry-count 1 and the
        // Event-date of the first try.
        Received retried = tokens.stream().filter(r -> "late".equals(r.form.get("UID")) && r != late).findFirst().get();
        assertEquals("1", retried.header("Retry-count"));
        assertEquals(late.header("Event-date"), retried.header("Event-date"));
    }

    @Test
    public void configReadsMetaDataBeforeItsDefaults() throws Exception {
        jp.zenvanex.omotenashi.conf.Config config = jp.zenvanex.omotenashi.conf.ConfigManager.getDefaultConfig(activity);
        assertEquals("appid_1001", config.get("OMOTENASHI_SDK_APP_ID"));
        config.set("OMOTENASHI_SDK_APP_ID", "default");
        // The meta-data value wins over one set on the config. HTTP_SO_TIMEOUT reads "1000" here.
        assertEquals("appid_1001", config.get("OMOTENASHI_SDK_APP_ID"));
        assertEquals("1000", config.get("HTTP_SO_TIMEOUT"));
        assertFalse(config.isDebugMode());
        assertFalse(jp.zenvanex.omotenashi.util.OmoteLog.sDebugFlg);

        // Marking the app debuggable and reinstalling its package makes isDebugMode true.
        // setSharedContext then turns on the log flag.
        activity.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(activity.getPackageManager()).installPackage(packageOf(activity));
        assertTrue(config.isDebugMode());
        OmotenashiCocos2dx.setSharedContext(activity.getApplicationContext());
        assertTrue(jp.zenvanex.omotenashi.util.OmoteLog.sDebugFlg);
    }

    /**
     * Copies the live ApplicationInfo into the package info, so reinstalling it keeps the
     * activity's flags and meta-data.
     */
    private static android.content.pm.PackageInfo packageOf(Context context) throws Exception {
        android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.applicationInfo = context.getApplicationInfo();
        return info;
    }

    @Test
    public void configWithoutMetaDataUsesItsDefaults() throws Exception {
        android.content.pm.PackageInfo bare = packageOf(activity);
        // A copy is edited so that clearing metaData leaves the activity's own ApplicationInfo as
        // it was.
        bare.applicationInfo = new android.content.pm.ApplicationInfo(bare.applicationInfo);
        bare.applicationInfo.metaData = null;
        shadowOf(activity.getPackageManager()).installPackage(bare);
        // DefaultConfig holds package info in a static field. It is cleared before the check so
        // the lookup sees the bare package, and again afterwards so later tests read the real
        // package.
        java.lang.reflect.Field cachedInfo = jp.zenvanex.omotenashi.conf.DefaultConfig.class.getDeclaredField("cachedInfo");
        cachedInfo.setAccessible(true);
        cachedInfo.set(null, null); // as in a new process
        try {
            assertEquals("1000", jp.zenvanex.omotenashi.conf.ConfigManager.getDefaultConfig(activity).get("HTTP_SO_TIMEOUT"));
        } finally {
            cachedInfo.set(null, null);
        }
    }

    @Test
    public void installIdIsFoundOnlyInAppsSignedWithTheSameKey() throws Exception {
        android.content.pm.Signature key = new android.content.pm.Signature("0a0b");
        android.content.pm.PackageInfo self = packageOf(activity);
        self.signatures = new android.content.pm.Signature[] { key };
        shadowOf(activity.getPackageManager()).installPackage(self);
        otherApp("jp.example.foreign", new android.content.pm.Signature("0c0d"), "foreign-id");
        // The foreign app holds an id but is signed with another key, so no install id is found.
        assertNull(OmotenashiCocos2dx.omoteGetInstallId());

        otherApp("jp.example.other", key, "shared-id");
        // An app signed with this app's key shares its saved id, which is then returned.
        assertEquals("shared-id", OmotenashiCocos2dx.omoteGetInstallId());
    }

    private void otherApp(String packageName, android.content.pm.Signature key, String installId) throws Exception {
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = packageName;
        other.signatures = new android.content.pm.Signature[] { key };
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The other app's data directory is placed beside this app's, under the same parent.
        other.applicationInfo.dataDir = new File(activity.getDataDir().getParentFile(), other.packageName).getPath();
        shadowOf(activity.getPackageManager()).installPackage(other);
        Context otherContext = activity.createPackageContext(other.packageName, 0);
        // The id is stored under OMOTENASHI_INSTALL_ID in preferences named after the package, and
        // commit writes it before the lookup runs.
        otherContext.getSharedPreferences(other.packageName, Context.MODE_PRIVATE).edit()
                .putString("OMOTENASHI_INSTALL_ID", installId).commit();
    }
}
