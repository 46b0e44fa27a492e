/*
 * Keeps five numbers: the last response, the validity timestamp, the retry deadline, the maximum
 * retries and the retry count. The constructor restores them and every processServerResponse
 * writes them back. LicenseChecker calls processServerResponse and then allowAccess, so its
 * decisions use the state just saved.
 */
package jp.co.valvilio.appmarket.license;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.TimeUtil;

/**
 * Allows access by the terms that the server sent with LICENSED: until the validity timestamp
 * (VT), and after a RETRY until the retry timestamp (GT) or for up to GR retries. The terms are
 * kept obfuscated in SharedPreferences; missing or unreadable ones are all 0 and allow nothing.
 */
public class ServerManagedPolicy implements Policy {

    private final SharedPreferences mPrefs;

    private final AESObfuscator mObfuscator;

    /**
     * Fields that cannot be read from storage keep their initial 0.
     */
    private long mLastResponse, mValidityTimestamp, mRetryUntil, mMaxRetries, mRetryCount;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        mPrefs = context.getSharedPreferences(ServerManagedPolicy.class.getName(), Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
        try {
            // The stored string is '|'-joined in the same order processServerResponse writes it,
            // so the two must change together.
            String[] terms = obfuscator.unobfuscate(mPrefs.getString("terms", ""), "terms").split("\\|");
            mLastResponse = Long.parseLong(terms[0]);
            mValidityTimestamp = Long.parseLong(terms[1]);
            mRetryUntil = Long.parseLong(terms[2]);
            mMaxRetries = Long.parseLong(terms[3]);
            mRetryCount = Long.parseLong(terms[4]);
        } catch (Exception e) {
            LogUtil.w(this, e);
        }
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        // Each RETRY adds one to the count and any other response resets it to 0; three RETRYs in
        // a row leave 3.
        mRetryCount = response == RETRY ? mRetryCount + 1 : 0;
        if (response != RETRY) {
            // Only LICENSED brings terms (VT by default a minute ahead); any other answer clears them.
            boolean licensed = response == LICENSED;
            mValidityTimestamp = licensed ? extra(rawData, "VT", TimeUtil.now() + 60 * 1000) : 0;
            // GT and GR default to 0, so a LICENSED answer without them gives a later RETRY no
            // grace.
            mRetryUntil = licensed ? extra(rawData, "GT", 0) : 0;
            mMaxRetries = licensed ? extra(rawData, "GR", 0) : 0;
        }
        mLastResponse = response;
        String terms = mLastResponse + "|" + mValidityTimestamp + "|" + mRetryUntil + "|" + mMaxRetries + "|" + mRetryCount;
        // commit writes synchronously, so the terms are stored before allowAccess is asked.
        mPrefs.edit().putString("terms", mObfuscator.obfuscate(terms, "terms")).commit();
    }

    @Override
    public boolean allowAccess() {
        long now = TimeUtil.now();
        // Example: LICENSED with GT=0 and GR=2, then RETRYs. The first gives count 1 and 1 <= 2
        // allows, the second allows with 2, the third gives 3 > 2 and refuses. Any other last
        // response refuses.
        return mLastResponse == LICENSED ? now <= mValidityTimestamp
                : mLastResponse == RETRY && (now <= mRetryUntil || mRetryCount <= mMaxRetries);
    }

    private static long extra(ResponseData data, String name, long defaultValue) {
        // Called only for LICENSED, which LicenseChecker always sends with parsed data; the
        // '&'-separated pairs are scanned for the first whose key is name.
        for (String pair : data.extras.split("&")) {
            if (pair.startsWith(name + "=")) {
                try {
                    return Long.parseLong(pair.substring(name.length() + 1));
                } catch (NumberFormatException e) {
                    // Breaking rather than continuing means an unparsable value gives the default,
                    // and a later pair with the same name is ignored.
                    break;
                }
            }
        }
        return defaultValue;
    }
}
