/*
 * Stand-in for the in-app billing helper (obfuscated as jp.a.a.a): no store is reached and
 * nothing is paid. See d.java.
 */
package jp.a.a.a;

/** Consume finished listener. */
public interface o {
    void onConsumeFinished(v purchase, t result);
}
