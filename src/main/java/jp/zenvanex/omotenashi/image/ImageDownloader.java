/*
 * Fetches the image at the ad's URL synchronously on the calling thread, streams it into the file
 * image cache keyed by that URL, then decodes the cached copy into the public bitmap field. On a
 * malformed URL or an I/O error it only prints the trace, and bitmap is not assigned.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * Downloader with ImageCache working behind.
 */
public class ImageDownloader {
    /**
     * Stays null until startDownload reaches readAsBitmap.
     */
    public Bitmap bitmap;
    private final AdInfo info;
    private final Context context;

    public static interface ImageDownloadListener {
        public void onDownloadFinished(Bitmap bmp, AdInfo info);
    }

    public ImageDownloader(Context context, AdInfo ad) {
        this.info = ad;
        this.context = context;
    }

    public void startDownload() {
        InputStream in = null;

        try {
            URL imgUrl = new URL(info.URL);
            in = new BufferedInputStream(imgUrl.openStream());

            ImageCacheManager cacheManager = ImageFileCacheManager.getInstance(context);
            // The image is saved before decoding, so the bitmap always comes from the cached file
            // rather than the network stream.
            cacheManager.save(info.URL, in);
            bitmap = cacheManager.readAsBitmap(info.URL);

        } catch (MalformedURLException e) {
            OmoteLog.w("omote_sdk", "URLの形式が不正です");
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Closes the stream whether or not saving succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
