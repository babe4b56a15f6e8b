/*
 * Stamps outgoing API requests with a common set of identity headers taken from the default
 * config, the package manager, InstallIdApi and AppViewerIdManager. The short overload serves a
 * first send by filling in the current time and a retry count of 0. The long one accepts a given
 * event time and count, and ApiTask later reads that count back to decide on retries.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 共通ヘッダを設定するヘルパー。
 */
public class CommonHeaderBuilder {

    /** Header名：App-id. */
    public static final String APP_ID_KEY = "App-id";
    /** Header名：App-options. */
    public static final String APP_OPTIONS_KEY = "App-options";
    /** Header名：App-salt. */
    public static final String APP_SALT_KEY = "App-salt";
    /** Header名：App-version. */
    public static final String APP_VERSION_KEY = "App-version";
    /** Header名：App-viewer-id. */
    public static final String APP_VIEWER_ID_KEY = "App-viewer-id";
    /** Header名：Environment-mode. */
    public static final String ENVIRONMENT_MODE_KEY = "Environment-mode";
    /** Header名：Event-date. */
    public static final String EVENT_DATE_KEY = "Event-date";
    /** Header名：Install-id. */
    public static final String INSTALL_ID_KEY = "Install-id";
    /** Header名：Retry-count. */
    public static final String RETRY_COUNT_KEY = "Retry-count";
    /** Header名：Sdk-version. */
    public static final String SDK_VERSION_KEY = "Sdk-version";
    /** Header名：Server-url. */
    public static final String SERVER_URL_KEY = "Server-url";


    /** 
     * アプリのバージョン名を取得.
     * @param context コンテキスト
     * @return アプリバージョン
     */
    private static String getAppVersion(Context context) {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            // If the package lookup fails, the empty string set above is sent as App-version.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    
    /**
     * 共通ヘッダを設定する.
     * @param context コンテキスト
     * @param request HttpRequestBase
     * @return HttpRequestBase ヘッダセット済みのリクエスト
     */
    public static HttpRequestBase setCommonHeaders(Context context, HttpRequestBase request) {
        return setCommonHeaders(context, request, null, 0);
    }
    
    /**
     * 共通ヘッダを設定する.
     * @param context コンテキスト
     * @param request HttpRequestBase
     * @param eventDate イベント時刻
     * @param retryCount リトライ回数
     * @return HttpRequestBase ヘッダセット済みのリクエスト
     */
    public static HttpRequestBase setCommonHeaders(Context context, HttpRequestBase request,
            String eventDate, int retryCount) {
        // A null request is returned unchanged before any config or ID lookup.
        if (request == null) {
            return request;
        }
        
        // イベント時刻として送信する文字列（引数指定が無ければ生成）
        if (eventDate == null) {
            // A non-null eventDate is kept verbatim; otherwise the current time is formatted in
            // the default time zone, which SimpleDateFormat uses when none is set, while
            // Locale.JAPAN fixes only digits and symbols.
            Date date = new Date(System.currentTimeMillis());
            eventDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(date);
        }
        
        Config config = ConfigManager.getDefaultConfig(context);
        
        // 環境オプション（接頭辞 opt_ を除く）
        String envOptions = config.get("OMOTENASHI_SDK_APP_OPTIONS");
        if (envOptions != null) {
            // replace removes every occurrence, not just a leading one, e.g. opt_debug becomes
            // debug; a null option value stays null and is passed to setHeader as is.
            envOptions = envOptions.replace("opt_", "");
        }

        // アプリID（接頭辞 appid_ を除く）
        String appId = config.get("OMOTENASHI_SDK_APP_ID");
        if (appId !=  null) {
            // As with the options, every appid_ occurrence is removed, e.g. appid_123 becomes 123.
            appId = appId.replace("appid_", "");
        }
        
        // app_viewer_idを取得
        AppViewerIdManager manager = AppViewerIdManager.getInstance(context);
        String viewerId = manager.getAppViewerId();
        // A missing or empty viewer ID is logged and sent as an empty header rather than left out.
        if (viewerId == null || viewerId.equals("")) {
            OmoteLog.e("omote_sdk", "アプリ内 viewer_id が空です。");
            viewerId = "";
        }

        // setHeader replaces any header of the same name, so a request that already carries these
        // headers is overwritten, not duplicated.
        request.setHeader(APP_ID_KEY, appId);
        request.setHeader(SERVER_URL_KEY, config.get("OMOTENASHI_SDK_SERVER_URL"));
        request.setHeader(APP_SALT_KEY, config.get("OMOTENASHI_SDK_APP_SALT"));
        request.setHeader(ENVIRONMENT_MODE_KEY, envOptions);
        request.setHeader(INSTALL_ID_KEY, InstallIdApi.getInstallId(context));
        request.setHeader(APP_VERSION_KEY, getAppVersion(context));
        request.setHeader(EVENT_DATE_KEY,  eventDate);
        request.setHeader(SDK_VERSION_KEY, config.get("OMOTENASHI_SDK_VERSION"));
        request.setHeader(APP_VIEWER_ID_KEY, viewerId);
        // The count is sent as decimal text; ApiTask parses it back from this header to decide
        // whether a timed-out request is queued again.
        request.setHeader(RETRY_COUNT_KEY, String.valueOf(retryCount));

        return request;
    }
    
}
