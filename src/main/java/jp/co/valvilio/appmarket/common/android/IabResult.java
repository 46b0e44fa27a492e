package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

// SKELETON: to be written (issue 4).
public class IabResult {

    public IabResult(int response, String message) {
        throw new UnsupportedOperationException();
    }

    public boolean isSuccess() {
        throw new UnsupportedOperationException();
    }

    public JSONObject toJSON() throws JSONException {
        throw new UnsupportedOperationException();
    }
}
