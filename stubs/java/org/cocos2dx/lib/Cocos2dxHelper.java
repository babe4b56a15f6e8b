/*
 * Stand-in for Cocos2d-x's Java helper (org.cocos2dx.lib.Cocos2dxHelper): only the listener
 * interface that the app uses to reach the GL thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public interface Cocos2dxHelperListener {
        public void runOnGLThread(Runnable runnable);
    }
}
