/*
 * Runs one licence check per checkAccess call. It binds the market's licensing service and passes
 * it a random nonce and the package name. The answer arrives on the same Request object that holds
 * the connection. LICENSED or LICENSED_OLD_KEY counts only if the signed data verifies with
 * SHA256withRSA under the stored public key and its code, nonce and package name match the
 * request. Other answers become RETRY, NOT_LICENSED or an application error. The Policy is updated
 * first and then asked, so its allowAccess decides which callback method runs.
 */
package jp.co.valvilio.appmarket.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

/**
 * Asks the market's licensing service whether this app is licensed, verifies the signed answer
 * with the developer's public key and lets the Policy decide.
 */
public class LicenseChecker {

    // The service's response codes; 1 is not licensed.
    private static final int LICENSED = 0;
    private static final int LICENSED_OLD_KEY = 2;
    private static final int ERROR_NOT_MARKET_MANAGED = 3;
    private static final int ERROR_SERVER_FAILURE = 4;
    private static final int ERROR_OVER_QUOTA = 5;
    private static final int ERROR_INVALID_PACKAGE_NAME = 6;
    private static final int ERROR_NON_MATCHING_UID = 7;
    // Not from the service: it could not be bound or reached.
    private static final int ERROR_CONTACTING_SERVER = 0x101;

    private final Context mContext;

    private final Policy mPolicy;

    private final PublicKey mPublicKey;

    /**
     * @param encodedPublicKey the base64 X.509 RSA public key that signs the answers.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
            throws Base64DecoderException, GeneralSecurityException {
        // Holding the application context rather than the given one keeps the checker from tying
        // down an Activity; every bind, unbind and package-name lookup goes through it.
        mContext = context.getApplicationContext();
        mPolicy = policy;
        try {
            // The key is Base64-decoded and parsed as an X.509 RSA public key; a key that decodes
            // but does not parse throws GeneralSecurityException from here.
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)));
        } catch (IllegalArgumentException e) {
            // android.util.Base64 reports bad input with IllegalArgumentException; it is rethrown
            // as the checked Base64DecoderException the constructor declares.
            throw new Base64DecoderException(e.getMessage());
        }
    }

    /**
     * Binds the licensing service and asks it; the callback gets the outcome.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        // The explicit package confines the intent to the market app, so only its service is
        // bound.
        Intent intent = new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE").setPackage("jp.co.valvilio.appmarket");
        // A fresh Request per call gives each check its own nonce and connection, so answers to
        // separate checks cannot mix.
        Request request = new Request(callback);
        // When binding is refused no connection callback will come, so the failure is reported at
        // once as ERROR_CONTACTING_SERVER, which ends as RETRY.
        if (!mContext.bindService(intent, request, Context.BIND_AUTO_CREATE)) {
            request.verifyLicense(ERROR_CONTACTING_SERVER, null, null);
        }
    }

    // One check: the connection to the service and the listener for its answer.
    private class Request extends IRakutenLicenseResultListener.Stub implements ServiceConnection {

        /**
         * A new random nonce per request; the signed answer must echo it, which ties an answer to
         * this request and keeps an earlier answer from passing again.
         */
        private final long mNonce = new SecureRandom().nextLong();

        private final LicenseCheckerCallback mCallback;

        Request(LicenseCheckerCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface gives null for a null binder; that case and a RemoteException both fall
            // through to report ERROR_CONTACTING_SERVER.
            IRakutenLicensingService service = IRakutenLicensingService.Stub.asInterface(binder);
            try {
                if (null != service) {
                    // Passing this as the listener makes the service answer by calling
                    // verifyLicense on this request; the return skips the error report below.
                    service.checkLicense(mNonce, mContext.getPackageName(), this);
                    return;
                }
            } catch (RemoteException e) {
                LogUtil.w(this, e);
            }
            verifyLicense(ERROR_CONTACTING_SERVER, null, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void verifyLicense(int responseCode, String signedData, String signature) {
            // Unbinding first releases the connection whatever the answer turns out to be.
            mContext.unbindService(this);
            // Starting from NOT_LICENSED means any code not listed below, such as 1, reaches the
            // policy as NOT_LICENSED with no data.
            int response = Policy.NOT_LICENSED;
            ResponseData data = null;
            switch (responseCode) {
            case LICENSED:
            case LICENSED_OLD_KEY:
                // An answer that fails verification stays NOT_LICENSED.
                try {
                    Signature sig = Signature.getInstance("SHA256withRSA");
                    sig.initVerify(mPublicKey);
                    // The signature covers the exact signedData string in UTF-8, extras included,
                    // so any change to that string fails verification.
                    sig.update(signedData.getBytes("UTF-8"));
                    // Parsing before the checks sends a malformed string into the catch; the
                    // parsed fields are used only once every check below passes.
                    ResponseData signed = ResponseData.parse(signedData);
                    // Besides the signature, the signed code must equal the code passed in, the
                    // nonce must be this request's and the package this app's; an answer signed
                    // for nonce n+1 fails here.
                    if (sig.verify(Base64.decode(signature, Base64.DEFAULT)) && signed.responseCode == responseCode
                            && signed.nonce == mNonce && mContext.getPackageName().equals(signed.packageName)) {
                        data = signed;
                        response = Policy.LICENSED;
                    }
                } catch (Exception e) {
                    LogUtil.w(this, e);
                }
                break;
            case ERROR_CONTACTING_SERVER:
            case ERROR_SERVER_FAILURE:
            case ERROR_OVER_QUOTA:
                // Transient failures become RETRY; whether that still allows access is left to the
                // policy.
                response = Policy.RETRY;
                break;
            case ERROR_NOT_MARKET_MANAGED:
            case ERROR_INVALID_PACKAGE_NAME:
            case ERROR_NON_MATCHING_UID:
                // These errors bypass the policy entirely: its state stays as it was and only
                // applicationError is called.
                mCallback.applicationError(responseCode);
                return;
            }
            // The policy records the response first, then allowAccess decides from that updated
            // state; the response code is passed on as the reason.
            mPolicy.processServerResponse(response, data);
            if (mPolicy.allowAccess()) {
                mCallback.allow(response);
            } else {
                mCallback.dontAllow(response);
            }
        }
    }
}
