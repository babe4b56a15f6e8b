/*
 * When run, sends a session using OmotenashiCocos2dx.sharedContext as it is at that moment.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import jp.zenvanex.omotenashi.api.SessionApiRequest;

/**
 * セッションを送信する（メインスレッドにpostされる）.
 */
final class SendSessionRunnable implements Runnable {
    @Override
    public final void run() {
        SessionApiRequest.sendSession(OmotenashiCocos2dx.sharedContext);
    }
}
