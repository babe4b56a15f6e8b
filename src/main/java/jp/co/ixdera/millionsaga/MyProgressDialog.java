/*
 * Dialog styled with LoadingDialogTranslucent whose content is the popupgamecenter layout, set at
 * construction.
 */
package jp.co.ixdera.millionsaga;

import android.app.Dialog;
import android.content.Context;

public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		super(context, R.style.LoadingDialogTranslucent);
		setContentView(R.layout.popupgamecenter);

	}
}
