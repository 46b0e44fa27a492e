/*
 * Defines a one-way Binder callback. The licensing service holds a Proxy and calls verifyLicense,
 * which writes the code, the signed data and the signature into a Parcel and returns without
 * waiting. On the app's side, Stub.onTransact checks the token, reads the three values in the same
 * order and calls the subclass's verifyLicense. Because the call is one-way, no reply is written
 * and the caller never sees how the receiver handled it.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener through which the licensing service answers checkLicense.
 */
public interface IRakutenLicenseResultListener extends IInterface {

    /**
     * The service's answer: response code, signed data and its base64 signature (null if none).
     */
    public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    /**
     * Base for the receiving side; a subclass supplies verifyLicense.
     */
    public abstract class Stub extends Binder implements IRakutenLicenseResultListener {

        private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener";

        /**
         * The only transaction code; the sender and the receiver must share it.
         */
        static final int TRANSACTION_verifyLicense = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Null for a null binder, the object itself in the same process, else a Proxy. */
        public static IRakutenLicenseResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof IRakutenLicenseResultListener)) {
                return ((IRakutenLicenseResultListener) iin);
            }
            return (new Proxy(obj));
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case TRANSACTION_verifyLicense:
                // Reads int, string, string in the order the Proxy writes them; no reply is
                // written, since the call arrives one-way with a null reply parcel.
                data.enforceInterface(DESCRIPTOR);
                this.verifyLicense(data.readInt(), data.readString(), data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRakutenLicenseResultListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(responseCode);
                    _data.writeString(signedData);
                    _data.writeString(signature);
                    // FLAG_ONEWAY returns as soon as the call is queued, which is why no reply
                    // parcel is obtained or read.
                    mRemote.transact(Stub.TRANSACTION_verifyLicense, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
