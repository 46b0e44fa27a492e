package jp.co.valvilio.appmarket.billing;

import android.os.IInterface;

// SKELETON: to be written (issue 3).
public interface IRakutenLicenseResultListener extends IInterface {

    public abstract class Stub extends android.os.Binder implements IRakutenLicenseResultListener {
        public static IRakutenLicenseResultListener asInterface(android.os.IBinder obj) {
            throw new UnsupportedOperationException();
        }
    }
}
