/*
 * Drives AppMarketActivity's billing calls the way Unity would and reads the answers from
 * UnityPlayer.sMessages, where each call gives a label message and a JSON body. The market object
 * is installed into the Robolectric environment. It registers items, sells them signed with a
 * chosen private key and answers the purchase screen. The activity starts with the matching public
 * key, so signatures verify only when the key pair agrees. Messages are cleared after reading, so
 * every assertion sees one call's answer.
 */
package jp.co.valvilio.appmarket.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.standin.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Billing through AppMarketActivity, with the market's billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppMarketActivityBillingTest {

    private BillingServiceStandIn mMarket;
    private KeyPair mKeys;
    private AppMarketActivity mActivity;

    /** Starts the activity, with the market installed or not, and sends initBilling. */
    private String initBilling(boolean marketInstalled) throws Exception {
        if (marketInstalled) {
            // Leaving the market uninstalled is what makes setup fail with -1001 below.
            mMarket = UnityHostExample.installMarket();
        }
        // A fresh key pair per initBilling; sell must use this mKeys' private key for a purchase
        // to verify.
        mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        mActivity = UnityHostExample.startAndSetUp(Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        mActivity.initBilling();
        return answer();
    }

    /** Unity's two messages (label, body) for the last call. */
    private static String answer() throws InterruptedException {
        // Waits for two messages, joins them with a space and clears the list so the next call
        // starts from empty.
        UnityHostExample.awaitMessages(2);
        String answer = String.join(" ", UnityPlayer.sMessages);
        UnityPlayer.sMessages.clear();
        return answer;
    }

    /** Hands the purchase screen's answer, or one for a changed payload, back to the activity. */
    private String answerPurchase(String payloadSeen) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // Overwriting the payload in the launched intent makes the screen answer for a payload
        // other than the one the activity asked with.
        if (null != payloadSeen) {
            started.intent.putExtra(IabHelper.EXTRA_PAYLOAD, payloadSeen);
        }
        // The market object builds the screen's result from the intent, and receiveResult delivers
        // it to the activity's onActivityResult.
        Instrumentation.ActivityResult screen = mMarket.answerPurchaseScreen(started.intent);
        shadowOf(mActivity).receiveResult(started.intent, screen.getResultCode(), screen.getResultData());
        return answer();
    }

    @Test
    public void initBillingConnectsToTheMarket() throws Exception {
        // Response 0 with the setup message is the success answer.
        assertEquals("initBilling:1 [{\"response\":0,\"message\":\"Setup successful.\"}]", initBilling(true));
    }

    @Test
    public void withoutMarketSetupFailsAndCallsBeforeInitBillingSendTheirError() throws Exception {
        // With no market and no initBilling yet, queryInventory and consume answer with an "error"
        // label naming the call, each with its own message.
        mActivity = UnityHostExample.startAndSetUp("key");
        mActivity.queryInventory();
        assertEquals("error:1 [\"queryInventory\",\"helper is null\"]", answer());
        mActivity.consume("gem");
        assertEquals("error:1 [\"consume\",\"initBilling has not called successfully.\"]", answer());

        // initBilling without the market answers -1001, and a query made after that failed setup
        // passes on the same code.
        assertTrue(initBilling(false).startsWith("initBilling:1 [{\"response\":-1001,"));
        mActivity.queryInventory();
        assertTrue(answer().startsWith("queryInventory:1 [{\"response\":-1001,"));
    }

    @Test
    public void subscriptionBoughtThenShownInInventoryWithDetails() throws Exception {
        initBilling(true);
        // Registering the subscription with price 300 fills skuMap; selling it signed with mKeys
        // makes the purchase verify.
        mMarket.register(IabHelper.ITEM_TYPE_SUBS, "club", "300");
        mMarket.sell("club", mKeys.getPrivate());
        mActivity.launchSubscriptionPurchaseFlow("club", "p1");
        String bought = answerPurchase(null);
        assertTrue(bought, bought.startsWith("launchSubscriptionPurchaseFlow:1 [{\"response\":0,"));
        // The developer payload given to the flow comes back in the purchase.
        assertTrue(bought, bought.contains("\"sku\":\"club\",\"developerPayload\":\"p1\""));

        mActivity.queryInventory();
        String inventory = answer();
        assertTrue(inventory, inventory.startsWith("queryInventory:1 [{\"response\":0,"));
        // After the purchase, the inventory lists the subscription in purchaseMap and its details
        // in skuMap.
        assertTrue(inventory, inventory.contains("\"purchaseMap\":{\"club\":{\"sku\":\"club\""));
        assertTrue(inventory, inventory.contains("\"skuMap\":{\"club\":{\"sku\":\"club\",\"type\":\"subs\",\"price\":\"300\"}}"));
    }

    @Test
    public void querySkuDetailsGivesRegisteredIdsOnly() throws Exception {
        initBilling(true);
        mMarket.register(IabHelper.ITEM_TYPE_INAPP, "gem", "100");
        // Only registered ids come back: "none" is left out of the map rather than reported as an
        // error.
        mActivity.querySkuDetails(new String[] { "gem", "none" });
        assertEquals("querySkuDetails:1 [{\"response\":0,\"message\":\"Inventory query answered.\"},"
                + "{\"gem\":{\"sku\":\"gem\",\"type\":\"inapp\",\"price\":\"100\"}}]", answer());
    }

    @Test
    public void unpaidMarketCancelsAndForeignRequestCodeIsNotClaimed() throws Exception {
        initBilling(true);
        mActivity.launchPurchaseFlow("gem", "p1");
        // Request code 1 is not the flow's, so the activity must not claim this result;
        // awaitMessages(0) and the empty list confirm no message was sent.
        mActivity.onActivityResult(1, Activity.RESULT_OK, null);
        UnityHostExample.awaitMessages(0);
        assertTrue(UnityPlayer.sMessages.isEmpty());
        // Nothing was sold, so the screen's answer is a cancel, response 1.
        assertEquals("launchPurchaseFlow:1 [{\"response\":1,\"message\":\"Purchase cancelled.\"}]", answerPurchase(null));
    }

    @Test
    public void soldPurchaseIsConsumedOnceAndUnknownItemGives8() throws Exception {
        initBilling(true);
        mMarket.sell("gem", mKeys.getPrivate());
        mActivity.launchPurchaseFlow("gem", "p1");
        assertTrue(answerPurchase(null).contains("\"sku\":\"gem\""));

        mActivity.consume("gem");
        String consumed = answer();
        assertTrue(consumed, consumed.startsWith("consume:1 [{\"response\":0,"));
        assertTrue(consumed, consumed.contains("\"sku\":\"gem\""));
        // The first consume removed the purchase, so a second one gives 8, the same as an item
        // never bought.
        mActivity.consume("gem");
        assertTrue(answer().startsWith("consume:1 [{\"response\":8,"));
        mActivity.consume("unknown");
        assertEquals("consume:1 [{\"response\":8,\"message\":\"null purchase for unknown\"}]", answer());
    }

    @Test
    public void payloadMismatchAndBadSignatureAreRefused() throws Exception {
        initBilling(true);
        // Signed with an unrelated key, so verification against the activity's public key fails
        // with -1003 and the purchase is not kept, as the empty purchaseMap shows.
        mMarket.sell("gem", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        mActivity.launchPurchaseFlow("gem", "p1");
        assertEquals("launchPurchaseFlow:1 [{\"response\":-1003,\"message\":\"Purchase data missing or badly signed.\"}]",
                answerPurchase(null));
        mActivity.queryInventory();
        assertTrue(answer().contains("\"purchaseMap\":{}"));

        mMarket.sell("coin", mKeys.getPrivate());
        mActivity.launchPurchaseFlow("coin", "p1");
        // Correctly signed, but the screen answers for payload p2 while the flow asked with p1, so
        // the activity reports an invalid payload error.
        assertEquals("error:1 [\"launchPurchaseFlow\",\"invalid payload\"]", answerPurchase("p2"));
    }
}
