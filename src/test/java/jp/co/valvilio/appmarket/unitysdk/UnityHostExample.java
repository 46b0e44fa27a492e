package jp.co.valvilio.appmarket.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        UnityPlayer.sMessages.clear();
        AppMarketActivity activity = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        activity.setUp(publicKey, "GameObject", "OnMessage");
        awaitMessages(2);
        UnityPlayer.sMessages.clear();
        return activity;
    }

    /** Runs the main looper until Unity has received count messages in all, or 5 s pass. */
    static void awaitMessages(int count) throws InterruptedException {
        for (int i = 0; i < 500 && UnityPlayer.sMessages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // TODO: the calls in order, once the market stand-ins exist.
    }
}
