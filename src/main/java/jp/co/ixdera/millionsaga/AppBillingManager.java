/*
 * Runs in-app purchases through one static d helper and keeps a file-backed queue of completed
 * purchase records. initialize stores the activity and key, builds the helper and registers a
 * setup callback; on a passing result it queries inventory with GotInventoryListener, which sets
 * isSetup, and purchaseFlow does nothing until then. A purchase comes back through
 * handleActivityResult, which saves the intent as an AppRequestedData and hands the purchase to
 * the helper with mConsumeFinishedListener. The listeners report outcomes to
 * CallLocal.MyStoreCallback on the UI thread. requestQueue is mirrored to the private file
 * serializedData: every add or removal rewrites the file, and dirty makes the first count reload
 * it.
 */
package jp.co.ixdera.millionsaga;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import jp.a.a.a.a_2;
import jp.a.a.a.d;
import jp.a.a.a.o;
import jp.a.a.a.q;
import jp.a.a.a.r;
import jp.a.a.a.s;
import jp.a.a.a.t;
import jp.a.a.a.v;

public class AppBillingManager {

    /**
     * Starts as DEBUG_TYPE_NON and changes only through setDebugType, which keeps it within the
     * five DEBUG_TYPE values.
     */
    static int mDebugType = AppBillingManager.DEBUG_TYPE_NON;

	/**
	 * Each DEBUG_ITEM_ID pairs with the DEBUG_TYPE of the same suffix.
	 */
	static final String DEBUG_ITEM_ID_SUCCESS = "android.test.purchased";
    static final String DEBUG_ITEM_ID_CANCELED = "android.test.canceled";
    static final String DEBUG_ITEM_ID_REFUNDED = "android.test.refunded";
    static final String DEBUG_ITEM_ID_UNAVALIABLE = "android.test.item_unavaliable";
    
	/**
	 * Valid debug types run 0 to 4; setDebugType maps any other value to DEBUG_TYPE_NON.
	 */
	static final int DEBUG_TYPE_NON = 0;
	static final int DEBUG_TYPE_SUCCESS = 1;
	static final int DEBUG_TYPE_CANCELED = 2;
	static final int DEBUG_TYPE_REFUNDED = 3;
	static final int DEBUG_TYPE_UNAVALIABLE = 4;

	/**
	 * Log tag shared with the listener classes.
	 */
	static final String TAG = "AppBillingManager";

	// 応答を受け付けるコード
	static final int RC_REQUEST = 10001;

	// 本実行前にセットアップが完了しているかどうか
	public static boolean isSetup = false;

	// 暗号化された公開鍵
	private static String mBase64EncodedPublicKey;
	// パーチェスヘルパー
	static d mHelper;

	/**
	 * Last result handed to PurchaseFinishedListener, stored whether the purchase passed or
	 * failed.
	 */
	static t mLastIabResult;

	/**
	 * True only when the latest purchase callback passed verifyDeveloperPayload;
	 * handleActivityResult reads it to choose the reported status.
	 */
	static boolean mLastVerifyPayload;

	/**
	 * Set true by both consume listeners on a passing result and cleared by
	 * PurchaseFinishedListener.
	 */
	static boolean mLastConsuming;

	/**
	 * Set by initialize; the queue file and every UI-thread callback go through it, so it must be
	 * set before any of them run.
	 */
	static Activity mActivity;

	// アプリが実行した結果いまに残っている未処理データ
	static Vector requestQueue = new Vector();

	/**
	 * Starts true so the first getRequestCount reads serializedData; loadQueue and updateQueue
	 * clear it and nothing here sets it again.
	 */
	static boolean dirty = true;

	// Listener that's called when we finish querying the items and subscriptions we own
	static s mGotInventoryListener = new GotInventoryListener();

	// Callback for when a purchase is finished
	static q mPurchaseFinishedListener = new PurchaseFinishedListener();

	// Called when consumption is complete
	static o mConsumeFinishedListener = new ConsumeFinishedListener();

	/**
	 * Used for purchases found by the inventory query: on a passing result it saves them to the
	 * queue but, unlike mConsumeFinishedListener, sends no store callback.
	 */
	static o mConsumeOnlyFinishedListener = new ConsumeOnlyFinishedListener();

	// アプリの終了時に呼び出し、各種リソースの開放を行う
	public static void destruction() {
		// The null check covers destruction running before initialize or running twice.
		if (mHelper != null) mHelper.b();
		mHelper = null;
	}

	// Get requested data count to process.
	static int getRequestCount(){

		// Lazy load: only the first call after start-up reads the file.
		if(dirty)
			loadQueue();

		synchronized(requestQueue){
			return requestQueue.size();
		}

	}

	// Get a requested inapp purchase data to process
	static AppRequestedData getRequestData(int requestNumber){

		AppRequestedData requestData = null;

		synchronized(requestQueue){
			// Get an AppRequestedData object at the given position of the queue.
			if(requestQueue.size() > requestNumber){
				requestData = (AppRequestedData)requestQueue.elementAt(requestNumber);
			}
		}

		return requestData;

	}

	// Get the state of the requested data.
	static int getRequestDataState(int requestNumber){

		AppRequestedData requestData = getRequestData(requestNumber);
		// getRequestData returns null past the end, so callers must keep requestNumber below
		// getRequestCount.
		int resultCode = requestData.getResultCode();

		return resultCode;
	}

	/**
	 * Returns false when the helper declines the result, so the activity can handle it itself;
	 * otherwise returns true, and MyStoreCallback is called either here or later by
	 * mConsumeFinishedListener.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		mLastVerifyPayload = false;
		// mLastVerifyPayload is reset before the helper call, so afterwards it is true only if
		// PurchaseFinishedListener set it after this reset.
		if (!mHelper.a(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			Log.d(TAG, "This is not my billing.");
			return false;
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");

			// Any code other than RESULT_OK is reported as is: RESULT_CANCELED reaches
			// MyStoreCallback as 0, while a passing purchase is later reported as -1, the value of
			// RESULT_OK.
			int status = resultCode;

			// Log the request data to queue.
			if(resultCode == Activity.RESULT_OK && !mLastVerifyPayload){
				Log.d(TAG, "Purchase payload could not be verified.");
				status = 1;
			}
			else if(resultCode == Activity.RESULT_OK){
				// 処理したこのデータはいつか必ず消す
				// リクエストデータを保存する
				setRequestData(requestCode, resultCode, data);

				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				Log.d(TAG, "purchaseData A:" + purchaseData);
				Log.d(TAG, "signature A:" + signature);

				try {
					// 消費化->レシートデータクリア
					v purchase = new v("inapp", purchaseData, signature);
					mHelper.a(purchase, mConsumeFinishedListener);

					Log.d(TAG, "purchaseData B:" + purchase.c());
					Log.d(TAG, "signature B:" + purchase.d());
					// 結果は消費完了時のリスナーから通知される
					return true;
				} catch (Throwable e) {
					e.printStackTrace();
					status = 1;
				}
			}

			// 結果を通知
			final int state = status;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					CallLocal.MyStoreCallback(state);
				}
			});

			return true;
		}
	}

	// Consume an outstanding purchase found in the inventory; the request data is saved when consumption finishes.
	public static void handleInventory(int requestCode, int resultCode, v purchase){
		Log.d(TAG, "handleInventory handled by IABUtil.");

		// No store callback is made for these; ConsumeOnlyFinishedListener only queues the record.
		mHelper.a(purchase, mConsumeOnlyFinishedListener);

	}

	// 本実行時に行う初期化作業：自動復旧処理あり
	// 購入確認用モデルを作成し、メインActivityと紐付ける
	public static void initialize(Activity mainActivity, String developerID){

		mActivity = mainActivity;

		// The key comes from CallLocal.getAdvertising and is kept for reinitialize.
		final String base64EncodedPublicKey = CallLocal.getAdvertising();
		mBase64EncodedPublicKey = base64EncodedPublicKey;

		// compute your public key and store it in base64EncodedPublicKey
		if (mBase64EncodedPublicKey == "") {
			throw new RuntimeException("Please put your app's public key" + base64EncodedPublicKey);
		}
		// Setup stops with a RuntimeException when the package name begins with com.example.
		if (mActivity.getPackageName().startsWith("com.example")) {
			throw new RuntimeException("Please change the sample's package name! See README.");
		}

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new d(mActivity, mBase64EncodedPublicKey);

		mHelper.a(); 

		// start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.a(new r() {
			public void onIabSetupFinished(t result) {
				Log.d(TAG, "Setup finished.");

				if (!result.b()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
				}
				else {
					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					try{
						// An exception here is swallowed, which leaves isSetup false and
						// purchaseFlow returning without action.
						mHelper.a(mGotInventoryListener);					
					} catch(Exception e) {
					}
				}

			}
		});
	}

	// Check if the request data is for my application.
	public static boolean isMyRequestCode(int requestCode){

		// Only RC_REQUEST (10001) counts as a billing request.
		if(requestCode == RC_REQUEST)
			return true;
		else
			return false;

	}

	/**
	 * Replaces the queue with the records in serializedData, reading until readObject throws
	 * EOFException, which is treated as the normal end; a missing file leaves the queue empty.
	 */
	static void loadQueue(){
		try{
			synchronized(requestQueue){

				// A new Vector keeps a reload from adding records twice.
				requestQueue = new Vector();

				FileInputStream in = mActivity.openFileInput("serializedData");
				ObjectInputStream ois = new ObjectInputStream(in);
				AppRequestedData requestData = (AppRequestedData)ois.readObject();
				while(requestData != null){
					requestQueue.add(requestData);
					requestData = (AppRequestedData)ois.readObject();
				}

				ois.close();
			}
		}catch(EOFException eofe){
		}catch(FileNotFoundException fnfe){
		}catch(IOException ioe){
			ioe.printStackTrace();
		}catch(ClassNotFoundException cnfe){
			cnfe.printStackTrace();
		}

		// Cleared even after a failed read, so the load is not retried.
		dirty = false;
	}

	// メインActivityから購入リクエストを受け付けるメソッド
	public static void purchaseFlow(String SKUID, String dareninkan) {
		Log.d(TAG, "purchaseFlow itemId:" + SKUID);
		
		if (isSetup == false) {
			return;
		}
		// Lower-casing matters: verifyDeveloperPayload rebuilds the payload from p.a() and
		// CallLocal.getViewerId(), so both must give the same itemId and dareninkan. Example:
		// "Gem100" with dareninkan "42" gives the input "Zgem100Z42".
		final String itemId = SKUID.toLowerCase();
		final String payload = a_2.a(("Z" + itemId + "Z" + dareninkan).getBytes());
		
		// 本処理
		System.gc();
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Any exception from starting the purchase is reported as failure 1.
					mHelper.a(mActivity, itemId, "inapp", mPurchaseFinishedListener, payload);
				} catch (Exception e) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							CallLocal.MyStoreCallback(1);
						}
					});
				}
            }
        });
		
	}

	// 所持アイテムを非同期で問い合わせる
	public static void queryInventoryAsync(){
		// Needs mHelper from initialize or reinitialize.
		mHelper.a(mGotInventoryListener);
	}

	// Dispose of the current helper, create a new one and run the setup again
	public static void reinitialize(){

		if (mHelper != null)
			mHelper.b();

		// Reuses the activity and key stored by initialize, so initialize must have run first.
		mHelper = new d(mActivity, mBase64EncodedPublicKey);

		mHelper.a();

		// start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.a(new r() {
			public void onIabSetupFinished(t result) {
				Log.d(TAG, "Setup finished.");

				if (!result.b()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
				}
				else {
					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					// Unlike initialize, an exception from this query is not caught.
					mHelper.a(mGotInventoryListener);

				}

			}
		});

	}

	// Called by callbacks after a requested data was handled properly.
	static void removeRequestData(int keyNumber){

		// Removal shifts later records down one place, e.g. after removing 0 the former record 1
		// is at 0.
		synchronized(requestQueue){
			// Remove the AppRequestedData object at the given position of the queue.
			if(requestQueue.size() > keyNumber)
				requestQueue.remove(keyNumber);
		}

		// The file is rewritten even when the index was out of range.
		updateQueue();
	}

	//デバッグタイプをセットするメソッド
	public static void setDebugType(int debugType) {
		// Any value outside 0 to 4, such as 7, resets the debug type to DEBUG_TYPE_NON.
		if (debugType != DEBUG_TYPE_NON && 
				debugType != DEBUG_TYPE_SUCCESS &&
				debugType != DEBUG_TYPE_CANCELED && 
				debugType != DEBUG_TYPE_REFUNDED && 
				debugType != DEBUG_TYPE_UNAVALIABLE) {
			mDebugType = DEBUG_TYPE_NON;
			return;
		}
		mDebugType = debugType;
	}

	// Save a request data made by user.
	static void setRequestData(int requestCode, int resultCode, Intent data){

		// Only the codes and the two purchase extras are kept, not the Intent itself.
		AppRequestedData requestData = new AppRequestedData();

		requestData.setRequestCode(requestCode);
		requestData.setResultCode(resultCode);
		requestData.setData(data);

		setRequestData(requestData);

	}

	// Save a request data made by user.
	static void setRequestData(AppRequestedData requestData){

		synchronized(requestQueue){
			requestQueue.add(requestData);
		}

		// Every add rewrites the whole file.
		updateQueue();
	}

	// Rewrite serialized requested data queue.
	static void updateQueue(){

		// Overwrites serializedData with the current queue; an empty queue writes only the stream
		// header, which loadQueue reads back as an empty queue.
		try{
			synchronized(requestQueue){

				// open and write a file

				FileOutputStream out = mActivity.openFileOutput("serializedData", Activity.MODE_PRIVATE);

				ObjectOutputStream oos = new ObjectOutputStream(out);

				for(int i = 0 ; i < requestQueue.size(); i++){
					AppRequestedData requestedData = (AppRequestedData)requestQueue.get(i);
					oos.writeObject(requestedData);
				}

				oos.close();

			}
		}catch(FileNotFoundException fnfe){
			fnfe.printStackTrace();
		}catch(IOException ioex){
			ioex.printStackTrace();
		}

		dirty = false;

	}

	/**
	 * Recomputes the payload as purchaseFlow built it and compares it with p.b().
	 */
	static boolean verifyDeveloperPayload(v p) {
		String payload = p.b();

		// プレーンな為、本来なら複製不可能な暗号化形式に変更する
		final String itemId = p.a();
		final String dareninkan = CallLocal.getViewerId();
		String payload_tsukutta = a_2.a(("Z" + itemId + "Z" + dareninkan).getBytes());
		// A null stored payload compares unequal and fails.
		boolean b_ret = payload_tsukutta.equals(payload);
		if(b_ret)
			Log.d(TAG, "Payload correct.");
		else
			Log.d(TAG, "Payload illegal. " + payload + ":" + payload_tsukutta);
		return b_ret;

	}

}
