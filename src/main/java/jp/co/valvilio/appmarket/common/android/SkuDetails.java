/*
 * Keeps one item's details JSON as the market sent it, with the item id read out once as
 * Inventory's map key; toJSON reparses the stored text on every call.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of an item, as the market sent them in JSON.
 */
public class SkuDetails {

    /** The JSON the market sent, and its item id. */
    private final String mJson;
    final String mSku;

    /** @param json details from the market. */
    SkuDetails(final String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).optString("sku");
    }

    /** @return the JSON the market sent. */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject(mJson);
    }
}
