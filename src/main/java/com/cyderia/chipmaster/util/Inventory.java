package com.cyderia.chipmaster.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /** Returns null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchases.put(p.getSku(), p);
    }
}
