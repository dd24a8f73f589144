/*
 * Parses one purchase's JSON once, in the constructor, and keeps the package name, the product id
 * as the SKU and the purchase token, plus the raw text for toString.
 */
package com.lanrovio.common.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the store reports it in its JSON data.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mPackageName;
    private final String mSku;
    private final String mToken;

    /**
     * Malformed JSON throws JSONException, but a well-formed object that lacks a key does not
     * throw, because every field is read with optString.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
