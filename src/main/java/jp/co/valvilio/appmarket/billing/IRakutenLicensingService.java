/*
 * Defines a Binder IPC contract for asking a remote service to check a license, where the answer
 * comes back later through the passed listener and not as a return value. Stub is the receiving
 * side: it unpacks an incoming transaction and calls checkLicense on the concrete subclass.
 * Callers go through asInterface, which returns the local object when the binder lives in the same
 * process and otherwise wraps it in Proxy. Proxy packs the arguments in the same order Stub reads
 * them and sends a one-way transaction.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 課金 サービス。
 */
public interface IRakutenLicensingService extends IInterface {
    
    /**
     * ライセンス認可命令。
     * 実行後、呼び出し先からリスナーを通じて、認可結果が折り返される。
     * 
     * @param nonce リクエストID。
     * @param packageName パッケージ名。
     * @param listener 認可結果パラメータ受取リスナー。
     * @throws RemoteException 実行例外。
     */
    public void checkLicense(long nonce, String packageName, IRakutenLicenseResultListener listener) throws RemoteException;
    
    /**
     * Service implementations extend this class and supply checkLicense; the Binder machinery
     * calls onTransact, which dispatches to it.
     */
    public abstract class Stub extends Binder implements IRakutenLicensingService {
        
        /** インタフェースディスクリプタ */
        private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenLicensingService";
        
        /** トランザクションコード - checkLicense */
        static final int TRANSACTION_checkLicense = (IBinder.FIRST_CALL_TRANSACTION + 0);
        
        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on this same
            // binder return it, which lets asInterface skip the Proxy for in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public static IRakutenLicensingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process yields null here, so the call falls through to the
            // Proxy.
            if (((iin != null)) && (iin instanceof IRakutenLicensingService)) {
                return ((IRakutenLicensingService) iin);
            }
            // A new Proxy is made on each call; nothing caches it.
            return (new Proxy(obj));
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case TRANSACTION_checkLicense:
                // Checks the token that Proxy writes with writeInterfaceToken and throws
                // SecurityException when it does not match, so a parcel meant for another
                // interface is refused.
                data.enforceInterface(DESCRIPTOR);
                // The reads must stay in the same order as the writes in Proxy.checkLicense (long,
                // String, binder), or the values get mixed up.
                long e_nonce = data.readLong();
                String e_packageName = data.readString();
                IRakutenLicenseResultListener e_listener = IRakutenLicenseResultListener.Stub.asInterface(data.readStrongBinder());
                // Nothing is written to reply, which matches the one-way send in Proxy.
                this.checkLicense(e_nonce, e_packageName, e_listener);
                return true;
            // Answers descriptor queries from the framework with this interface's name.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code gets Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IRakutenLicensingService {
            
            /** リモート側Binderオブジェクト */
            private IBinder mRemote;
            
            /** コンストラクタ */
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return mRemote;
            }
            
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }
            
            @Override
            public void checkLicense(long nonce,
                    String packageName,
                    IRakutenLicenseResultListener listener) throws RemoteException {
                
                Parcel _data = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(nonce);
                    _data.writeString(packageName);
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // FLAG_ONEWAY makes transact return without waiting for the remote method, so
                    // no reply parcel is passed and the outcome arrives only through the listener.
                    mRemote.transact(Stub.TRANSACTION_checkLicense, _data, null, FLAG_ONEWAY);
                } finally {
                    // Returns the parcel to the pool even when transact throws.
                    _data.recycle();
                }
            }
            
        }
        
    }
}
