/*
 * Reports an app install. sendConversion records the app viewer ID and, only while the stored
 * install status is unset, sends a request carrying device details. buildRequest puts the app
 * viewer ID in the URL query and the device fields in the POST body. onRequestSuccess saves the
 * server's INSTALL_ID and then the status through the install ID manager. Unlike the other
 * requests, this one is sent with retries off.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.id.InstallIdManger;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンバージョンAPIです
 */
public class ConversionApiRequest extends AbstractApiRequest {
	/**
	 * Stores the INSTALL_ID returned by the server, and the status after it.
	 */
	private InstallIdManger iim;
	private String appViewerId;
	private static final String ENDPOINT = "/Install";
	public static final String CONV_PARAM_ANDROID_ID = "ANDROID_ID";
	public static final String CONV_PARAM_APP_VIEWER_ID = "APP_VIEWER_ID";
	public static final String CONV_PARAM_CARRIER = "CARRIER";
	public static final String CONV_PARAM_DEVICE_MODEL = "DEVICE_MODEL";
	public static final String CONV_PARAM_OS = "OS";
	public static final String CONV_PARAM_OS_VERSION = "OS_VERSION";
	/**
	 * Static, so it is shared across instances. Each sendConversion replaces it, and buildRequest
	 * reads whichever map is current and then swaps in an empty one.
	 */
	static Map map;

	private ConversionApiRequest(Context context) {
		super(context);
		iim = new SharedPreferencesInstallIdManager(context);
		// doSend passes this to ApiTask as its retry setting.
		retryFlg = false;
	}

	/**
	 * コンバージョンデータ(Install)を送信
	 * 
	 * @param appViewerId
	 * @param context
	 */
	public static void sendConversion(Context context, String appViewerId) {
		// Saved before the status check, so the ID is recorded even when no request is sent.
		AppViewerIdManager.getInstance(context).setAppViewerId(appViewerId);
		SharedPreferencesInstallIdManager manager = new SharedPreferencesInstallIdManager(context);

		// A separate manager reads the status here, while the request's own iim writes it later on
		// success.
		if (!manager.getStatus()) {
			ConversionApiRequest conversionRequest = new ConversionApiRequest(
					context);

			// Postパラメータを設定
			map = new ConcurrentHashMap();
			map.put(CONV_PARAM_DEVICE_MODEL, Build.DEVICE);
			map.put(CONV_PARAM_CARRIER, Build.BRAND);
			map.put(CONV_PARAM_OS, "Android");
			map.put(CONV_PARAM_OS_VERSION, Build.VERSION.RELEASE);

			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			map.put(CONV_PARAM_ANDROID_ID, androidId);

			map.put(CONV_PARAM_APP_VIEWER_ID, appViewerId);
			// A null ID becomes an empty string here because buildRequest uses it as a URL query
			// value.
			conversionRequest.appViewerId = appViewerId == null ? ""
					: appViewerId;
			conversionRequest.doSend();
		}
		// Logged on every call, whether or not a request went out.
		OmoteLog.i(
				"omote_sdk",
				"Omotenashi SDK version ："
						+ ConfigManager.getDefaultConfig(context).get(
								"OMOTENASHI_SDK_VERSION"));
	}

	@Override
	public void buildRequest() {
		try {
			// GETパラメータを設定
			List formparams = new ArrayList();
			formparams.add(new BasicNameValuePair(CONV_PARAM_APP_VIEWER_ID,
					appViewerId));
			// This overload adds APP_VIEWER_ID to the URL. The body built next holds the auth pair
			// and the device fields.
			String url = CommonQueryStringBuilder.buildFullURI(context,
					SERVER_URL, ENDPOINT, formparams);
			request = new HttpPost(url);

			// POSTパラメータを構築
			formparams = buildBasicParams();

			for (Object obj : map.keySet()) {
				String key = (String) obj;
				String val = (String) map.get(key);
				formparams.add(new BasicNameValuePair(key, val));
			}
			((HttpEntityEnclosingRequestBase) request)
					.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
			map = new ConcurrentHashMap();

		} catch (Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}

	@Override
	public void onRequestSuccess(String jsonString) {
		OmoteLog.i("omote_sdk", jsonString);

		try {

			JSONObject obj = new JSONObject(jsonString);
			String installUuid = obj.getString("INSTALL_ID");

			// The ID is written before the status, so the status is set only once an ID is stored.
			// Invalid JSON or a missing INSTALL_ID throws before either write and is only printed.
			iim.write(installUuid);
			iim.writeStatus();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
