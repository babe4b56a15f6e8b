/*
 * Adapts a Cocos2dx helper listener to Omotenashi's thread handler: posted runnables run on the
 * listener's GL thread, and the listener itself is returned as the activity, so it must also be an
 * Activity.
 */
package jp.co.ixdera.millionsaga;

import android.app.Activity;

import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx.Cocos2dxThreadHandler;

import org.cocos2dx.lib.Cocos2dxHelper.Cocos2dxHelperListener;

public class OmotenashiCocos2dThreadHandler implements Cocos2dxThreadHandler {
    public Cocos2dxHelperListener _listener;

    public OmotenashiCocos2dThreadHandler(Cocos2dxHelperListener listener) {
        this._listener = listener;
    }

    public void post(Runnable r) {
        _listener.runOnGLThread(r);
    }

    public Activity getBehindActivity() {
        return (Activity)_listener;
    }
}
