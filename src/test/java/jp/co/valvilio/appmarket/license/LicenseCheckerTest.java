/*
 * Runs the real LicenseChecker against a service registered with Robolectric, which signs its
 * answers with a key pair made per test instance; the checker gets the matching public key. The
 * fields mAppend, mSigned and mNonceShift alter one part of the answer at a time. A verified
 * LICENSED must be allowed and every altered answer refused under StrictPolicy. The
 * ServerManagedPolicy cases check RETRY from an unreachable service and reading stored terms back.
 */
package jp.co.valvilio.appmarket.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the licence check rests on: only a verified LICENSED answer is let through. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final KeyPair mKeys;
    /**
     * Text added after the signed data, so it is sent but not covered by the signature.
     */
    private String mAppend = "";
    private boolean mSigned = true;
    /**
     * Added to the request's nonce before signing, so the answer is validly signed but for another
     * request.
     */
    private long mNonceShift = 0;

    public LicenseCheckerTest() throws Exception {
        mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** Test-only licensing service: answers LICENSED, signed with the test's own key pair. */
    private final IRakutenLicensingService.Stub mSigningService = new IRakutenLicensingService.Stub() {
        @Override
        public void checkLicense(long nonce, String packageName, IRakutenLicenseResultListener listener) {
            try {
                // Code 0 is LICENSED in LicenseChecker and the package name is the one the checker
                // sent, so only the nonce, the appended text and the signature vary.
                String data = "0|" + (nonce + mNonceShift) + "|" + packageName + "|1|user|0";
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initSign(mKeys.getPrivate());
                sig.update(data.getBytes("UTF-8"));
                // With mSigned false the signature is null, which cannot be decoded and verified.
                listener.verifyLicense(0, data + mAppend, mSigned ? Base64.encodeToString(sig.sign(), Base64.DEFAULT) : null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Builds a new checker each call with the matching public key and returns which callback ran;
     * "none" means no callback came.
     */
    private String check(Policy policy) throws Exception {
        final String[] outcome = { "none" };
        new LicenseChecker(mApp, policy, Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.DEFAULT))
                .checkAccess(new LicenseCheckerCallback() {
                    public void allow(int reason) {
                        outcome[0] = "allow " + reason;
                    }

                    public void dontAllow(int reason) {
                        outcome[0] = "dontAllow " + reason;
                    }

                    public void applicationError(int errorCode) {
                        outcome[0] = "applicationError " + errorCode;
                    }
                });
        // Idling the main looper delivers the service connection, and with it the whole check,
        // before the outcome is read.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome[0];
    }

    @Test
    public void onlyASignedAnswerForThisRequestIsLicensed() throws Exception {
        Intent intent = new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE").setPackage("jp.co.valvilio.appmarket");
        // Maps the exact intent the checker sends to the signing service, so bindService connects
        // to it.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("jp.co.valvilio.appmarket", "LicensingService"), mSigningService);
        assertEquals("allow " + Policy.LICENSED, check(new StrictPolicy()));
        mAppend = ":VT=" + Long.MAX_VALUE;
        // The appended extras change the string the signature is checked against, so even a VT
        // extra makes the answer fail.
        assertEquals("dontAllow " + Policy.NOT_LICENSED, check(new StrictPolicy()));
        mAppend = "";
        mSigned = false;
        assertEquals("dontAllow " + Policy.NOT_LICENSED, check(new StrictPolicy()));
        mSigned = true;
        mNonceShift = 1;
        // A nonce one off no longer matches the request's.
        assertEquals("dontAllow " + Policy.NOT_LICENSED, check(new StrictPolicy()));
    }

    @Test
    public void anUnreachableServiceGivesRetryAndRefusesOnAFreshInstall() throws Exception {
        // No service is registered for the intent, so the check ends as RETRY; with no stored
        // terms the retry count 1 exceeds the maximum 0 and access is refused.
        assertEquals("dontAllow " + Policy.RETRY, check(new ServerManagedPolicy(mApp, new AESObfuscator(new byte[20], "app", "device"))));
    }

    @Test
    public void serverManagedTermsAreReadBackOnlyWithTheSameObfuscator() {
        new ServerManagedPolicy(mApp, new AESObfuscator(new byte[20], "app", "device"))
                .processServerResponse(Policy.LICENSED, ResponseData.parse("0|1|app|1|user|0:VT=" + Long.MAX_VALUE));
        // A new instance reads the terms the first one saved, so LICENSED with that VT allows
        // access.
        assertTrue(new ServerManagedPolicy(mApp, new AESObfuscator(new byte[20], "app", "device")).allowAccess());
        assertFalse(new ServerManagedPolicy(mApp, new AESObfuscator(new byte[20], "app", "other")).allowAccess());
    }
}
