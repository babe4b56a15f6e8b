/*
 * Robolectric tests that run the millionsaga activity against two local test servers. They check
 * sign-in buttons, leaderboards, achievements, helpers, the menu, lifecycle, web views, dialogs,
 * push reporting and thread handoff. startApp resets static billing state, starts both servers and
 * launches the activity; stop shuts the tracker and servers down. Many checks go through static
 * fields and methods of millionsaga, so each test relies on this per-test reset and teardown.
 */
package jp.co.ixdera.millionsaga;

import static jp.co.ixdera.millionsaga.StartApp.idle;
import static jp.co.ixdera.millionsaga.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.games.GamesClient;

import java.util.List;
import java.util.UUID;

import jp.quatenex.line.freecoins.sdk.LineTracker;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.FreeCoinsServer;
import stubs.OmotenashiServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private OmotenashiServer omotenashi;
    private FreeCoinsServer freeCoins;
    private ActivityController<millionsaga> controller;
    private millionsaga activity;

    @Before
    public void startApp() throws Exception {
        // isSetup is static and survives between tests in one JVM, so it is cleared before each
        // launch; the splash test then checks that the launch set it again.
        AppBillingManager.isSetup = false;
        // Both servers start before launch so that requests made during startup are received.
        omotenashi = new OmotenashiServer(StartApp.port("OMOTENASHI_SDK_SERVER_URL"));
        freeCoins = new FreeCoinsServer(StartApp.port("Line.RequestUrl"));
        controller = launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        // The tracker and both servers are stopped after every test, so the next startApp begins
        // with fresh ones.
        LineTracker.stopTracker();
        omotenashi.stop();
        freeCoins.stop();
    }

    @Test
    public void splashShowsThenMainScreenStarts() {
        // The splash screen is built separately from the main activity. Its content's first child
        // must be an image with a drawable, and Back is consumed without finishing the splash
        // screen.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ViewGroup content = splash.get().findViewById(android.R.id.content);
        assertTrue(((android.widget.ImageView) content.getChildAt(0)).getDrawable() != null);
        assertTrue(splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.get().isFinishing());

        // These checks concern the main activity started in startApp: billing is set up, both
        // Google buttons start hidden, and the tracker status for the install action is RETRY.
        assertTrue(AppBillingManager.isSetup);
        assertEquals(View.GONE, millionsaga.googleSignIn.getVisibility());
        assertEquals(View.GONE, millionsaga.googleSignOut.getVisibility());
        assertEquals(LineTracker.RETRY, LineTracker.getInstance().getStatus(LineTracker.ACTION_INSTALL));
    }

    @Test
    public void googleButtonsFollowTheSignInState() {
        // showHideGoogleButton(true) reveals only the sign-in button. Clicking it signs in and
        // swaps the buttons, and signing out swaps them back.
        millionsaga.showHideGoogleButton(true);
        assertEquals(View.VISIBLE, millionsaga.googleSignIn.getVisibility());
        assertEquals(View.GONE, millionsaga.googleSignOut.getVisibility());

        millionsaga.googleSignIn.performClick();
        assertTrue(activity.isSignedIn());
        assertEquals(View.GONE, millionsaga.googleSignIn.getVisibility());
        assertEquals(View.VISIBLE, millionsaga.googleSignOut.getVisibility());

        millionsaga.googleSignOut.performClick();
        assertFalse(activity.isSignedIn());
        assertEquals(View.VISIBLE, millionsaga.googleSignIn.getVisibility());

        // With the buttons turned off, a later onSignInSucceeded must keep both hidden.
        millionsaga.showHideGoogleButton(false);
        activity.onSignInSucceeded();
        assertEquals(View.GONE, millionsaga.googleSignIn.getVisibility());
        assertEquals(View.GONE, millionsaga.googleSignOut.getVisibility());
    }

    @Test
    public void leaderboardsAskForSignInFirst() {
        ShadowActivity shadow = shadowOf(activity);
        // Without sign-in, showLeaderboards shows a connect dialog whose message is the
        // leaderboard text followed by the connect text, and it starts no activity.
        millionsaga.showLeaderboards();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connect_google_title), shadowOf(alert).getTitle());
        assertEquals(activity.getString(R.string.no_login_leaderboard) + activity.getString(R.string.connect_google_message),
                shadowOf(alert).getMessage());
        assertNull(shadow.getNextStartedActivityForResult());

        // Pressing the positive button and letting queued work run must complete login.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(millionsaga.isLogin());

        // Once logged in, leaderboards start for result with request code 5001, and achievements
        // start with the VIEW_ACHIEVEMENTS action.
        millionsaga.showLeaderboards();
        assertEquals(5001, shadow.getNextStartedActivityForResult().requestCode);
        millionsaga.showAchievements();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadow.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void achievementsAndScoresReachTheGamesClient() {
        GamesClient games = activity.getGamesClient();
        // Before sign-in, an unlock never reaches the games client.
        millionsaga.unlockAchievementSkill("achievement_first_skill");
        assertTrue(games.unlocked.isEmpty());

        activity.beginUserInitiatedSignIn();
        // After sign-in, a known name is resolved through its string resource and unlocked, while
        // an unknown name is skipped, which leaves exactly one unlock.
        millionsaga.unlockAchievementSkill("achievement_first_skill");
        millionsaga.unlockAchievementSkill("no_such_achievement");
        assertEquals(1, games.unlocked.size());
        assertTrue(games.unlocked.contains(activity.getString(R.string.achievement_first_skill)));

        millionsaga.updateAchievement("steps", 2);
        millionsaga.updateAchievement("steps", 3);
        millionsaga.updateTopScoreLeaderboard(1200);
        // Increments add up per ID, so 2 + 3 gives 5 steps; the score is recorded under
        // "leaderboardid".
        assertEquals(5, (int) games.steps.get("steps"));
        assertEquals(1200L, (long) games.scores.get("leaderboardid"));
    }

    @Test
    public void helpersForTheGame() {
        // isBetween accepts its first two arguments as bounds in either order and includes them: 7
        // lies within 10..5 and 10 within 5..10, while 11 and 4 fall outside.
        assertTrue(millionsaga.isBetween(10, 5, 7));
        assertTrue(millionsaga.isBetween(5, 10, 10));
        assertFalse(millionsaga.isBetween(5, 10, 11));
        assertFalse(millionsaga.isBetween(10, 5, 4));

        // launchUrl must start an ACTION_VIEW intent that carries the URL unchanged.
        millionsaga.launchUrl("http://localhost/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/news", view.getDataString());

        // getResourceByName returns the field's resource ID, or -1 for an unknown name or a null
        // class.
        assertEquals(R.string.app_name, millionsaga.getResourceByName(R.string.class, "app_name"));
        assertEquals(-1, millionsaga.getResourceByName(R.string.class, "no_such_name"));
        assertEquals(-1, millionsaga.getResourceByName(null, "app_name"));
        // generateUUID must parse as a UUID whose canonical form is 36 characters long.
        assertEquals(36, UUID.fromString(millionsaga.generateUUID()).toString().length());
    }

    @Test
    public void optionsMenuShutsDown() {
        // The options menu has a single shutdown item, and choosing it kills the app's own
        // process.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.shutdown_menu), menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void lifecycle() {
        Intent fresh = new Intent(activity, millionsaga.class).putExtra("k", "v");
        // newIntent must replace the intent that getIntent returns.
        controller.newIntent(fresh);
        assertSame(fresh, activity.getIntent());

        millionsaga.showHideGoogleButton(true);
        // While the activity is stopped, a sign-in attempt must leave the buttons as they were.
        controller.pause().stop();
        activity.beginUserInitiatedSignIn();
        assertEquals(View.VISIBLE, millionsaga.googleSignIn.getVisibility());
        assertEquals(View.GONE, millionsaga.googleSignOut.getVisibility());

        controller.restart().resume();
        // A 5001 result after resuming is accepted, and destroying the activity clears the static
        // billing helper to null.
        activity.onActivityResult(5001, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        assertNull(AppBillingManager.mHelper);
    }

    @Test
    public void webViewsHandBackAndKeysToTheGame() {
        // Both web view types run the same key checks. lastGameKey is reset first, so one view's
        // keys cannot satisfy the next view's assertions.
        for (WebView view : new WebView[] { new MyWebView(activity), new MyCommicView(activity) }) {
            Cocos2dxGLSurfaceView game = Cocos2dxGLSurfaceView.getInstance();
            game.lastGameKey = 0;
            shadowOf(view).setCanGoBack(true);
            // With history, Back navigates back once and is not forwarded to the game view.
            assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            assertEquals(0, game.lastGameKey);

            shadowOf(view).setCanGoBack(false);
            // Without history, Back and Menu are both forwarded to the game view as their key
            // codes.
            assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(KeyEvent.KEYCODE_BACK, game.lastGameKey);
            assertTrue(view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
            assertEquals(KeyEvent.KEYCODE_MENU, game.lastGameKey);

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
            // onResume must hide a soft keyboard that was showing for the view.
            view.onResume();
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
        MyWebView web = new MyWebView(activity);
        // The onPause of MyWebView must not reach WebView's own onPause.
        web.onPause();
        assertFalse(shadowOf(web).wasOnPauseCalled());
    }

    @Test
    public void progressDialogShowsTheLoadingLayout() {
        // The dialog must use the translucent loading theme, with a ProgressBar as the first child
        // of its layout's root.
        new MyProgressDialog(activity).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.style.LoadingDialogTranslucent, ((android.view.ContextThemeWrapper) dialog.getContext()).getThemeResId());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
    }

    @Test
    public void mailCallbacksReachTheGame() {
        // This test only checks that both callbacks run without throwing for the value 42L.
        MyListener listener = new MyNativeListener(42L);
        listener.onMailSend("text");
        listener.onMailCancel();
    }

    @Test
    public void pushCallbacksReachTheOmotenashiServer() throws Exception {
        // During startup the app must post the token stored in its preferences as UID to
        // /PushToken, and send "true" as ENABLE to /PushEnable.
        String token = activity.getSharedPreferences("konect_stand_in", Context.MODE_PRIVATE).getString("token", null);
        assertEquals(token, omotenashi.await("/PushToken", 1, 5000).get(0).form.get("UID"));
        assertEquals("true", omotenashi.await("/PushEnable", 1, 5000).get(0).form.get("ENABLE"));

        // Delivering a new intent with konect extras between pause and resume must post one launch
        // report. konect_uid becomes UID, konect_token becomes UICID, and the payload arrives
        // unchanged.
        controller.pause();
        controller.newIntent(new Intent(activity, millionsaga.class).putExtra("konect_uid", "uid-1")
                .putExtra("konect_token", "uicid-1").putExtra("konect_payload", "{\"msg\":\"hi\"}"));
        controller.resume();
        List<OmotenashiServer.Received> launches = omotenashi.await("/PushLaunch", 1, 5000);
        assertEquals("uid-1", launches.get(0).form.get("UID"));
        assertEquals("uicid-1", launches.get(0).form.get("UICID"));
        assertEquals("{\"msg\":\"hi\"}", launches.get(0).form.get("PAYLOAD"));
    }

    @Test
    public void threadHandlerRunsWorkOnTheGlThread() {
        OmotenashiCocos2dThreadHandler handler = new OmotenashiCocos2dThreadHandler(activity);
        final boolean[] ran = new boolean[1];
        // The lambda sets a slot in a one-element array because captured locals must be
        // effectively final.
        handler.post(() -> ran[0] = true);
        idle();
        // After idle, the posted work must have run, and the handler must report the activity it
        // was built with.
        assertTrue(ran[0]);
        assertSame(activity, handler.getBehindActivity());
    }
}
