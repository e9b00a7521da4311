package com.cyderia.chipmaster.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its signed JSON data and signature.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;
    final String mOriginalJson;
    final String mSignature;

    public Purchase(String purchaseData, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        mSku = o.optString("productId");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mOriginalJson = purchaseData;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }
}
