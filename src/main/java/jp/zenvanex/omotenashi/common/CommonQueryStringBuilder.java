/*
 * Builds GET URLs for the API by appending a query string of fixed identity parameters to a
 * protocol and path supplied by the caller. build gathers the app ID, install ID, current event
 * time, a retry count of 0 and the viewer ID after any extra pairs. buildFullURI joins the pieces
 * and checks that the result parses as a URI, returning null if it does not.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * GETメソッド用のクエリ文字列を生成するヘルパー。
 */
public class CommonQueryStringBuilder {
    
    /** APP_ID. */
    public static final String APP_ID_KEY = "APP_ID";
    /** インストールID. */
    public static final String INSTALL_ID_KEY = "INSTALL_ID";
    /** イベント時刻. */
    public static final String EVENT_DATE_KEY = "EVENT_DATE";
    /** アプリ内ユーザーID. */
    public static final String APP_VIEWER_ID_KEY = "APP_VIEWER_ID";
    /** リトライ回数. */
    public static final String RETRY_COUNT_KEY = "RETRY_COUNT";

    /**
     * app_viewer_idを取得して、URLを構成するQueryセットの文字列を生成する。 （他に付随するデータを付与したい場合は引数のリストを指定する）
     * @param context コンテキスト
     * @param pairs その他のパラメータ
     * @return パラメータ文字列 (例："q=hogehoge&aaa=bbb")
     */
    private static String build(Context context, List<NameValuePair> pairs) {
        // Starts empty so a null viewer ID is sent as an empty parameter; unlike the header
        // builder, no error is logged.
        String viewerId = "";
        
        Config config = ConfigManager.getDefaultConfig(context);
        
        // イベント時刻として送信する文字列 形式：「yyyy-MM-dd HH:mm:ss」
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        
        // アプリID（接頭辞 appid_ を除く）
        String appId = config.get("OMOTENASHI_SDK_APP_ID");
        if (appId != null) {
            // Every appid_ occurrence is removed, giving the same value as the App-id header.
            appId = appId.replace("appid_", "");
        }

        // app_viewer_idを取得
        String viewerIdCandidate = AppViewerIdManager.getInstance(context).getAppViewerId();
        if (viewerIdCandidate != null) {
            viewerId = viewerIdCandidate;
        }
        
        // A supplied list is appended to in place, so after the call the caller's list also holds
        // the five fixed pairs, and extra pairs come first in the query.
        if (pairs == null) {
            pairs = new ArrayList<NameValuePair>();
        }
        pairs.add(new BasicNameValuePair(APP_ID_KEY, appId));
        pairs.add(new BasicNameValuePair(INSTALL_ID_KEY, InstallIdApi.getInstallId(context)));
        pairs.add(new BasicNameValuePair(EVENT_DATE_KEY,  dateTimeFormatter.format(date)));
        // The query always reports a retry count of 0, whatever retries the caller makes.
        pairs.add(new BasicNameValuePair(RETRY_COUNT_KEY, "0"));
        // After this last pair the list is encoded as form data in UTF-8 and joined with
        // ampersands, so the space in the event time is sent as a plus sign.
        pairs.add(new BasicNameValuePair(APP_VIEWER_ID_KEY, viewerId));

        //クエリを作成
        return URLEncodedUtils.format(pairs, "UTF-8");
    }

    /** 
     * GETメソッド用のクエリを付与したURIを生成する.
     * @param context コンテキスト
     * @param protocol プロトコル指定 (https://とか）
     * @param path アドレス(サーバー名＋pathなど、protocolは無し）
     * @return クエリを付与したURIを返す。失敗するとnull。
     */
    public static String buildFullURI(Context context, String protocol, String path) {
        URI fullUri = null;
        String query = build(context, null);
        try {
            String url = protocol + path + "?" + query;
            fullUri = new URI(url);
        } catch (URISyntaxException e) {
            OmoteLog.e("omote_sdk", "URLのフォーマットが不正です。");
            e.printStackTrace();
        }

        return fullUri == null ? null : fullUri.toString();
    }
    
    /** 
     * GETメソッド用のクエリを付与したURIを生成する.
     * @param context コンテキスト
     * @param protocol プロトコル指定 (https://とか）
     * @param path アドレス(サーバー名＋pathなど、protocolは無し）
     * @param pairs その他のパラメータ
     * @return クエリを付与したURIを返す。失敗するとnull。
     */
    public static String buildFullURI(Context context, String protocol, String path, List<NameValuePair> pairs) {
        URI fullUri = null;
        String query = build(context, pairs);
        try {
            // Same assembly as the two-argument version, with the caller's extra pairs placed
            // before the fixed ones.
            String url = protocol + path + "?" + query;
            fullUri = new URI(url);
        } catch (URISyntaxException e) {
            OmoteLog.e("omote_sdk", "URLのフォーマットが不正です。");
            e.printStackTrace();
        }

        return fullUri == null ? null : fullUri.toString();
    }
    
}
