/*
 * Stand-in for the in-app billing helper (obfuscated as jp.a.a.a): no store is reached and
 * nothing is paid. See d.java.
 */
package jp.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase parsed from its JSON: a() productId, b() developerPayload, c() the JSON, d() the signature. */
public class v {
    private final String mItemType;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;

    public v(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        // Only productId and developerPayload are read; the sample's Purchase also reads the order
        // id, purchase time, state and token.
        mDeveloperPayload = o.optString("developerPayload");
        mSignature = signature;
    }

    public String a() {
        return mSku;
    }

    public String b() {
        return mDeveloperPayload;
    }

    public String c() {
        return mOriginalJson;
    }

    public String d() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
