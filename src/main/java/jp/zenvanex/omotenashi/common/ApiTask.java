/*
 * Sends one API request off the UI thread and reports the outcome on it. doInBackground builds the
 * request, adds the common headers, executes it with timeouts read from the config, and returns
 * either the response body or the exception caught. onPostExecute turns that value into
 * onRequestSuccess or onRequestError on the callback set through setResponseCallback. A connect or
 * read timeout puts the request on the RetryQueue when retrying is enabled, and each successful
 * send starts a background drain of that queue.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.api.AbstractApiRequest;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * APIリクエストを送信するTask。
 */
public class ApiTask extends AsyncTask<AbstractApiRequest, Void, Object> {
    /** コンテキスト. */
    protected Context context;
    /** Config. */
    private Config config;
    /** レスポンスのコールバック. */
    private ResponseCallback mCallback;
    /** クライアント. */
    private AbstractHttpClient mClient;
    /** リトライフラグ. */
    private boolean retryFlg = true;
    
    /**
     * レスポンスのコールバック.
     * 
     */
    public interface ResponseCallback {
        
        /**
         * リクエストがエラーだった場合.
         * 
         * @param e エラー
         */
        void onRequestError(Exception e);
        
        /**
         * リクエストが成功した場合.
         * 
         * @param response レスポンス
         */
        void onRequestSuccess(String response);
    }
    
    /**
     * コンストラクター.
     * 
     * @param context コンテキスト
     */
    public ApiTask(Context context) {
        // Retrying stays on unless the boolean constructor is passed false.
        this(context, new DefaultHttpClient());
    }
    
    /**
     * コンストラクター.
     * 
     * @param context コンテキスト
     * @param retryFlg リトライするかどうかのフラグ
     */
    public ApiTask(Context context, boolean retryFlg) {
        this(context, new DefaultHttpClient());
        this.retryFlg = retryFlg;
    }
    
    /**
     * コンストラクター.
     * 
     * @param context コンテキスト
     * @param client クライアント
     */
    public ApiTask(Context context, AbstractHttpClient client) {
        this.context = context;
        mClient = client;
        // The config is fetched once here and supplies the timeout values read in
        // sendRequestWithClient.
        config = ConfigManager.getDefaultConfig(context);
    }

    /**
     * タイムアウト時のハンドリングを行う.
     * 
     * @param request 送信しようとしていたリクエスト
     */
    private void handleTimeoutException(HttpRequestBase request) {
        OmoteLog.w("omote_sdk", "API問い合わせがタイムアウトしました。");
        if (retryFlg) {
            processTimedOutRequest(request);
        } else {
            OmoteLog.w("omote_sdk", "リトライフラグがOFFなのでリトライしません。");
        }
    }

    /**
     * タイムアウトしたリクエストを処理する.
     * 
     * @param request タイムアウトしたリクエスト
     */
    /* package */final void processTimedOutRequest(HttpRequestBase request) {
        if (request != null) {
            // Only a request carrying exactly one Retry-Count header is considered; with none or
            // several it is dropped without a log. The header is written by CommonHeaderBuilder as
            // Retry-count, and Apache header lookup ignores case, so the two names match.
            Header[] hs = request.getHeaders("Retry-Count");
            if (hs.length == 1) {
                Header h = hs[0];
                int retryCount = Integer.parseInt(h.getValue());
                // Counts 0 through 4 are queued again and 5 or more are discarded, so a first
                // send, which carries count 0, is enqueued when it times out.
                if (retryCount < 5) {
                    RetryQueue retryQueue = RetryQueue.getInstance(context);
                    RetryData retryData = RetryData.encodeRequest((HttpPost)request);
                    retryQueue.enqueue(retryData);
                } else {
                    OmoteLog.w("omote_sdk", "リトライ上限に達したのでこのリクエストは破棄します。");
                    OmoteLog.w("omote_sdk", request.toString());
                }
            }
        }
    }

    /**
     * APIリクエスト送信.
     * 
     * @param request リクエスト
     * @return APIレスポンス
     */
    private String sendPriorRequest(HttpRequestBase request) throws IOException {
         return sendRequestWithClient(mClient, request);
    }
    
    /**
     * APIリクエスト送信.
     * 
     * @param httpClient クライアント
     * @param request リクエスト
     * @return APIレスポンス
     */
    /* package */final String sendRequestWithClient(AbstractHttpClient httpClient, HttpRequestBase request)
            throws IOException {
        // The timeouts are set on the client's own params, so they stay in force for later
        // requests made with the same client. Both config values are parsed as integers in
        // milliseconds; a missing or non-numeric value throws NumberFormatException, which
        // doInBackground reports as an ordinary error without retry.
        HttpParams httpParams = httpClient.getParams();
        Integer connectionTime = Integer.valueOf(config.get("HTTP_CONNECTION_TIMEOUT"));
        Integer soTimeTime = Integer.valueOf(config.get("HTTP_SO_TIMEOUT"));
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTime);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeTime);

        HttpResponse response = httpClient.execute(request);
        // BasicResponseHandler returns the body as text for a status below 300 and throws
        // HttpResponseException otherwise, so a 4xx or 5xx reply reaches the generic catch in
        // doInBackground and is not retried.
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        return responseHandler.handleResponse(response);
    }
    
    /**
     * リトライスレッド起動.
     */
    private void sendRetryRequest() {
        RetryRequestRunnable retryRunnable = new RetryRequestRunnable(this);
        // Each call starts a fresh single-thread executor, so the retry queue is drained off this
        // task's thread. It is shut down at once: its thread ends when the drain is done.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(retryRunnable);
        exec.shutdown();
    }

    
    @Override
    protected Object doInBackground(AbstractApiRequest... args) {
        HttpRequestBase request = null;
        Object returnValue = null;
        
        try {
            // Only the first request in args is sent; an empty array throws here and is reported
            // through onRequestError.
            args[0].buildRequest();
            request = args[0].GetRequest();
            if (request != null) {
                OmoteLog.i("omote_sdk", "おもてなし通信：" + request.getURI().toString());

                // The headered request is assigned back to request so that a timeout queues the
                // version that carries the common headers, including the retry count.
                request = CommonHeaderBuilder.setCommonHeaders(context, request);
                String response = sendPriorRequest(request);
                returnValue = response;

                // 通常リクエストの送信後、リトライ待ちのリクエストを送信する。
                sendRetryRequest();
            } else {
                OmoteLog.e("omote_sdk", "request が null です！");
            }
        } catch (SocketTimeoutException error) {
            // Timeouts are still returned as the result, so the callback sees onRequestError even
            // when the request was queued for retry.
            returnValue = error;
            handleTimeoutException(request);
        } catch (ConnectTimeoutException error) {
            returnValue = error;
            handleTimeoutException(request);
        } catch (Exception error) {
            // その他のエラーは特にリトライ対象ではないのでログ出すだけ。
            returnValue = error;
            OmoteLog.w("omote_sdk", error.toString());
        }
        
        return returnValue;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A String result is success and an Exception is passed through as is; null, left when
        // buildRequest produced no request, becomes a generic IOException.
        if (mCallback != null) {
            if (result instanceof String) {
                mCallback.onRequestSuccess((String)result);
            } else if (result instanceof Exception) {
                mCallback.onRequestError((Exception)result);
            } else {
                mCallback.onRequestError(new IOException("Unknown Error Contacting Host"));
            }
        }
    }

    /**
     * レスポンスのコールバックを設定する.
     * 
     * @param callback コールバック
     */
    public void setResponseCallback(ResponseCallback callback) {
        mCallback = callback;
    }
}
