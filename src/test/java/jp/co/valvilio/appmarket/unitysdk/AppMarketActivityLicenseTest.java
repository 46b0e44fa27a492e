/*
 * Calls initLicense and checkLicense as Unity would and checks the messages they post; the public
 * key is a fresh random one, unrelated to any signing key. One case runs against the installed
 * market object. The other, with no market, checks the errors for a check before init and for an
 * unknown policy name.
 */
package jp.co.valvilio.appmarket.unitysdk;

import static jp.co.valvilio.appmarket.unitysdk.UnityHostExample.awaitMessages;
import static jp.co.valvilio.appmarket.unitysdk.UnityHostExample.startAndSetUp;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** initLicense and checkLicense, as Unity calls them, with the market's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppMarketActivityLicenseTest {

    private static AppMarketActivity start() throws Exception {
        String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        return startAndSetUp(key);
    }

    /** Unity's messages, space-separated. */
    private static String messages() {
        return String.join(" ", UnityPlayer.sMessages);
    }

    @Test
    public void initAndCheckLicenseAgainstTheStandIn() throws Exception {
        UnityHostExample.installMarket();
        AppMarketActivity activity = start();
        // The policy is chosen by its class name; StrictPolicy is accepted with an empty body.
        activity.initLicense("StrictPolicy");
        awaitMessages(2);
        assertEquals("initLicense:1 []", messages());
        UnityPlayer.sMessages.clear();
        activity.checkLicense();
        awaitMessages(2);
        assertEquals("checkLicense:1 [true,false]", messages());
    }

    @Test
    public void errorsForCheckBeforeInitAndForAnUnknownPolicy() throws Exception {
        AppMarketActivity activity = start();
        activity.checkLicense();
        awaitMessages(2);
        activity.initLicense("LaxPolicy");
        // Messages are not cleared in between, so the four messages of both calls are compared
        // together, in order.
        awaitMessages(4);
        assertEquals("error:1 [\"checkLicense\",\"initLicense has not called successfully.\"]"
                + " error:1 [\"initLicense\",\"unexpected error invalid policyName LaxPolicy\"]", messages());
    }
}
