/*
 * Turns a string into the lowercase hex form of its MD5 digest, 32 characters for the 16-byte
 * hash.
 */
package jp.zenvanex.omotenashi.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @description
 * 各種ハッシュに関するユーティリティクラスです。
 *
 */
public class Hash {

    /**
     * MD5のオブジェクトをHex文字列に変換します。
     *
     * @param digest
     *            : MD5のオブジェクト
     * @return String型のhash文字列
     */
    private static String hashByte2MD5(final byte[] digest) {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Pads values below 0x10 with a leading zero so each byte yields exactly two
            // characters, e.g. 0x0a gives "0a" rather than "a".
            if ((digest[i] & 0xff) < 0x10) {
                // Masking with 0xff makes a negative byte such as -1 read as 255, printed "ff".
                buffer.append("0" + Integer.toHexString(digest[i] & 0xff));
            } else {
                buffer.append(Integer.toHexString(digest[i] & 0xff));
            }
        }
        return buffer.toString();
    }

    /**
     * String型をMD5hashに変換します。
     *
     * @param origin
     *            : 変換前の文字列
     * @return String型のhash文字列
     */
    public static String string2MD5(final String origin) {
        MessageDigest messageDigest = null;
        byte[] digest = null;

        try {
            // getInstance()の引数はSHA-1,SHA-256,SHA-512,MD5
            // などが可能です。安全性の強度はコスト(処理時間,ハッシュ値の長さ,etc...)
            // と釣り合いになっています。
            messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that charset.
            messageDigest.update(origin.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // MD5をHex文字列に変換
        String md5 = Hash.hashByte2MD5(digest);
        return md5;
    }

}
