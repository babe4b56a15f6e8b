/*
 * Captures a parameter name and value at construction and hands them to LtvApiRequest.addParam
 * when run, so the call happens on whichever thread runs it.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import jp.zenvanex.omotenashi.api.LtvApiRequest;

/**
 * LTVのパラメータを追加する（メインスレッドにpostされる）.
 */
final class AddParameterRunnable implements Runnable {
    final String paramName;
    final String obj;

    // コンストラクタ
    AddParameterRunnable(String paramName, String obj) {
        this.paramName = paramName;
        this.obj = obj;
    }

    @Override
    public final void run() {
        LtvApiRequest.addParam(paramName, obj);
    }
}
