/*
 * Caches downloaded images as files in the app cache directory, one per URL, named by the MD5 of
 * the URL from Hash.string2MD5. save streams into a temporary file and renames it, while exsists
 * and readAsBitmap look up the same derived name. gc deletes files older than seven days, and one
 * instance is shared per application context.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.zenvanex.omotenashi.util.Hash;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * 画像をアプリのキャッシュフォルダに1枚1ファイル（URLのMD5をファイル名）で保存するキャッシュです。
 */
public class ImageFileCacheManager implements ImageCacheManager {

    /** キャッシュの有効期間（7日）. */
    private static final long MAX_AGE = 7 * 24 * 60 * 60 * 1000L;

    private static ImageFileCacheManager sInstance;

    private final Context context;

    private ImageFileCacheManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageCacheManager getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new ImageFileCacheManager(context);
        }
        return sInstance;
    }

    /**
     * キャッシュファイルのフルパスを返す.
     * 
     * @param context コンテキスト
     * @param hash 画像URLのMD5（AdInfo.HASH）
     * @return フルパス
     */
    public static String getFileFullPath(Context context, String hash) {
        // Takes the hash directly, which gives the same path getFile builds from the URL when hash
        // is that URL's MD5.
        return new File(context.getCacheDir(), hash).getAbsolutePath();
    }

    private File getFile(String url) {
        return new File(context.getCacheDir(), Hash.string2MD5(url));
    }

    @Override
    public void gc() {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            // gc scans every file in the cache directory, not only images. For example, a file
            // last modified eight days ago exceeds 604,800,000 ms and is deleted.
            if (file.isFile() && now - file.lastModified() > MAX_AGE) {
                OmoteLog.d("omote_sdk", "古いキャッシュを削除：" + file.getName());
                file.delete();
            }
        }
    }

    @Override
    public boolean exsists(String url) {
        return getFile(url).exists();
    }

    @Override
    public void save(String url, InputStream in) throws IOException {
        // Writing to the name plus ".tmp" first keeps a half-written file from ever existing under
        // the final name that exsists and readAsBitmap check.
        File tmp = new File(context.getCacheDir(), Hash.string2MD5(url) + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Closing in finally releases the file even when reading the input throws; the
            // exception still propagates and the rename is skipped.
            out.close();
        }
        tmp.renameTo(getFile(url));
    }

    @Override
    public Bitmap readAsBitmap(String url) {
        return BitmapFactory.decodeFile(getFile(url).getAbsolutePath());
    }
}
