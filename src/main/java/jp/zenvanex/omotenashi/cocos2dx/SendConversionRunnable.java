/*
 * Holds a conversion key and, when run, sends the conversion with OmotenashiCocos2dx.sharedContext
 * as it is read at run time, not when the runnable was built.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import jp.zenvanex.omotenashi.api.ConversionApiRequest;

/**
 * インストールコンバージョンを送信する（メインスレッドにpostされる）.
 */
final class SendConversionRunnable implements Runnable {
    final String conversionKey;

    // コンストラクタ
    SendConversionRunnable(String conversionKey) {
        this.conversionKey = conversionKey;
    }

    @Override
    public final void run() {
        ConversionApiRequest.sendConversion(OmotenashiCocos2dx.sharedContext, conversionKey);
    }
}
