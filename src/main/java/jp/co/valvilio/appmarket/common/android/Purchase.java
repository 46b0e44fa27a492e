package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

// SKELETON: to be written (issue 4).
public class Purchase {

    public String getSku() {
        throw new UnsupportedOperationException();
    }

    public String getDeveloperPayload() {
        throw new UnsupportedOperationException();
    }

    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException();
    }
}
