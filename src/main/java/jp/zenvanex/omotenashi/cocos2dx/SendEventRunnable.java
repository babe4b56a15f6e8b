/*
 * Captures all nine event arguments in final fields when it is built, then passes them unchanged
 * and in the same order to EventApiRequest.sendEvent when run.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import jp.zenvanex.omotenashi.api.EventApiRequest;

/**
 * カスタムイベントを送信する（メインスレッドにpostされる）.
 */
final class SendEventRunnable implements Runnable {
    final int eventId;
    final String eventName;
    final String key;
    final String title;
    final String description;
    final String group;
    final double score;
    final int count;
    final String currency;

    // コンストラクタ
    SendEventRunnable(int eventId, String eventName, String key, String title, String description,
            String group, double score, int count, String currency) {
        this.eventId = eventId;
        this.eventName = eventName;
        this.key = key;
        this.title = title;
        this.description = description;
        this.group = group;
        this.score = score;
        this.count = count;
        this.currency = currency;
    }

    @Override
    public final void run() {
        // The context is read from OmotenashiCocos2dx.sharedContext at run time, so it must be set
        // before this runnable executes, not merely before it is created.
        EventApiRequest.sendEvent(OmotenashiCocos2dx.sharedContext, eventId, eventName, key, title, description,
                group, score, count, currency);
    }
}
