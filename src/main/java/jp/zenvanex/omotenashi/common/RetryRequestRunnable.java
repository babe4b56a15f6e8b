/*
 * Resends every queued retry request once, using the context of the given ApiTask. Common headers
 * are added again with the original event date and the retry count raised by one.
 */
package jp.zenvanex.omotenashi.common;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * リトライ待ちのリクエストを再送する処理。
 */
class RetryRequestRunnable implements Runnable {
    /** 通常リクエストを送ったTask. */
    private final ApiTask task;

    RetryRequestRunnable(ApiTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // 今キューにあるものだけを取り出す（再びタイムアウトしたものは次回に回す）
        RetryQueue queue = RetryQueue.getInstance(task.context);
        List<RetryData> list = new ArrayList<RetryData>();
        for (RetryData data = queue.dequeue(); data != null; data = queue.dequeue()) {
            list.add(data);
        }

        for (RetryData data : list) {
            HttpPost request = data.decodeRequest();
            CommonHeaderBuilder.setCommonHeaders(task.context, request, data.getEventDate(), data.getRetryCount() + 1);
            OmoteLog.i("omote_sdk", "おもてなし再送：" + request.getURI().toString());
            try {
                // Each resend gets a new DefaultHttpClient.
                task.sendRequestWithClient(new DefaultHttpClient(), request);
            } catch (SocketTimeoutException e) {
                // On a socket or connect timeout, the rebuilt request, now carrying the raised
                // count, goes back to the task.
                task.processTimedOutRequest(request);
            } catch (ConnectTimeoutException e) {
                task.processTimedOutRequest(request);
            } catch (IOException e) {
                // Other I/O failures are only logged; the entry has already left the queue, so it
                // is not retried.
                OmoteLog.w("omote_sdk", e.toString());
            }
        }
    }
}
