/*
 * Keeps only the last response, in memory, so each new instance refuses until a LICENSED response
 * is processed.
 */
package jp.co.valvilio.appmarket.license;

/**
 * Allows access only when the last response was a verified LICENSED.
 */
public class StrictPolicy implements Policy {

    private int mLastResponse = RETRY;

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}
