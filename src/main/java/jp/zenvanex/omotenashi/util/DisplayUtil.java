/*
 * Scales the height of a 640-px-wide ad image to the screen width. With height 100 on a
 * 1080-px-wide screen, 100 * 1080 / 640 gives 168, truncated by integer division.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 画面サイズに関するユーティリティクラスです。
 */
public class DisplayUtil {

    /** 広告画像(RETINA)の幅. */
    private static final int AD_BASE_WIDTH = 640;

    /**
     * 画面幅いっぱいに表示した広告の高さ(px)を返す.
     *
     * @param context コンテキスト
     * @param height 幅640pxの広告画像の高さ
     * @return この画面での高さ
     */
    public static int getAdHeight(Context context, int height) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return height * metrics.widthPixels / AD_BASE_WIDTH;
    }
}
