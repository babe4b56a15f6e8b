/*
 * Stand-in for the in-app billing helper (obfuscated as jp.a.a.a): no store is reached and
 * nothing is paid. See d.java.
 */
package jp.a.a.a;

/** A billing result: a() the response code (0 is success), b() success, c() failure. */
public class t {
    private final int mResponse;
    private final String mMessage;

    public t(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int a() {
        return mResponse;
    }

    public boolean b() {
        return mResponse == 0;
    }

    public boolean c() {
        return !b();
    }

    @Override
    public String toString() {
        // Shows the raw response number; the sample's IabResult shows its description instead.
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
