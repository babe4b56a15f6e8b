/*
 * Holds a snapshot of a timed-out POST that can be serialized into the retry queue and rebuilt
 * later. encodeRequest copies the URI, the form body, and the event-date and retry-count headers.
 * decodeRequest rebuilds a bare POST from them, and the sender adds the common headers again with
 * the saved date and count.
 */
package jp.zenvanex.omotenashi.common;

import java.io.IOException;
import java.io.Serializable;

import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * タイムアウトしたリクエストを再送用に保持するクラス。
 */
public class RetryData implements Serializable {

    /**
     * Lets saved queues deserialize after recompilation, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** リクエストURI. */
    private String uri;
    /** POSTボディ（フォーム形式）. */
    private String body;
    /** 最初に送信したイベント時刻. */
    private String eventDate;
    /** これまでのリトライ回数. */
    private int retryCount;

    /**
     * リクエストから再送用データを作る.
     * 
     * @param request タイムアウトしたリクエスト
     * @return RetryData
     */
    public static RetryData encodeRequest(HttpPost request) {
        RetryData data = new RetryData();
        data.uri = request.getURI().toString();
        try {
            if (request.getEntity() != null) {
                // If reading the body fails, the error is only logged and body stays null, so the
                // rebuilt request has no entity.
                data.body = EntityUtils.toString(request.getEntity(), "UTF-8");
            }
        } catch (IOException e) {
            OmoteLog.w("omote_sdk", e.toString());
        }
        Header date = request.getFirstHeader(CommonHeaderBuilder.EVENT_DATE_KEY);
        data.eventDate = date != null ? date.getValue() : null;
        Header count = request.getFirstHeader(CommonHeaderBuilder.RETRY_COUNT_KEY);
        // A missing header counts as 0; RetryRequestRunnable sends getRetryCount() + 1, so a first
        // resend carries 1.
        data.retryCount = count != null ? Integer.parseInt(count.getValue()) : 0;
        return data;
    }

    /**
     * 再送用のリクエストを作る（共通ヘッダは送信時に設定する）.
     * 
     * @return HttpPost
     */
    public HttpPost decodeRequest() {
        HttpPost request = new HttpPost(uri);
        if (body != null) {
            request.setEntity(new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED));
        }
        return request;
    }

    public String getEventDate() {
        return eventDate;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
