/*
 * Posts push notification events to three server endpoints. Each static send method builds a
 * one-off request bound to one endpoint, fills its parameter map, and calls the inherited doSend.
 * buildRequest then turns the map into a UTF-8 form POST whose fields follow the common parameters
 * from buildBasicParams. The map belongs to that single request, so the three send paths never
 * share parameters.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * PUSH通知の情報を送信するAPIクラス
 */
public class PushNotificationApi extends AbstractApiRequest {

	private static final String ENDPOINT_TOKEN = "/PushToken";
	private static final String ENDPOINT_LAUNCH = "/PushLaunch";
	private static final String ENDPOINT_ENABLE = "/PushEnable";
	public static final String PUSH_PARAM_UID = "UID";
	public static final String PUSH_PARAM_UICID = "UICID";
	public static final String PUSH_PARAM_PAYLOAD = "PAYLOAD";
	public static final String PUSH_PARAM_ENABLE = "ENABLE";

	private String endpoint;
	/**
	 * Holds the extra form fields for this request only. A ConcurrentHashMap rejects null keys and
	 * values, so a null uid or uicid throws NullPointerException at put before anything is sent.
	 */
	private Map map;

	private PushNotificationApi(Context context, String endpoint) {
		super(context);
		this.endpoint = endpoint;
		this.map = new ConcurrentHashMap();
	}

	/**
	 * デバイスのトークンを送信する
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @param uid
	 *            デバイスユニークID
	 */
	public static void sendUidAndToken(Context context, String uid) {
		PushNotificationApi request = new PushNotificationApi(context, ENDPOINT_TOKEN);
		request.map.put(PUSH_PARAM_UID, uid);
		request.doSend();
	}

	/**
	 * 通知から起動したことを送信する
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @param uid
	 *            デバイスユニークID
	 * @param uicid
	 *            デバイスユニークID
	 * @param payload
	 *            ペイロード
	 */
	public static void sendLaunchFromNotification(Context context, String uid,
			String uicid, JSONObject payload) {
		PushNotificationApi request = new PushNotificationApi(context, ENDPOINT_LAUNCH);
		request.map.put(PUSH_PARAM_UID, uid);
		request.map.put(PUSH_PARAM_UICID, uicid);
		request.map.put(PUSH_PARAM_PAYLOAD, payload.toString());
		request.doSend();
	}

	/**
	 * PUSH通知の可否を送信する
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @param isEnable
	 *            可否
	 */
	public static void sendIsEnablePush(Context context, boolean isEnable) {
		PushNotificationApi request = new PushNotificationApi(context, ENDPOINT_ENABLE);
		// String.valueOf turns the flag into "true" or "false" as the ENABLE value.
		request.map.put(PUSH_PARAM_ENABLE, String.valueOf(isEnable));
		request.doSend();
	}

	@Override
	public void buildRequest() {
		try {
			String url = CommonQueryStringBuilder.buildFullURI(context,
					SERVER_URL, endpoint);
			request = new HttpPost(url);

			// POSTパラメータを構築
			List formparams = buildBasicParams();
			// Map iteration order is unspecified, so these fields follow the basic parameters in
			// no fixed order.
			for (Object obj : map.keySet()) {
				String key = (String) obj;
				formparams.add(new BasicNameValuePair(key, (String) map.get(key)));
			}
			((HttpEntityEnclosingRequestBase) request)
					.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
		} catch (Exception e) {
			// Failures, including URL building, are logged with the exception message only and are
			// not rethrown to the caller.
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}
}
