/*
 * Collects what IabHelper's inventory query found. The helper fills the two package-visible maps
 * directly, and callers read them through the getters or as one JSON object. Both maps are keyed
 * by item id, so each id has one entry.
 */
package jp.co.valvilio.appmarket.common.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owned purchases and item details, each keyed by item id.
 */
public class Inventory {

    /** Item details and owned purchases, by id. */
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** @return every owned purchase. */
    public List<Purchase> getAllPurchases() {
        // Returns a fresh list on each call, so changing it does not change the inventory; its
        // order is the HashMap's, not the query's.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /** @return item details by id. */
    public Map<String, SkuDetails> getSkuMap() {
        // Returns the live map, so a caller's changes show in later reads and in toJSON.
        return mSkuMap;
    }

    /** @return {"purchaseMap": {id: purchase}, "skuMap": {id: details}}. */
    public JSONObject toJSON() throws JSONException {
        final JSONObject purchases = new JSONObject();
        for (final Purchase p : mPurchaseMap.values()) {
            purchases.put(p.getSku(), p.toJSON());
        }
        final JSONObject skus = new JSONObject();
        for (final SkuDetails d : mSkuMap.values()) {
            skus.put(d.mSku, d.toJSON());
        }
        return new JSONObject().put("purchaseMap", purchases).put("skuMap", skus);
    }
}
