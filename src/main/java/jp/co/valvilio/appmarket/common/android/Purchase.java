/*
 * Holds one purchase's JSON as the market sent it and reads the item id, the payload and the token
 * out of it once, at construction. IabHelper builds a Purchase only after the signature over that
 * exact JSON has verified, and it consumes the purchase by mToken.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, as the market sent it in JSON and signed it.
 */
public class Purchase {

    /** The JSON the market sent, and from it: item id, payload ("" when absent), token to consume by. */
    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;
    final String mToken;

    /** @param json purchase data from the market. */
    Purchase(final String json) throws JSONException {
        // Invalid JSON throws here, before any field is set.
        final JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSku = o.optString("sku");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    /** @return item id. */
    public String getSku() {
        return mSku;
    }

    /** @return the payload sent with the purchase, "" when absent. */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /** @return the JSON the market sent. */
    public JSONObject toJSON() throws JSONException {
        // Reparses the stored text on each call, so every caller gets its own object.
        return new JSONObject(mOriginalJson);
    }
}
