package com.cyderia.chipmaster.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it in its signed JSON data.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }
}
