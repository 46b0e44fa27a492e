/*
 * Wraps the market's billing service for an app. startSetup binds the service and stores the
 * connected interface in mService, which the query and consume methods read through service() on
 * their own worker threads. A purchase is accepted only when its JSON verifies against mPublicKey
 * with SHA1withRSA, both in the inventory query and in the purchase screen's answer. One pending
 * purchase flow is kept as a request code and a listener: launch sets them and
 * handleActivityResult clears them. Every result passes through deliver, which posts the listener
 * call to the main looper and drops it once dispose has set mDisposed.
 */
package jp.co.valvilio.appmarket.common.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import jp.co.valvilio.appmarket.billing.IAppMarketBillingService;

/**
 * In-app billing through the market's billing service and purchase screen. Queries and consume
 * run off the UI thread; every listener is called on the UI thread, and none after dispose().
 */
public class IabHelper {

    /** The market app's package, its billing service's bind action, its purchase screen's action. */
    public static final String MARKET_PACKAGE = "jp.co.valvilio.appmarket";
    public static final String BILLING_ACTION = "jp.co.valvilio.appmarket.billing.BILLING";
    public static final String PURCHASE_ACTION = "jp.co.valvilio.appmarket.billing.PURCHASE";

    /** Item types, and extras of the purchase screen's request: item id, item type, payload. */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_ITEM_TYPE = "itemType";
    public static final String EXTRA_PAYLOAD = "developerPayload";

    /** Extras of the purchase screen's answer: purchase data JSON and its signature. */
    public static final String PURCHASE_DATA = "purchaseData";
    public static final String DATA_SIGNATURE = "dataSignature";

    /** Keys of the billing service's bundles. */
    public static final String RESPONSE_CODE = "responseCode";
    public static final String PURCHASE_DATA_LIST = "purchaseDataList";
    public static final String DATA_SIGNATURE_LIST = "dataSignatureList";
    public static final String DETAILS_LIST = "detailsList";

    private final Context mContext;
    private final String mPublicKey;
    /**
     * The Handler is bound to the main looper, so deliver reaches the UI thread even when it is
     * called from a worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mDisposed;
    private ServiceConnection mConnection;
    /**
     * volatile because the connection callbacks write this field while worker threads read it
     * through service().
     */
    private volatile IAppMarketBillingService mService;

    /** The purchase flow waiting for its answer: request code, listener. */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param context context the billing service is bound through.
     * @param base64PublicKey RSA public key (base64 X.509) that purchases are verified with.
     */
    public IabHelper(final Context context, final String base64PublicKey) {
        mContext = context;
        mPublicKey = base64PublicKey;
    }

    /** @param enable true to log through LogUtil. */
    public void enableDebugLogging(final boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the market's billing service; the listener gets success once it is connected. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // asInterface returns null for the null binder of a failed bind, and that null
                // becomes the -1001 result.
                mService = IAppMarketBillingService.Stub.asInterface(service);
                final IabResult result = null != mService ? new IabResult(0, "Setup successful.")
                        : new IabResult(-1001, "Billing service unavailable.");
                deliver(result, new Runnable() {
                    @Override
                    public void run() {
                        listener.onIabSetupFinished(result);
                    }
                });
            }
        };
        // setPackage makes the intent explicit, so only the market app's package is asked to
        // answer the bind action.
        final Intent intent = new Intent(BILLING_ACTION).setPackage(MARKET_PACKAGE);
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            // A failed bind answers as a connection without a binder.
            mConnection.onServiceConnected(null, null);
        }
    }

    /** Same as queryInventoryAsync(querySkuDetails, null, listener). */
    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Queries the owned purchases of both types, leaving out badly signed ones, and when
     * querySkuDetails the details of those items and of moreSkus (or null).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Runs on a new thread because each service call blocks until the service answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                final Inventory inv = new Inventory();
                try {
                    int response = 0;
                    // inapp is queried before subs; a non-zero response from any call ends the
                    // loop and becomes the result, so a subs failure discards the inventory even
                    // after inapp succeeded.
                    for (final String type : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
                        final Bundle owned = service().getPurchases(type);
                        response = owned.getInt(RESPONSE_CODE);
                        if (0 != response) {
                            break;
                        }
                        final List<String> data = owned.getStringArrayList(PURCHASE_DATA_LIST);
                        final List<String> signatures = owned.getStringArrayList(DATA_SIGNATURE_LIST);
                        final ArrayList<String> skus = new ArrayList<String>();
                        // The two lists are parallel: signature i belongs to purchase i. A
                        // purchase that fails verification is left out of both the inventory and
                        // the details query.
                        for (int i = 0; i < data.size(); i++) {
                            final Purchase p = verified(data.get(i), signatures.get(i));
                            if (null != p) {
                                // Keyed by item id, so a later purchase with the same id replaces
                                // an earlier one.
                                inv.mPurchaseMap.put(p.getSku(), p);
                                skus.add(p.getSku());
                            }
                        }
                        if (!querySkuDetails) {
                            continue;
                        }
                        // moreSkus is added for each type, so the same ids are asked for as both
                        // inapp and subs.
                        if (null != moreSkus) {
                            skus.addAll(moreSkus);
                        }
                        final Bundle details = service().getSkuDetails(type, skus);
                        response = details.getInt(RESPONSE_CODE);
                        if (0 != response) {
                            break;
                        }
                        // Unparsable details JSON throws a JSONException, which the catch turns
                        // into -1001.
                        for (final String json : details.getStringArrayList(DETAILS_LIST)) {
                            final SkuDetails d = new SkuDetails(json);
                            inv.mSkuMap.put(d.mSku, d);
                        }
                    }
                    result = new IabResult(response, "Inventory query answered.");
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(-1001, e.toString());
                }
                final IabResult r = result;
                // The listener gets null, not a partial inventory, whenever the response is not 0.
                final Inventory i = r.isSuccess() ? inv : null;
                deliver(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(r, i);
                    }
                });
            }
        }).start();
    }

    /**
     * Has act start the market's purchase screen for an in-app item, with requestCode; its answer
     * comes to handleActivityResult. A purchase carries extraData back as its payload.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /** The same as launchPurchaseFlow, for a subscription. */
    public void launchSubscriptionPurchaseFlow(final Activity act, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /** Takes the purchase screen's answer; true when it answers the pending purchase flow. */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // An answer with another request code, or one that arrives when no flow is pending (also
        // after dispose), is left to the caller's own handling.
        if (null == listener || requestCode != mRequestCode) {
            return false;
        }
        // Cleared before delivering, so a repeated answer with the same code is not handled twice.
        mPurchaseListener = null;
        final boolean ok = Activity.RESULT_OK == resultCode;
        // Example: RESULT_OK with extras that verify gives 0 and the purchase; RESULT_OK with
        // missing extras or a bad signature gives -1003 and null; any other result code gives 1
        // and null.
        final Purchase purchase = !ok || null == data ? null
                : verified(data.getStringExtra(PURCHASE_DATA), data.getStringExtra(DATA_SIGNATURE));
        final IabResult result = !ok ? new IabResult(1, "Purchase cancelled.")
                : null == purchase ? new IabResult(-1003, "Purchase data missing or badly signed.")
                : new IabResult(0, "Purchase successful.");
        deliver(result, new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
        return true;
    }

    /** Consumes a purchase; the listener gets it and the result (8: the market does not own it). */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // mToken is the purchaseToken field read from the purchase JSON.
                    final int response = service().consumePurchase(purchase.mToken);
                    result = new IabResult(response, "Consume answered for " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(-1001, e.toString());
                }
                final IabResult r = result;
                deliver(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, r);
                    }
                });
            }
        }).start();
    }

    /** Unbinds and drops the service; results that come later are not delivered. */
    public void dispose() {
        // Set first, so listener calls that deliver has already posted find it set when they run
        // and are skipped.
        mDisposed = true;
        mPurchaseListener = null;
        // Guarded because startSetup may never have run; nulling mConnection keeps a second
        // dispose from unbinding again.
        if (null != mConnection) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
        mService = null;
    }

    private void launch(final Activity act, final String sku, final String type, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(PURCHASE_ACTION).setPackage(MARKET_PACKAGE).putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_ITEM_TYPE, type).putExtra(EXTRA_PAYLOAD, extraData), requestCode);
    }

    private IAppMarketBillingService service() throws RemoteException {
        // The volatile field is read once into a local, so a disconnect between the check and the
        // use can't hand back null; a missing service becomes a RemoteException that callers map
        // to -1001.
        final IAppMarketBillingService service = mService;
        if (null == service) {
            throw new RemoteException("Billing service is not connected.");
        }
        return service;
    }

    /** The purchase in json when signature is its signature by mPublicKey's private key, else null. */
    private Purchase verified(final String json, final String signature) {
        try {
            // The key is decoded from base64 (X.509 form) and built afresh on every call.
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            // Verifies the exact UTF-8 bytes of json as received, so the string must not be
            // reparsed or reformatted before this check.
            verifier.update(json.getBytes("UTF-8"));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                // Invalid JSON makes the constructor throw a JSONException, which the catch turns
                // into a refusal just like a bad signature.
                return new Purchase(json);
            }
        } catch (Exception e) {
            // Missing data, a bad key or a malformed signature: refused like a wrong signature.
        }
        logDebug("Purchase refused: " + json);
        return null;
    }

    /** Has the UI thread call the listener, unless disposed by then. */
    private void deliver(final IabResult result, final Runnable callListener) {
        // Every result is logged before posting, including results that dispose later drops.
        logDebug(result.toString());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    callListener.run();
                }
            }
        });
    }

    private void logDebug(final String msg) {
        if (mDebugLog) {
            LogUtil.d(this, msg);
        }
    }

    /** Gets the result of startSetup. */
    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    /** Gets the result of queryInventoryAsync. */
    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Gets the result of a purchase flow. */
    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Gets the result of consumeAsync. */
    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
