/*
 * Carries the response code and message of one billing call from IabHelper to its listeners.
 * Success means exactly code 0, and toJSON gives the same two values as a JSON object.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a billing call: a response code (0 ok, 1 user cancelled, 8 item not owned; the
 * helper's own: -1001 service not connected or failed, -1003 purchase data missing or badly
 * signed) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    /**
     * @param response response code.
     * @param message message.
     */
    public IabResult(final int response, final String message) {
        mResponse = response;
        mMessage = message;
    }

    /** @return true for response 0. */
    public boolean isSuccess() {
        // Only 0 counts; 1, 8 and the helper's negative codes are all failures.
        return 0 == mResponse;
    }

    /** @return {"response": code, "message": message}. */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("response", mResponse).put("message", mMessage);
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
