/*
 * Stand-in for the in-app billing helper (obfuscated as jp.a.a.a): no store is reached and
 * nothing is paid. See d.java.
 */
package jp.a.a.a;

/** Purchase finished listener. */
public interface q {
    void onIabPurchaseFinished(t result, v purchase);
}
