/*
 * Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView. No renderer or GL thread runs here: work queued
 * for the GL thread runs on this view's message queue, and Back and Menu are kept for the game.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    /** The last key kept for the game, or 0. */
    public int lastGameKey;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        mCocos2dxGLSurfaceView = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mCocos2dxGLSurfaceView;
    }

    public void queueEvent(Runnable runnable) {
        post(runnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                // The key is only recorded; the engine's view passes it to its renderer on the GL
                // thread.
                lastGameKey = keyCode;
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
