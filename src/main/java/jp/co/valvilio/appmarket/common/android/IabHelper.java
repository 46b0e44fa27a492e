package jp.co.valvilio.appmarket.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

// SKELETON: to be written (issue 4).
public class IabHelper {

    public IabHelper(Context context, String base64PublicKey) {
        throw new UnsupportedOperationException();
    }

    public void enableDebugLogging(boolean enable) {
        throw new UnsupportedOperationException();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        throw new UnsupportedOperationException();
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        throw new UnsupportedOperationException();
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        throw new UnsupportedOperationException();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        throw new UnsupportedOperationException();
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        throw new UnsupportedOperationException();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        throw new UnsupportedOperationException();
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        throw new UnsupportedOperationException();
    }

    public void dispose() {
        throw new UnsupportedOperationException();
    }

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
