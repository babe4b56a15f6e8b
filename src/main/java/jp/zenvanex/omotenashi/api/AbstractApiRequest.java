/*
 * Base for every SDK API call. The constructor resolves the shared server URL from the default
 * config, and subclasses supply buildRequest. doSend or doSendWaitConversion passes the request
 * object itself to an ApiTask or ApiTaskWaitConversion, which reports back through the
 * ResponseCallback methods. Subclasses start their POST body from buildBasicParams so the
 * authentication pair comes first. They override onRequestSuccess when they need the response,
 * since the defaults here only log.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.common.ApiTask;
import jp.zenvanex.omotenashi.common.ApiTask.ResponseCallback;
import jp.zenvanex.omotenashi.common.ApiTaskWaitConversion;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * APIリクエストの抽象クラス
 */
public abstract class AbstractApiRequest implements ResponseCallback {

	/**
	 * Static, so one value is shared by every request type. In debug mode the debug URL is re-read
	 * on each construction; the production URL is read only while the field is still null.
	 */
	protected static String SERVER_URL;
	protected static final String AUTH_KEY = "ID";
	protected static final String AUTH_VALUE = "YOUR_API_KEY";
	protected Context context;
	protected Config config;
	protected HttpRequestBase request;
	/**
	 * Passed to the task as its retry setting. Subclasses that must not retry clear it in their
	 * constructor.
	 */
	protected boolean retryFlg = true;

	/**
	 * @param context
	 */
	public AbstractApiRequest(Context context) {
		super();
		this.context = context;
		this.config = ConfigManager.getDefaultConfig(context);

		if (config.isDebugMode()) {
			SERVER_URL = config.get("OMOTENASHI_SDK_DEBUG_SERVER_URL");
		}

		if (SERVER_URL == null) {
			SERVER_URL = config.get("OMOTENASHI_SDK_SERVER_URL");
		}

	}

	/**
	 * 構築したリクエスト(request)を取得する
	 * 
	 * @return
	 */
	public HttpRequestBase GetRequest() {
		return request;
	}

	/**
	 * Returns a new mutable list holding only the auth pair, and callers append their own fields
	 * to it.
	 */
	public List buildBasicParams() {

		List formparams = new ArrayList();
		formparams.add(new BasicNameValuePair(AUTH_KEY, AUTH_VALUE));
		return formparams;
	}

	/**
	 * リクエストを構築する
	 */
	public abstract void buildRequest();

	/**
	 * リクエストを送信(非同期通信)
	 */
	public void doSend() {
		try {
			ApiTask conn = new ApiTask(context, retryFlg);
			conn.setResponseCallback(this);
			// From API 11 plain AsyncTask.execute runs tasks one at a time, so the thread pool
			// lets several requests run at once.
			if (Build.VERSION.SDK_INT >= 11) {
				conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
			} else {
				conn.execute(this);
			}

		} catch (Exception e) {
			// Failures while starting the task are logged and swallowed, so the caller is not
			// told.
			e.printStackTrace();
			OmoteLog.w("omote_sdk", e.getMessage());
		}
	}

	/**
	 * リクエストを送信(非同期通信でコンバージョンの完了を待つ)
	 */
	public void doSendWaitConversion() {
		try {
			ApiTaskWaitConversion conn = new ApiTaskWaitConversion(context,
					retryFlg);
			conn.setResponseCallback(this);
			if (Build.VERSION.SDK_INT >= 11) {
				conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
			} else {
				conn.execute(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			OmoteLog.w("omote_sdk", e.getMessage());
		}
	}

	@Override
	public void onRequestSuccess(String jsonString) {
		OmoteLog.i("omote_sdk", jsonString);
	}

	@Override
	public void onRequestError(Exception e) {
		String errcode = e.getMessage();
		// getMessage can be null, so the exception's toString is logged instead.
		OmoteLog.e("omote_sdk", errcode != null ? errcode : e.toString());
	}
}
