/*
 * Stand-in for the in-app billing helper (obfuscated as jp.a.a.a): no store is reached and
 * nothing is paid. See d.java.
 */
package jp.a.a.a;

import android.util.Base64;

/** Base64 text of bytes. */
public class a_2 {
    public static String a(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }
}
