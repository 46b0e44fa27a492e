/*
 * Defines the billing service's calls as a Binder interface. A client turns a binder into an
 * IAppMarketBillingService through Stub.asInterface. Each call on the resulting Proxy writes the
 * interface token and the arguments into a Parcel, sends it with transact and blocks until it can
 * read the reply. On the service side, Stub.onTransact checks the token, reads the arguments in
 * the same order, calls the subclass's method, and writes a no-exception marker and the result
 * back. The transaction codes and the argument order form the contract both sides must share.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The market's billing service, as IabHelper calls it. Each call waits for the service's answer.
 */
public interface IAppMarketBillingService extends IInterface {

    /**
     * Owned purchases of a type ("inapp" or "subs"): a response code and parallel lists of
     * purchase data JSON and signatures.
     */
    public Bundle getPurchases(String type) throws RemoteException;

    /** Details of the items of a type among skus: a response code and a list of details JSON. */
    public Bundle getSkuDetails(String type, List<String> skus) throws RemoteException;

    /** Consumes an owned purchase: response code 0, or 8 when not owned. */
    public int consumePurchase(String purchaseToken) throws RemoteException;

    /** Base for the service side: a subclass supplies the calls, which come through onTransact. */
    public abstract class Stub extends Binder implements IAppMarketBillingService {

        /** Interface descriptor. */
        private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IAppMarketBillingService";

        /**
         * Codes start at FIRST_CALL_TRANSACTION; the Proxy sends and onTransact switches on these
         * same constants, so renumbering one alone routes calls to the wrong method.
         */
        static final int TRANSACTION_getPurchases = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getSkuDetails = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_consumePurchase = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface on this binder return the object
            // itself, which is how asInterface skips the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the service lives in the same
         * process, and otherwise a Proxy that marshals each call across processes.
         */
        public static IAppMarketBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface gives a non-null result only for a binder whose interface was
            // attached in this process under DESCRIPTOR.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof IAppMarketBillingService)) {
                return ((IAppMarketBillingService) iin);
            }
            return (new Proxy(obj));
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The reads of each call stay in the order the Proxy writes them.
            switch (code) {
            case TRANSACTION_getPurchases:
                // enforceInterface reads the token that writeInterfaceToken wrote and throws a
                // SecurityException when it names another interface, before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                Bundle e_purchases = this.getPurchases(data.readString());
                // writeNoException must come before the result, because the Proxy's readException
                // consumes that marker first and only then reads the Bundle.
                reply.writeNoException();
                reply.writeBundle(e_purchases);
                return true;
            case TRANSACTION_getSkuDetails:
                data.enforceInterface(DESCRIPTOR);
                Bundle e_details = this.getSkuDetails(data.readString(), data.createStringArrayList());
                reply.writeNoException();
                reply.writeBundle(e_details);
                return true;
            case TRANSACTION_consumePurchase:
                data.enforceInterface(DESCRIPTOR);
                int e_response = this.consumePurchase(data.readString());
                reply.writeNoException();
                reply.writeInt(e_response);
                return true;
            // INTERFACE_TRANSACTION is the framework's descriptor query; it carries no token, so
            // it is answered without enforceInterface.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppMarketBillingService {

            /** The remote binder. */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle getPurchases(String type) throws RemoteException {
                // Both parcels come from a pool and are recycled in finally, so they go back even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(type);
                    mRemote.transact(Stub.TRANSACTION_getPurchases, _data, _reply, 0);
                    // readException rethrows an exception that the service wrote in place of
                    // writeNoException; only after it passes is the Bundle read.
                    _reply.readException();
                    return _reply.readBundle();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(String type, List<String> skus) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(type);
                    // writeStringList pairs with createStringArrayList in onTransact, which
                    // rebuilds the list in the same order.
                    _data.writeStringList(skus);
                    mRemote.transact(Stub.TRANSACTION_getSkuDetails, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readBundle();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int consumePurchase(String purchaseToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(purchaseToken);
                    // Flags 0 make the transact synchronous, so this thread waits for the
                    // service's reply.
                    mRemote.transact(Stub.TRANSACTION_consumePurchase, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
