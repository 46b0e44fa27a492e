package jp.co.valvilio.appmarket.common.android;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// SKELETON: to be written (issue 4).
public class Inventory {

    public List<Purchase> getAllPurchases() {
        throw new UnsupportedOperationException();
    }

    public Map<String, SkuDetails> getSkuMap() {
        throw new UnsupportedOperationException();
    }

    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException();
    }
}
