/*
 * Delays an ApiTask send until both the install ID and the app viewer ID are stored, polling both
 * and giving up after a fixed limit. Once both are present it runs the normal send, retry handling
 * included. On timeout or interrupt it returns an IOException instead, which onPostExecute reports
 * through onRequestError.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.io.IOException;

import jp.zenvanex.omotenashi.api.AbstractApiRequest;
import jp.zenvanex.omotenashi.api.LocalInstallIdApi;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;

import org.apache.http.impl.client.AbstractHttpClient;

/**
 * InstallIdとAppViewerIdが揃うまで待ってからリクエストを送信するTask。
 */
public class ApiTaskWaitConversion extends ApiTask {

    /**
     * コンストラクター.
     * 
     * @param context コンテキスト
     * @param retryFlg リトライするかどうかのフラグ
     */
    public ApiTaskWaitConversion(Context context, boolean retryFlg) {
        super(context, retryFlg);
    }
    
    /**
     * コンストラクター.
     * 
     * @param context コンテキスト
     */
    public ApiTaskWaitConversion(Context context) {
        super(context);
    }
    
    /**
     * コンストラクター.
     * 
     * @param context コンテキスト
     * @param client クライアント
     */
    public ApiTaskWaitConversion(Context context, AbstractHttpClient client) {
        super(context, client);
    }
    
    
    /** 待機時間. */
    private long waitTime = 0;
    /** 待機周期. */
    private long intervalTime = 50L;
    /** 待機タイムアウト. */
    private long timeoutTime = 60 * 1000L;

    
    @Override
    protected Object doInBackground(AbstractApiRequest... args) {
        waitTime = 0;
        while (true) {
            String installId = LocalInstallIdApi.getInstallId(context);
            String appViewerId = AppViewerIdManager.getInstance(context).getAppViewerId();
            // An empty string counts as missing just as null does.
            if (installId == null || installId.equals("")
                    || appViewerId == null || appViewerId.equals("")) {
                // With 50 ms steps and a 60000 ms limit the loop sleeps at most 1200 times, about
                // one minute, before the check at waitTime 60000 breaks out; time spent reading
                // the IDs is not counted.
                if (waitTime >= timeoutTime) {
                    break;
                }
                
                try {
                    Thread.sleep(intervalTime);
                } catch (InterruptedException e) {
                    // An interrupt (a cancelled task) ends the wait as a timeout does.
                    break;
                }
                waitTime = waitTime + intervalTime;
                
            } else {
                return super.doInBackground(args);
            }
        }

        return new IOException("InstallIDまたはappViewerIdが見つからないため、おもてなし通信をキャンセルします");
    }
    
}
