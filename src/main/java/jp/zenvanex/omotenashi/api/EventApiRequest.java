/*
 * Sends one custom event, such as a purchase, to the event endpoint. sendEvent copies its
 * arguments as strings into a fresh per-instance map and sends it through the conversion-waiting
 * task. buildRequest then turns the map into a POST body after the auth pair.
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
 * 任意のイベント情報を送信するAPIクラス
 */
public class EventApiRequest extends AbstractApiRequest {

	private static final String ENDPOINT = "/MeasurementEvent";
	public static final String EVENT_PARAM_EVENT_ID = "EVENT_ID";
	public static final String EVENT_PARAM_ACTION = "ACTION";
	public static final String EVENT_PARAM_LABEL = "LABEL";
	public static final String EVENT_PARAM_ORDER_ID = "ORDER_ID";
	public static final String EVENT_PARAM_SKU = "SKU";
	public static final String EVENT_PARAM_ITEM_NAME = "ITEM_NAME";
	public static final String EVENT_PARAM_PRICE = "PRICE";
	public static final String EVENT_PARAM_QUANTITY = "QUANTITY";
	public static final String EVENT_PARAM_CURRENCY = "CURRENCY";
	/**
	 * Per instance, unlike the static maps of the LTV and conversion requests, so separate events
	 * never share parameters.
	 */
	private Map map;

	/**
	 * Private, so instances come from sendEvent with map already filled.
	 */
	private EventApiRequest(Context context) {
		super(context);
	}

	/**
	 * ConcurrentHashMap rejects null values, so a null string is stored as an empty string and
	 * every key appears in the body.
	 */
	private static void putOption(Map map, String key, String value) {
		if (value == null)
			map.put(key, "");
		else
			map.put(key, value);
	}

	/**
	 * 任意のイベントの送信処理をしAPIクラスを呼ぶ
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @param eventId
	 *            イベントを識別するID
	 * @param action
	 *            様々なアクション
	 * @param label
	 *            アクションの結果に付ける情報
	 * @param orderId
	 *            注文ID
	 * @param sku
	 *            SKU(Stock Keeping Unit)、商品コード
	 * @param itemName
	 *            商品名
	 * @param price
	 *            金額
	 * @param quantity
	 *            数量
	 * @param currency
	 *            通貨
	 */
	public static void sendEvent(Context context, int eventId, String action,
			String label, String orderId, String sku, String itemName,
			double price, int quantity, String currency) {
		EventApiRequest eventRequest = new EventApiRequest(context);

		// Postパラメータを設定
		if (currency == null)
			currency = "JPY";

		// Currency was defaulted to JPY above, so only the other string arguments can end up
		// empty.
		eventRequest.map = new ConcurrentHashMap();

		putOption(eventRequest.map, EVENT_PARAM_EVENT_ID,
				String.valueOf(eventId));
		putOption(eventRequest.map, EVENT_PARAM_ACTION, action);
		putOption(eventRequest.map, EVENT_PARAM_LABEL, label);
		putOption(eventRequest.map, EVENT_PARAM_ORDER_ID, orderId);
		putOption(eventRequest.map, EVENT_PARAM_SKU, sku);
		putOption(eventRequest.map, EVENT_PARAM_ITEM_NAME, itemName);
		// String.valueOf on a double keeps a fraction, so a price of 1200 is sent as 1200.0.
		// Values of ten million or more use exponent form, such as 1.0E7.
		putOption(eventRequest.map, EVENT_PARAM_PRICE, String.valueOf(price));
		putOption(eventRequest.map, EVENT_PARAM_QUANTITY,
				String.valueOf(quantity));
		putOption(eventRequest.map, EVENT_PARAM_CURRENCY, currency);

		// Sent through ApiTaskWaitConversion, which the base class describes as waiting for the
		// conversion to complete.
		eventRequest.doSendWaitConversion();
	}

	@Override
	public void buildRequest() {
		try {
			String url = CommonQueryStringBuilder.buildFullURI(context,
					SERVER_URL, ENDPOINT);
			request = new HttpPost(url);

			// POSTパラメータを構築
			List formparams = buildBasicParams();
			// The map is left in place after building, unlike in the other request types.
			for (Object obj : map.keySet()) {
				String key = (String) obj;
				String val = (String) map.get(key);
				formparams.add(new BasicNameValuePair(key, val));
			}
			((HttpEntityEnclosingRequestBase) request)
					.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
		} catch (Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}
}
