/*
 * Forwards the install referrer from the received broadcast to the LineTracker singleton, together
 * with the context; a missing extra arrives as null and is logged and passed on unchanged.
 */
package jp.quatenex.line.freecoins.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.INSTALL_REFERRER and hands the referrer to the tracker, which
 * releases a ConversionTask waiting for it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        CLog.d("InstallReferrerReceiver referrer:" + referrer);
        LineTracker.getInstance().setReferrer(referrer, context);
    }
}
