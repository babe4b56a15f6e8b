/*
 * Sends an LTV measurement. Callers stage extra fields with addParam into one static map shared
 * across all instances, and sendLtv adds the measurement ID and starts a conversion-waiting send.
 * buildRequest then posts every staged field and empties the map, so the fields staged before a
 * send go with that send.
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

/**
 * LTVを送信するAPIクラス
 */
public class LtvApiRequest extends AbstractApiRequest {
	private static final String ENDPOINT = "/MeasurementLTV"; // LTVエンドポイント
	static Map map; // LTVパラメータの格納に使う
	public static final String LTV_PARAM_ID = "LTV_PARAM_ID";
	public static final String LTV_PARAM_PRICE = "LTV_PARAM_PRICE";
	public static final String LTV_PARAM_QUANTITY = "LTV_PARAM_QUANTITY";
	public static final String LTV_PARAM_CURRENCTY = "LTV_PARAM_CURRENCY";
	public static final String LTV_PARAM_SKU = "LTV_PARAM_SKU";

	private LtvApiRequest(Context context) {
		super(context);
	}

	/**
	 * キーバリュー形式でLTVに付帯するデータを送信用パラメータへ登録する
	 * 
	 * @param key
	 *            パラメータのキーとなる文字列
	 * @param val
	 *            キーに対応する値
	 */
	public static void addParam(String key, String val) {
		// Null or empty keys are dropped with a warning instead of being sent.
		if (key == null || key.equals("")) {
			OmoteLog.w("omote_sdk", "パラメータのキーが null または空文字です。");
			return;
		}

		// Created lazily; buildRequest swaps in a new empty map after each build.
		if (map == null) {
			map = new ConcurrentHashMap();
		}
		map.put(key, val);
	}

	/**
	 * 登録されているパラメータとともにLTVを送信する
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @param id
	 *            LTV測定に設置されているID
	 */
	public static void sendLtv(Context context, int id) {
		// Goes through addParam so the map exists even if nothing was staged. For
		// addParam(LTV_PARAM_PRICE, "500") followed by sendLtv(ctx, 7), the body holds the auth
		// pair plus LTV_PARAM_PRICE=500 and LTV_PARAM_ID=7, in either order.
		addParam(LTV_PARAM_ID, String.valueOf(id));
		LtvApiRequest ltvRequest = new LtvApiRequest(context);
		ltvRequest.doSendWaitConversion();
	}

	@Override
	public void buildRequest() {
		try {
			String url = CommonQueryStringBuilder.buildFullURI(context,
					SERVER_URL, ENDPOINT);
			request = new HttpPost(url);

			// POSTパラメータを構築
			List formparams = buildBasicParams();
			// The static map is read when buildRequest runs, so fields added after sendLtv but
			// before then are included too.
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
}
