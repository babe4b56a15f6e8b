/*
 * Carries one ad request from the game code onto the main thread. run asks AdLinkApiRequest for
 * ads and, on success, hands the AdInfo array back to the game through the native callback on the
 * Cocos2d-x thread, passing the stored pointer through unchanged.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.AdLinkApiRequest;
import jp.zenvanex.omotenashi.util.OmoteLog;

final class ShowAdRunnable implements Runnable {
    final String type;
    final String position;
    final int showId;
    final long pointer;

    // コンストラクタ
    ShowAdRunnable(long pointer, String type, String position, int showId) {
        this.pointer = pointer;
        this.type = type;
        this.position = position;
        this.showId = showId;
    }

    @Override
    public final void run() {
        AdLinkApiRequest.showAd(OmotenashiCocos2dx.sharedContext, type, position, showId, new AdLinkApiRequest.AdApiListener() {
            @Override
            public void onRequestSuccess(final AdInfo[] infos) {
                // The handler stored by setCocos2dxThreadHandler is the only route back to the
                // game thread; without it the results are logged and dropped.
                if (OmotenashiCocos2dx.cocosHander == null) {
                    OmoteLog.e("omote_sdk", "Cocos2d-x GL Thread Handler is null!");
                } else {
                    OmotenashiCocos2dx.cocosHander.post(new Runnable() {
                        @Override
                        public void run() {
                            OmotenashiCocos2dx.nativeAdApiCallback(infos, pointer);
                        }
                    });
                }
            }
        });
    }
}
