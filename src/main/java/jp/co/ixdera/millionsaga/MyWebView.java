/*
 * WebView subclass that keeps running when paused, hides the soft keyboard on resume, and handles
 * Back by stepping through its own page history before passing keys to the shared Cocos2dx GL
 * surface view.
 */
package jp.co.ixdera.millionsaga;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MyWebView extends WebView {

	/**
	 * Kept only to look up the input method service in onResume.
	 */
	private Context _context = null;

	public MyWebView(Context context) {
		super(context);
		_context = context;
		Log.d("MyWebView", "MyWebView");
	}

	@Override
	public void onPause() {
		// WebViewの一時停止は行わない
	}

	@Override
	public void onResume() {
		// ソフトキーボードを隠す
		InputMethodManager imManager = (InputMethodManager) _context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imManager.hideSoftInputFromWindow(this.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if(this.canGoBack()) {
					this.goBack();
					result = true;
				}
				else
				{
					// With no page history left, Back goes to the game view, and its return value
					// becomes this method's result.
					result = Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);
				}
				break;
			default:
				// Every other key goes straight to the game view.
				result = Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);

		}
		return result;

	}
}
