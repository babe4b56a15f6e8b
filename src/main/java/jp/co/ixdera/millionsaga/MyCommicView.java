/*
 * A WebView that uses the back key for its own page history. It forwards every other key, and back
 * when no history is left, to the shared Cocos2dxGLSurfaceView instance. onResume hides the soft
 * keyboard.
 */
package jp.co.ixdera.millionsaga;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MyCommicView extends WebView{

	private Context _context = null;

	public MyCommicView(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
            	// Back goes through page history first and reaches the game view only when none is
            	// left.
            	if ( canGoBack() ) {
            		goBack();
            		ret = true;
            	} else {
            		// The return value comes from the game view, so whether the key counts as
            		// handled is decided there.
            		ret = Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);
            	}
                break;
            default:
        		ret = Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);
            	break;
        }

        return ret;
	}

	@Override
	public void onResume() {
		// _context, kept from the constructor, supplies the input method service; HIDE_NOT_ALWAYS
		// does not close a keyboard the user opened explicitly.
		InputMethodManager imm = (InputMethodManager)this._context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
