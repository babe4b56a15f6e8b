/*
 * Stand-in for Cocos2d-x's Cocos2dxActivity: an Activity whose content is a Cocos2dxGLSurfaceView.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {
    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No renderer or native library is set up here, unlike the engine's activity.
        FrameLayout frameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        frameLayout.addView(mGLSurfaceView);
        setContentView(frameLayout);
    }

    @Override
    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
