/*
 * Keeps an LTV value and sends it with OmotenashiCocos2dx.sharedContext as read when the runnable
 * runs.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import jp.zenvanex.omotenashi.api.LtvApiRequest;

/**
 * LTVを送信する（メインスレッドにpostされる）.
 */
final class SendLtvRunnable implements Runnable {
    final int ltvValue;

    // コンストラクタ
    SendLtvRunnable(int ltvValue) {
        this.ltvValue = ltvValue;
    }

    @Override
    public final void run() {
        LtvApiRequest.sendLtv(OmotenashiCocos2dx.sharedContext, ltvValue);
    }
}
