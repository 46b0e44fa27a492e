/*
 * Tests AppMarketActivity under Robolectric: the service bind and unbind around its lifecycle, the
 * gate that refuses a second request while one is open, debug logging, and the splitting of long
 * bodies. Every answer is read from the UnityPlayer stub's static message list. In these tests an
 * answer is a header "name:count" followed by that many body messages, such as "setUp:1" then
 * "[]". Answers arrive through the main looper, so each test drives it with
 * UnityHostExample.awaitMessages and clears the list first, because that method counts total
 * messages.
 */
package jp.co.valvilio.appmarket.unitysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import jp.co.valvilio.appmarket.common.android.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppMarketActivityTest {

    /**
     * Aliases the static list, so it is not reset between tests; each test clears it, itself or
     * through startAndSetUp, before counting.
     */
    private final List<String> messages = UnityPlayer.sMessages;

    @Test
    public void startBindsLicensingServiceAndStopUnbinds() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<AppMarketActivity> controller = Robolectric.buildActivity(AppMarketActivity.class).setup();
        assertSame(controller.get(), AppMarketActivity.getInstance());
        // Robolectric records the intent of a bindService call among started services, which is
        // how the bind shows up here.
        Intent bound = app.getNextStartedService();
        assertEquals("jp.co.valvilio.appmarket.billing.CHECK_LICENSE", bound.getAction());
        assertEquals("jp.co.valvilio.appmarket", bound.getPackage());
        // Copied so the check after destroy compares against the connections as they were while
        // bound.
        List<ServiceConnection> connections = List.copyOf(app.getBoundServiceConnections());
        assertEquals(1, connections.size());
        controller.destroy();
        assertNull(AppMarketActivity.getInstance());
        // Exactly the connection bound at start must be unbound, and no other.
        assertEquals(connections, app.getUnboundServiceConnections());
    }

    @Test
    public void setUpAnswersAndBlocksASecondRequestUntilACallback() throws Exception {
        AppMarketActivity activity = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        messages.clear();
        // Without a game object nothing is sent and no window is opened.
        activity.setUp("key", null, "OnMessage");
        // With the game object given, this call is answered as if it were the first one.
        activity.setUp("key", "GameObject", "OnMessage");
        UnityHostExample.awaitMessages(2);
        // The exact list shows that the call without a game object added nothing.
        assertEquals(Arrays.asList("setUp:1", "[]"), messages);
        messages.clear();
        // initBilling's window stays open until its callback, which needs the main looper.
        activity.initBilling();
        // This second request is refused, because initBilling's window is still open; the four
        // messages are the refusal's header and body plus the two of initBilling's own answer.
        activity.setUp("key", "GameObject", "OnMessage");
        UnityHostExample.awaitMessages(4);
        // contains is used so the check holds whichever order the refusal and initBilling's answer
        // arrive in.
        assertTrue(messages.contains("error:1"));
        assertTrue(messages.contains("[\"setUp\",\"blocked. duplicated request.\"]"));
        messages.clear();
        // awaitMessages ran initBilling's callback, which closed the window, so this setUp is
        // accepted again.
        activity.setUp("key", "GameObject", "OnMessage");
        UnityHostExample.awaitMessages(2);
        assertEquals(Arrays.asList("setUp:1", "[]"), messages);
    }

    @Test
    public void runningAsDebugLogsThroughLogUtil() throws Exception {
        AppMarketActivity activity = UnityHostExample.startAndSetUp("key");
        // setUp has already run here, yet nothing is logged under LogUtil.tag until debug mode is
        // switched on.
        assertTrue(ShadowLog.getLogsForTag(LogUtil.tag).isEmpty());
        activity.setRunningAsDebug();
        activity.setUp("key", "GameObject", "OnMessage");
        UnityHostExample.awaitMessages(2);
        assertFalse(ShadowLog.getLogsForTag(LogUtil.tag).isEmpty());
    }

    @Test
    public void longBodyIsSentInPiecesOf1024() throws Exception {
        AppMarketActivity activity = UnityHostExample.startAndSetUp("key");
        // The body carries this 2100-character name plus its JSON framing, so it exceeds 2048
        // characters and is cut into 1024, 1024 and the remainder, which gives the header
        // "error:3".
        String policyName = "x".repeat(2100);
        activity.initLicense(policyName);
        UnityHostExample.awaitMessages(4);
        assertEquals("error:3", messages.get(0));
        assertEquals(1024, messages.get(1).length());
        assertEquals(1024, messages.get(2).length());
        // Joining the three pieces rebuilds the body, and its tail shows that no character was
        // lost at either cut.
        assertTrue(String.join("", messages.subList(1, 4)).endsWith(policyName + "\"]"));
    }
}
