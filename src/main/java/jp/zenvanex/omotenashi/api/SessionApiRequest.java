/*
 * Posts a measurement session. sendSession builds a one-off request and sends it through the
 * inherited doSendWaitConversion instead of doSend. buildRequest posts only the common basic
 * parameters as a UTF-8 form to the session endpoint.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

/**
 * セッションを送信するAPIクラス
 */
public class SessionApiRequest extends AbstractApiRequest {

	private static final String ENDPOINT = "/MeasurementSession";

	private SessionApiRequest(Context context) {
		super(context);
	}

	/**
	 * セッションを送信する(コンバージョンの完了を待つ)
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 */
	public static void sendSession(Context context) {
		new SessionApiRequest(context).doSendWaitConversion();
	}

	@Override
	public void buildRequest() {
		try {
			String url = CommonQueryStringBuilder.buildFullURI(context,
					SERVER_URL, ENDPOINT);
			request = new HttpPost(url);
			((HttpEntityEnclosingRequestBase) request)
					.setEntity(new UrlEncodedFormEntity(buildBasicParams(), "UTF-8"));
		} catch (Exception e) {
			// Failures are only logged; nothing is rethrown to the caller of sendSession.
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}
}
