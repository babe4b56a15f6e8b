/*
 * Checks how ApiTask handles timed-out requests. A request whose Retry-count header is already 5
 * is dropped. One at 4 goes into the RetryQueue with its count and Event-date, and it can be
 * rebuilt with the same URI and body.
 */
package jp.zenvanex.omotenashi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetryLimitTest {

    /**
     * Builds a POST with a query, a form body, and the Event-date and Retry-count headers under
     * the names the common header builder uses.
     */
    private static HttpPost timedOut(int retryCount) throws Exception {
        HttpPost request = new HttpPost("http://localhost:1/PushToken?APP_ID=1001");
        request.setEntity(new StringEntity("ID=YOUR_API_KEY&UID=u"));
        request.setHeader(CommonHeaderBuilder.EVENT_DATE_KEY, "2026-12-16 10:00:00");
        request.setHeader(CommonHeaderBuilder.RETRY_COUNT_KEY, String.valueOf(retryCount));
        return request;
    }

    @Test
    public void timedOutRequestsAreQueuedBelowFiveTries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiTask task = new ApiTask(context);
        RetryQueue queue = RetryQueue.getInstance(context);

        task.processTimedOutRequest(timedOut(5));
        // At a count of 5 nothing is queued, and dequeue on the empty queue returns null.
        assertNull(queue.dequeue());

        task.processTimedOutRequest(timedOut(4));
        RetryData data = queue.dequeue();
        // The stored count is the header's value, 4, not incremented.
        assertEquals(4, data.getRetryCount());
        assertEquals("2026-12-16 10:00:00", data.getEventDate());
        HttpPost again = data.decodeRequest();
        assertEquals("http://localhost:1/PushToken?APP_ID=1001", again.getURI().toString());
        assertEquals("ID=YOUR_API_KEY&UID=u", org.apache.http.util.EntityUtils.toString(again.getEntity()));
        // Only the one entry was queued, so the queue is empty again.
        assertNull(queue.dequeue());
    }
}
