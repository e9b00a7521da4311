// Stand-in for the store side of Google Play's billing service (not here). It answers unpaid:
// billing is supported, nothing is owned, and a buy comes back without payment. Only a test's own
// call (setOwned, setPaid) changes that. It is bound only where a test registers it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** purchase token -> {sku, purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private String[] paid;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** Marks a product owned, with the purchase data and signature the store would give. */
    public void setOwned(String sku, String token, String purchaseData, String signature) {
        owned.put(token, new String[] {sku, purchaseData, signature});
    }

    /** The next buy comes back paid, with this purchase data and signature. */
    public void setPaid(String purchaseData, String signature) {
        paid = new String[] {purchaseData, signature};
    }

    /** What the buy screen hands back to the app: without payment unless setPaid was called. */
    public Intent buyResult() {
        Intent data = new Intent();
        if (paid == null) {
            return data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        return data.putExtra("RESPONSE_CODE", RESULT_OK)
                   .putExtra("INAPP_PURCHASE_DATA", paid[0])
                   .putExtra("INAPP_DATA_SIGNATURE", paid[1]);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
