package jp.zenvanex.omotenashi.cocos2dx;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;
import jp.zenvanex.omotenashi.api.PushNotificationApi;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.DisplayUtil;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.json.JSONObject;

/**
 * Omotenashi Cocos2dxWrapper.
 */
public class OmotenashiCocos2dx {
    
    /** コンテキスト. */
    static Context sharedContext;
    
    /** LOGNAME. */
    private static final String LOGNAME = "omote_sdk";
    
    /** Cocos2d-x Thread Handler. */
    static Cocos2dxThreadHandler cocosHander;
    
    /**
     * Cocos2d-x Thread Handler.
     */
    public interface Cocos2dxThreadHandler {
        /**
         * 一番背後のActivityのインスタンスを取得する.
         * 
         * @return Activity
         */
        public Activity getBehindActivity();

        /**
         * 指定の処理をGameThreadに実装させる.
         * 
         * @param runnable 処理定義
         */
        public void post(Runnable runnable);
    }
    
    /**
     * コンテキストの設定.
     * @param context アプリケーションコンテキスト
     */
    public static void setSharedContext(Context context) {
        // Most static methods here read sharedContext, so this must run before any of them. The
        // same context also initializes logging.
        sharedContext = context;
        OmoteLog.init(sharedContext);
    }

    /**
     * Cocos2d-xスレッドのHandlerを保持する.
     * 
     * @param cocosHandler Cocos2d-xスレッドのHandler
     */
    public static void setCocos2dxThreadHandler(Cocos2dxThreadHandler cocosHandler) {
        // ShowAdRunnable needs this to return ad results, and omoteMeasurementAd uses it to get
        // the activity. Until it is set, ad results are logged and dropped. omoteMeasurementAd
        // dereferences it directly, so set it before calling that method.
        cocosHander = cocosHandler;
    }
    
    /**
     * NativeAdApiCallbackを呼び出す.
     * 
     * @param adInfoArray adInfoの入った配列
     * @param pointer リソースのポインタのアドレス
     */
    public static native void nativeAdApiCallback(AdInfo[] adInfoArray, long pointer);
    
    /**
     * InstallIdの取得.
     * @return InstallID
     */
    public static String omoteGetInstallId() {
        return InstallIdApi.getInstallId(sharedContext);
    }
    
    /**
     * インストールコンバージョンをメインスレッドで送信する.
     * 
     * @param conversionKey コンバージョンキー文字列
     */
    public static void omoteSendConversion(String conversionKey) {
        // A new Handler on the main Looper makes the send run on the UI thread, whichever thread
        // calls this. The method returns before anything is sent. The other send methods below
        // follow the same pattern.
        Handler handler = new Handler(Looper.getMainLooper());
        SendConversionRunnable conversionRunnable = new SendConversionRunnable(conversionKey);
        handler.post(conversionRunnable);
    }
    
    /**
     * セッションを送信する。
     */
    public static void omoteSendSession() {
        Handler handler = new Handler(Looper.getMainLooper());
        SendSessionRunnable sessionRunnable = new SendSessionRunnable();
        handler.post(sessionRunnable);
    }
    
    /**
     * ロングタームバリューを送信する。
     * 
     * @param ltvValue ロングタームバリュー値
     */
    public static void omoteSendLtv(int ltvValue) {
        Handler handler = new Handler(Looper.getMainLooper());
        SendLtvRunnable ltvRunnable = new SendLtvRunnable(ltvValue);
        handler.post(ltvRunnable);
    }
    
    /**
     * カスタムイベント送信する.
     * 
     * @param eventId イベントID
     * @param eventName イベント名
     * @param key キー
     * @param title タイトル
     * @param description 説明
     * @param group グループ
     * @param score スコア
     * @param count カウント
     * @param currency 通貨
     */
    public static void omoteSendEvent(int eventId, String eventName, String key, String title, String description,
            String group, double score, int count, String currency) {
        Handler handler = new Handler(Looper.getMainLooper());
        SendEventRunnable eventRunnable = new SendEventRunnable(eventId, eventName, key, title, description, group,
                score, count, currency);
        handler.post(eventRunnable);
    }

    /**
     * 広告を取得し表示.
     * 
     * @param type 広告の表示されている画面情報のタイプ
     * @param position type内のIndex(例:1個目のボタン,2個目のボタン とか）
     * @param defaultAdId 表示ID
     * @param pointer ネイティブ側コールバックのポインタ
     */
    public static void omoteShowAd(String type, String position, int defaultAdId, long pointer) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The constructor takes pointer first, unlike this method's parameter order. The pointer
        // comes back unchanged to nativeAdApiCallback.
        ShowAdRunnable showAdRunnable = new ShowAdRunnable(pointer, type, position, defaultAdId);
        handler.post(showAdRunnable);
    }
    
    /**
     * クエリパラメータに付与するデータを追加する.
     * 
     * @param paramName パラメータ名
     * @param obj パラメータ値
     */
    public static void omoteAddParameter(String paramName, String obj) {
        Handler handler = new Handler(Looper.getMainLooper());
        AddParameterRunnable parameterRunnable = new AddParameterRunnable(paramName, obj);
        handler.post(parameterRunnable);
    }
    
    /**
     * 広告の高さを取得する.
     * 
     * @return int 高さ
     */
    public static int omoteGetAdHeight() {
        int bannerHeight = DisplayUtil.getAdHeight(sharedContext, 100);
        OmoteLog.i(LOGNAME, "bannerHeight:" + bannerHeight);
        return bannerHeight;
    }
    
    /**
     * キャッシュされたファイルのフルパスを返す。
     * 
     * @param path パス
     * @return String ファイルのフルパス
     */
    public static String omoteGetFileFullPath(String path) {
        String omoteGetFileFullPath = ImageFileCacheManager.getFileFullPath(sharedContext, path);
        OmoteLog.i(LOGNAME, "java path = " + omoteGetFileFullPath);
        return omoteGetFileFullPath;
    }
    
    /**
     * 計測広告の取得、表示.
     * 
     * @param id 計測広告id
     */
    public static void omoteMeasurementAd(int id) {
        // Unlike the send methods, this runs on the calling thread instead of being posted to the
        // main Looper.
        MeasurementAdApiRequest.sendMeasurementAd(cocosHander.getBehindActivity(), id);
    }

    /**
     * PUSH通知用のAPI.
     * 
     * @param uid デバイスユニークID
     */
    public static void sendUidAndToken(String uid) {
        PushNotificationApi.sendUidAndToken(sharedContext, uid);
    }

    /**
     * PUSH通知用のAPI.
     * 
     * @param uid デバイスユニークID
     * @param uicid デバイスユニークID
     * @param payload ペイロード
     */
    public static void sendLaunchFromNotification(String uid, String uicid, JSONObject payload) {
        PushNotificationApi.sendLaunchFromNotification(sharedContext, uid, uicid, payload);
    }

    /**
     * PUSH通知用のAPI.
     * 
     * @param isEnable 可否
     */
    public static void sendIsEnablePush(boolean isEnable) {
        PushNotificationApi.sendIsEnablePush(sharedContext, isEnable);
    }

    
    /** AppViewerIdを削除するAPI */
    public static void deleteAppViewerId() {
        AppViewerIdManager.getInstance(sharedContext).deleteAppViewrId();
    }
}
