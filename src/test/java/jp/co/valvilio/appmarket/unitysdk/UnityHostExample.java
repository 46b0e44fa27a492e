package jp.co.valvilio.appmarket.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.KeyPairGenerator;

import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.standin.BillingServiceStandIn;
import jp.co.valvilio.appmarket.standin.LicensingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does Unity's and Android's part: builds AppMarketActivity under Robolectric, registers the
 * market stand-ins, makes the Unity calls in order and prints every Unity message.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Clears Unity's messages, has Android create the activity and makes Unity's setUp call,
     * then clears setUp's answer.
     */
    static AppMarketActivity startAndSetUp(String publicKey) throws InterruptedException {
        // Cleared first so that setUp's header and body are counted from zero.
        UnityPlayer.sMessages.clear();
        AppMarketActivity activity = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        activity.setUp(publicKey, "GameObject", "OnMessage");
        awaitMessages(2);
        // Cleared again so that a caller's first wait counts from zero; run(), for example, waits
        // for 2 after initBilling.
        UnityPlayer.sMessages.clear();
        return activity;
    }

    /**
     * Installs the market app as Android would: its billing and licensing services bind to the
     * stand-ins. Returns the billing stand-in.
     */
    static BillingServiceStandIn installMarket() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        BillingServiceStandIn billing = new BillingServiceStandIn();
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent(IabHelper.BILLING_ACTION).setPackage(IabHelper.MARKET_PACKAGE),
                new ComponentName(IabHelper.MARKET_PACKAGE, "BillingService"), billing);
        // Uses the same action and package that AppMarketActivityTest expects the activity to
        // bind.
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE").setPackage(IabHelper.MARKET_PACKAGE),
                new ComponentName(IabHelper.MARKET_PACKAGE, "LicensingService"), new LicensingServiceStandIn());
        return billing;
    }

    /** Runs the main looper until Unity has received count messages in all, or 5 s pass. */
    static void awaitMessages(int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, which is the 5 s limit. idle runs the tasks posted to the
        // main looper, and the sleep gives other threads time to post theirs. The method does not
        // fail when time runs out; the caller's own checks then see fewer messages.
        for (int i = 0; i < 500 && UnityPlayer.sMessages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever was posted after the last size check, so the looper is
        // drained before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Android: the market app is installed.
        BillingServiceStandIn billing = installMarket();
        // Registered but never sold through sell(), so details queries return "gem" while its
        // purchase screen answers cancelled.
        billing.register(IabHelper.ITEM_TYPE_INAPP, "gem", "100");

        // Unity: the calls in order, each answered by two messages.
        String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(),
                Base64.NO_WRAP);
        AppMarketActivity activity = startAndSetUp(publicKey);
        activity.initBilling();
        awaitMessages(2);
        activity.queryInventory();
        awaitMessages(4);
        activity.querySkuDetails(new String[] { "gem" });
        awaitMessages(6);
        // Robolectric records the activity started for result instead of running it; it is picked
        // up on the next line.
        activity.launchPurchaseFlow("gem", "payload");
        // Android: the purchase screen answers, and the answer comes back to the activity.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // sell() was never called for "gem", so this answer is RESULT_CANCELED with no data.
        Instrumentation.ActivityResult answer = billing.answerPurchaseScreen(screen.intent);
        // Delivers the result to the activity's onActivityResult, as Android would when the screen
        // closes.
        shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
        awaitMessages(8);
        activity.consume("gem");
        awaitMessages(10);
        activity.initLicense("StrictPolicy");
        awaitMessages(12);
        activity.checkLicense();
        awaitMessages(14);
    }
}
