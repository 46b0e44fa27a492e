package jp.co.valvilio.appmarket.standin;

import android.os.RemoteException;

import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;

/**
 * Stand-in for the app market app's licensing service (the market app is not rebuilt here): it
 * always refuses, answering "not licensed" with nothing signed.
 */
public class LicensingServiceStandIn extends IRakutenLicensingService.Stub {

    @Override
    public void checkLicense(long nonce, String packageName, IRakutenLicenseResultListener listener) throws RemoteException {
        // 1: not licensed.
        listener.verifyLicense(1, null, null);
    }
}
