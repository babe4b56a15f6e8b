/*
 * Main game activity: it loads the native game library, places Google Play Games sign-in and
 * sign-out buttons over the content, and exposes static helpers to show or hide those buttons,
 * sign in, open leaderboards and achievements, report progress and open URLs. The static fields me
 * and mContext hold the current instance, so every static helper assumes onCreate has already run.
 * The lifecycle callbacks start the LINE tracker and the analytics session, route billing results
 * to AppBillingManager, and pass Konect notification intents to its API.
 */
package jp.co.ixdera.millionsaga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.lang.reflect.Field;
import java.util.UUID;

import jp.appAdForce.android.AnalyticsManager;
import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;
import jp.quatenex.line.freecoins.sdk.LineTracker;

public class millionsaga extends BaseGameActivity implements View.OnClickListener  {
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private static Activity me = null;
	static Context mContext = null;

	static SignInButton googleSignIn = null;
	static Button googleSignOut = null;
	/**
	 * Whether the buttons are meant to be shown. onSignInSucceeded and onSignInFailed change the
	 * buttons only while it is true, and onStop and onRestart clear it.
	 */
	private static boolean showFlag = false;

	private LocationListener locationListener = null;
	private LocationManager locationManager = null;
	private PowerManager pm = null;
	private PowerManager.WakeLock wakelock = null;
	private boolean gpsEnabled = false;
	private double[] GPSParam = new double[7];
	private double[] GPSParamDouble = new double[4];
	private float[] GPSParamFloat = new float[2];
	private long[] GPSParamLong = new long[1];

	/**
	 * Records the flag at once but changes visibility on the UI thread, because views may only be
	 * touched there. When shown, exactly one of sign-in or sign-out is visible, depending on
	 * isSignedIn.
	 */
	public static void showHideGoogleButton (final boolean flag) {

		showFlag = flag;
		((millionsaga)mContext).runOnUiThread(new Runnable() {
			public final void run() {
				if(flag){
				    if(((millionsaga)mContext).isSignedIn()){
				    	googleSignIn.setVisibility(View.GONE);
				    	googleSignOut.setVisibility(View.VISIBLE);
				    }
				    else{
				    	googleSignIn.setVisibility(View.VISIBLE);
				    	googleSignOut.setVisibility(View.GONE);
				    }
				}
				else{
					googleSignIn.setVisibility(View.GONE);
					googleSignOut.setVisibility(View.GONE);
				}
			}
		});
	}
	/**
	 * Sign-in is started on the UI thread; its outcome arrives through onSignInSucceeded or
	 * onSignInFailed.
	 */
	public static void gameServicesSignIn() {
		((millionsaga)mContext).runOnUiThread(new Runnable() {
			public final void run() {
				((millionsaga)mContext).beginUserInitiatedSignIn();
			}
		});
	}
	/**
	 * Opens the leaderboard screen when signed in; otherwise it shows the login alert, whose OK
	 * button starts sign-in. Request code 5001 is shared with showAchievements.
	 */
	public static void showLeaderboards() {
		((millionsaga)mContext).runOnUiThread(new Runnable() {
			public final void run() {
				if(((millionsaga)mContext).isSignedIn())
					((millionsaga)mContext).startActivityForResult(((millionsaga)mContext).getGamesClient().getLeaderboardIntent("leaderboardidfromgoogleplay"), 5001);
				else
					loginAlertShow(((millionsaga)mContext).getString(R.string.no_login_leaderboard));
			}
		});
	}

	public static void showAchievements() {
		((millionsaga)mContext).runOnUiThread(new Runnable() {
			public final void run() {
				if(((millionsaga)mContext).isSignedIn())
					((millionsaga)mContext).startActivityForResult(((millionsaga)mContext).getGamesClient().getAchievementsIntent(), 5001);
				else
					loginAlertShow(((millionsaga)mContext).getString(R.string.no_login_achievement));
			}
		});
	}

	/**
	 * Finds the R.string field named skillId and unlocks the achievement id stored in that string.
	 * Nothing happens when not signed in or when no such field exists (the lookup returns -1).
	 * Unlike the show methods, this runs on the calling thread.
	 */
	public static void unlockAchievementSkill ( String skillId ) {
		int id;
		if(((millionsaga)mContext).isSignedIn()){
			if((id = getResourceByName(R.string.class,skillId)) != -1){

				String achievement = mContext.getResources().getString(id);

				((millionsaga)mContext).getGamesClient().unlockAchievement(achievement);
			}
		}
	}
	/**
	 * Unlike unlockAchievementSkill, this and updateTopScoreLeaderboard call the games client
	 * without checking sign-in.
	 */
	public static void updateAchievement ( String id, int steps ) {
		((millionsaga)mContext).getGamesClient().incrementAchievement(id, steps);
	}

	public static void updateTopScoreLeaderboard ( int score ) {
		((millionsaga)mContext).getGamesClient().submitScore("leaderboardid",score);
	}

	/**
	 * True when limitTime lies in the closed range between serverTime and targetTime, in either
	 * order. For example, (10, 5, 7) takes the second branch, and 5 <= 7 <= 10 gives true; (5, 10,
	 * 10) is true because the ends count.
	 */
	public static boolean isBetween( int serverTime, int targetTime, int limitTime ) {
		return targetTime > serverTime ?
			( limitTime >= serverTime && limitTime <= targetTime ) :
			( limitTime >= targetTime && limitTime <= serverTime );
	}

	/**
	 * Uses me rather than mContext; after onCreate both refer to the same instance. ACTION_VIEW
	 * lets whichever app handles the URI open it.
	 */
	public static void launchUrl ( String url ) { // to open an external browser window
		Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (url) );
		me.startActivity (intent);
	}

	/**
	 * Reads a public static int field by name through reflection, such as a generated R.string id.
	 * Returns -1 when the class is null or the field is missing or unreadable, printing the
	 * exception instead of throwing it.
	 */
	public static int getResourceByName(Class resourceClass, String name) {
		int result = -1;
		Field field;
		if(resourceClass != null)
		try {
			field = resourceClass.getField(name);
			if( field != null)
				result = field.getInt(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	public static boolean isLogin() {
		return ((millionsaga)mContext).isSignedIn();
	}

	Toast toast;

	/**
	 * Builds the dialog from mContext, so it must run on the UI thread, as both of its callers
	 * already do. The message is the caller's text followed by the shared connect_google_message.
	 */
	static void loginAlertShow(String message) {
		new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.connect_google_title))
										 .setMessage(message + mContext.getString(R.string.connect_google_message))
										 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
											 @Override
											 public final void onClick(final DialogInterface dialog, final int which) {
												 // アラートダイアログのOKボタンが押された時
												 gameServicesSignIn();
												 dialog.dismiss();
											 }}).show();

	}

	/**
	 * Ids 1 and 2 are the ones onCreate gives the sign-in and sign-out buttons. Visibility is then
	 * set from isSignedIn as it stands right now; later sign-in callbacks update it again only
	 * while showFlag is true.
	 */
	public void onClick(View v) {
		if(v.getId() == 1)
			gameServicesSignIn();
		else if(v.getId() == 2)
			signOut();

	    if(((millionsaga)mContext).isSignedIn()){
	    	googleSignIn.setVisibility(View.GONE);
	    	googleSignOut.setVisibility(View.VISIBLE);
	    }
	    else{
	    	googleSignIn.setVisibility(View.VISIBLE);
	    	googleSignOut.setVisibility(View.GONE);
	    }
	}
	private TextView makeText(String text, String tag) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTag(tag);
        textView.setLayoutParams(new LinearLayout.LayoutParams(WC, WC));
        return textView;
    }


	//メモリ情報
	private Runtime runtime;
	private long javaHeap;
	private long appMax;
	private long appHeap;

	private long totalMemory;
	private long freeMomory;
	private long nativeHeap;
	private long linuxHeap;

	private String num2str(long num)
	{
		long i = num;
		String result = "";
		if(i < 1024)
		{
			result  = i + "B";
		}
		else if(i / 1024 < 1024)
		{
			result = i/1024 + "KB";
		}
		else
		{
			result = (i/1024)/1024 + "MB";
		}
		return result;
	}

	/**
	 * Runs each time the activity becomes visible, so the tracker is started and the install event
	 * is sent on every start, not only the first.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LineTracker.startTracker(this);
		LineTracker.getInstance().sendInstallEvent();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("millionsaga@onActivityResult", "millionsaga@onActivityResult");
		// Billing results are routed only when the request code belongs to AppBillingManager. The
		// CallLocal location calls after it run for every result, including the 5001 results from
		// the leaderboard and achievement screens.
		if (AppBillingManager.isMyRequestCode(requestCode)) {
			AppBillingManager.handleActivityResult(requestCode, resultCode, data);
        }
		CallLocal.getLocationSettings();
		CallLocal.setLocationSettings(false);
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// me and mContext are set before the static helpers are used below; showHideGoogleButton
		// casts mContext to this class.
		me = this;
		AppBillingManager.initialize(this,"");
		CallLocal.onCreate(this);
		LineTracker.showLog(true);

		mContext = this;
		googleSignIn = new SignInButton(this);
		googleSignOut = new Button(this);

		// Both buttons share one set of layout params, so they sit in the same top-left spot, and
		// showHideGoogleButton keeps at most one of them visible.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP);
		lp.setMargins(5, 5, 0, 0);

		addContentView(googleSignIn, lp);
		addContentView(googleSignOut, lp);

		googleSignIn.setSize(SignInButton.SIZE_ICON_ONLY);
		googleSignIn.setOnClickListener(this);
		googleSignOut.setOnClickListener(this);
		googleSignOut.setText(R.string.sign_out_text);
		// These ids are what onClick checks.
		googleSignIn.setId(1);
		googleSignOut.setId(2);
		// Both buttons start hidden until showHideGoogleButton(true) is called.
		showHideGoogleButton(false);
		showFlag = false;

		//Omotenashi
		OmotenashiCocos2dx.setSharedContext(getApplicationContext());
		//konect
		KonectNotificationsAPI.initialize(this, new NotificationsCallback());
		// The launch intent goes to Konect here, and onResume passes getIntent to processIntent
		// again, including any intent replaced by onNewIntent.
		KonectNotificationsAPI.setupNotifications(this.getIntent());
		// The activity itself is passed as the helper listener, and the handler casts it back to
		// Activity.
		OmotenashiCocos2dx.setCocos2dxThreadHandler(new OmotenashiCocos2dThreadHandler(this));
	}
	/**
	 * Changes the buttons only while they are meant to be shown.
	 */
	public void onSignInFailed() {
		if(showFlag){
			googleSignIn.setVisibility(View.VISIBLE);
			googleSignOut.setVisibility(View.GONE);
		}

	}
	public void onSignInSucceeded() {
		if(showFlag){
			googleSignIn.setVisibility(View.GONE);
			googleSignOut.setVisibility(View.VISIBLE);
		}
	}
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single shutdown entry. onOptionsItemSelected kills the process for any item
		// chosen, without finishing the activity first.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, mContext.getString(R.string.shutdown_menu));
        return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(final MenuItem item) {
		android.os.Process.killProcess(android.os.Process.myPid());
	    return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes getIntent return this intent, so the next onResume gives it to
		// KonectNotificationsAPI.processIntent.
		super.onNewIntent(intent);
		// 新しいIntentで上書きする。
		setIntent(intent);
	}
	public void onStop() {
		super.onStop();
		Log.d("millionsaga@onStop", "millionsaga@onStop");
		// With showFlag cleared, sign-in results that arrive while the activity is stopped leave
		// the buttons alone until showHideGoogleButton is called again.
		showFlag = false;
	}

	public void onRestart() {
		super.onRestart();
		Log.d("millionsaga@onRestart", "millionsaga@onRestart");
		showFlag = false;
	}
	public void onPause() {
		super.onPause();
		Log.d("millionsaga@onPause", "millionsaga@onPause");

	}
	public void onResume() {
	    super.onResume();
	    Log.d("millionsaga@onResume", "millionsaga@onResume");
	    // A new analytics session is reported on every resume, not only at launch.
	    AnalyticsManager.sendStartSession(this);
		KonectNotificationsAPI.processIntent(this.getIntent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the billing manager that onCreate initialized.
		AppBillingManager.destruction();

	}
	// Load the game library

    static {
        // Runs once, when the class is initialized, before any instance is created.
        System.loadLibrary("game");
    }
}
