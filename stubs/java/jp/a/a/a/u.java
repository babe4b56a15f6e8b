/*
 * Stand-in for the in-app billing helper (obfuscated as jp.a.a.a): no store is reached and
 * nothing is paid. See d.java.
 */
package jp.a.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The inventory: a() the owned skus, a(sku) that purchase. */
public class u {
    private final Map<String, v> mPurchases;

    u(Map<String, v> purchases) {
        mPurchases = purchases;
    }

    public List<String> a() {
        return new ArrayList<String>(mPurchases.keySet());
    }

    public v a(String sku) {
        return mPurchases.get(sku);
    }
}
