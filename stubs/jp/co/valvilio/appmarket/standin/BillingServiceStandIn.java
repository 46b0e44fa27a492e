/*
 * Stand-in for the market app's billing service and purchase screen (billing is not rebuilt
 * here). It answers unpaid: it owns nothing, its purchase screen answers cancelled, consuming
 * what it does not own answers 8, and details come only for items registered with it. Only a
 * test's own sell() call makes it sell an item, signed with the test's private key.
 */

package jp.co.valvilio.appmarket.standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.valvilio.appmarket.billing.IAppMarketBillingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IAppMarketBillingService.Stub {

    /** Details of registered items, by id. */
    private final Map<String, JSONObject> mDetails = new HashMap<String, JSONObject>();
    /** Signing keys of the items a test made it sell, by id. */
    private final Map<String, PrivateKey> mSold = new HashMap<String, PrivateKey>();
    /** Owned purchases by token: type, data, signature. */
    private final Map<String, String[]> mOwned = new HashMap<String, String[]>();

    /** Registers an item of a type, so that details queries return it. */
    public void register(String type, String sku, String price) throws JSONException {
        mDetails.put(sku, new JSONObject().put("sku", sku).put("type", type).put("price", price));
    }

    /** Makes the purchase screen sell sku, signing each purchase with key. */
    public void sell(String sku, PrivateKey key) {
        mSold.put(sku, key);
    }

    /** The purchase screen's answer to the intent started for result. */
    public Instrumentation.ActivityResult answerPurchaseScreen(Intent request) throws GeneralSecurityException, JSONException {
        String sku = request.getStringExtra(IabHelper.EXTRA_SKU);
        PrivateKey key = mSold.get(sku);
        if (null == key) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("sku", sku).put("developerPayload", request.getStringExtra(IabHelper.EXTRA_PAYLOAD))
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(token, new String[] { request.getStringExtra(IabHelper.EXTRA_ITEM_TYPE), data, signature });
        return new Instrumentation.ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra(IabHelper.PURCHASE_DATA, data).putExtra(IabHelper.DATA_SIGNATURE, signature));
    }

    @Override
    public Bundle getPurchases(String type) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            if (type.equals(owned[0])) {
                data.add(owned[1]);
                signatures.add(owned[2]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(IabHelper.RESPONSE_CODE, 0);
        answer.putStringArrayList(IabHelper.PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(IabHelper.DATA_SIGNATURE_LIST, signatures);
        return answer;
    }

    @Override
    public Bundle getSkuDetails(String type, List<String> skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            JSONObject d = mDetails.get(sku);
            if (null != d && type.equals(d.optString("type"))) {
                details.add(d.toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(IabHelper.RESPONSE_CODE, 0);
        answer.putStringArrayList(IabHelper.DETAILS_LIST, details);
        return answer;
    }

    @Override
    public int consumePurchase(String purchaseToken) {
        return null != mOwned.remove(purchaseToken) ? 0 : 8;
    }
}
