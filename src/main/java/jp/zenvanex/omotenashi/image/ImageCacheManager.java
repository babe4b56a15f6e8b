package jp.zenvanex.omotenashi.image;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * 広告画像のキャッシュです。画像はURLで識別します。
 */
public interface ImageCacheManager {

    /** 古いキャッシュを削除する. */
    public void gc();

    /** キャッシュがあるかどうか. */
    public boolean exsists(String url);

    /** 画像を保存する. */
    public void save(String url, InputStream in) throws IOException;

    /** キャッシュした画像を読み込む. */
    public Bitmap readAsBitmap(String url);
}
