/*
 * Shows the splash layout for three seconds, then starts the main millionsaga activity and
 * finishes itself. Back is swallowed, so the splash cannot be dismissed early.
 */
package jp.co.ixdera.millionsaga;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public class SplashActivity extends Activity{
	public static Intent millionsaga = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash); // スプレッシュ画像の設定
	 	Handler hdl = new Handler();
 	    hdl.postDelayed(new Runnable() {
 	      public void run() {
 	    	  // The Intent is cached in a static field, so later splash runs reuse the first one
 	    	  // created.
 	    	  if(SplashActivity.millionsaga == null){
					millionsaga = new Intent(SplashActivity.this
							.getApplication(), jp.co.ixdera.millionsaga.millionsaga.class);
			}			// スプレッシュ画像を消すコード
 		        // Requests a garbage collection before the main activity starts.
 		        System.gc();
 		        startActivity(millionsaga);
 		        SplashActivity.this.finish(); 	  
 	      }
 	    }, 3000);

  }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			return true;

		}
		return super.onKeyDown(keyCode, event);
	}
}
