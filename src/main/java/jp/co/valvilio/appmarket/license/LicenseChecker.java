package jp.co.valvilio.appmarket.license;

import android.content.Context;

import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

// SKELETON: to be written (issue 3).
public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) throws Base64DecoderException {
        throw new UnsupportedOperationException();
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        throw new UnsupportedOperationException();
    }
}
