/*
 * Robolectric tests for the shared Android helpers: an HTTP POST task against a local server, time
 * arithmetic in JST, reflection over resource ids and preference fields, log tagging and external
 * processes. Each test drives its helper directly and checks the exact strings or values it
 * produces, so a change in those formats breaks these assertions.
 */
package jp.co.valvilio.appmarket.common.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonAndroidTest {

    /**
     * Records status and body as one string so the test thread can poll for it; onResponse must
     * run on the main looper.
     */
    static class Post extends AsyncHttpPostTask {
        String answer;

        Post(String url, Map<String, String> form) throws Exception {
            super(url, form);
        }

        Post(String url, JSONObject json) throws Exception {
            super(url, json);
        }

        @Override
        protected void onResponse(int status, String body) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answer = status + " " + body;
        }

        /**
         * Polls up to 500 times, idling the main looper so the posted onResponse can run and
         * sleeping 10 ms between tries, which gives about 5 seconds; null comes back if no answer
         * came.
         */
        String run() throws Exception {
            execute();
            for (int i = 0; i < 500 && null == answer; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return answer;
        }
    }

    @Test
    public void asyncHttpPostTaskPostsFormAndJson() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoes the Content-Type and the body it got.
            byte[] echo = (exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, echo.length);
            exchange.getResponseBody().write(echo);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Form values are URL-encoded, so the space in "a b" arrives as '+'.
            assertEquals("200 application/x-www-form-urlencoded; charset=UTF-8 q=a+b",
                    new Post(url, Collections.singletonMap("q", "a b")).run());
            // A JSONObject is sent as its JSON text with the JSON content type.
            assertEquals("200 application/json; charset=UTF-8 {\"k\":1}", new Post(url, new JSONObject().put("k", 1)).run());
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails; the task still reports on the main looper,
        // with status -1 and a null body.
        assertEquals("-1 null", new Post(url, new JSONObject()).run());
    }

    @Test
    public void timeUtilCountsInJst() {
        // 16:30 UTC is 01:30 JST on the next calendar day, so that JST day began at 15:00 UTC and
        // is formatted as the next day.
        long t = Instant.parse("2024-01-01T16:30:00Z").toEpochMilli();
        assertEquals(Instant.parse("2024-01-01T15:00:00Z").toEpochMilli(), TimeUtil.jstStartOfDay(t));
        assertEquals("2024/01/02", TimeUtil.yyyyMMddStr(t).toString());
        assertTrue(TimeUtil.isToday(TimeUtil.now()));
        // Exactly one day earlier is never today, whatever the current time.
        assertFalse(TimeUtil.isToday(TimeUtil.now() - TimeUtil.MSECS_FOR_A_DAY));
        // DAY_OF_WEEK runs 1 to 7 from Sunday; minus 1 gives the 0 to 6 index isTodayWeekOfDay is
        // checked against, and (weekday + 1) % 7 is always a different day.
        int weekday = TimeUtil.jstCalendar(TimeUtil.now()).get(Calendar.DAY_OF_WEEK) - 1;
        assertTrue(TimeUtil.isTodayWeekOfDay(weekday));
        assertFalse(TimeUtil.isTodayWeekOfDay((weekday + 1) % 7));
        Calendar c;
        int minutes;
        // The loop repeats if the minute rolled over between reading the clock and checking it, so
        // the expectation below uses a time that is still current.
        do {
            c = TimeUtil.jstCalendar(TimeUtil.now());
            minutes = TimeUtil.minutesForNextClockTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } while (c.get(Calendar.MINUTE) != TimeUtil.jstCalendar(TimeUtil.now()).get(Calendar.MINUTE));
        // The current clock time comes next tomorrow.
        assertEquals(TimeUtil.MINUTES_FOR_A_DAY, minutes);
    }

    static class Ids {
        /**
         * Public static int fields are what ResourceReflector reads to map ids back to names.
         */
        public static final int button = 0x7f010001;
        public static final int title = 0x7f010002;
    }

    @Test
    public void resourceReflectorNamesIds() throws Exception {
        ResourceReflector.initOnce(Ids.class);
        assertEquals("title", ResourceReflector.getNameForId(Ids.title));
        // An id with no matching field gives null rather than throwing.
        assertNull(ResourceReflector.getNameForId(1));
    }

    /**
     * One public field of each supported type, int, float, String, int[] and String[], under the
     * preference name "prefs".
     */
    static class Prefs extends BaseSharedPreference {
        public int i;
        public float f;
        public String s;
        public int[] is = {};
        public String[] ss = {};

        Prefs() {
            super(RuntimeEnvironment.getApplication(), "prefs");
        }
    }

    @Test
    public void baseSharedPreferenceSavesAndLoadsPublicFields() throws Exception {
        Prefs saved = new Prefs();
        saved.i = 1;
        saved.f = 2.5f;
        saved.s = "s";
        saved.is = new int[] { 3 };
        saved.ss = new String[] { "t" };
        saved.save();
        // A second instance under the same name sees only what save stored, not the first
        // instance's fields.
        Prefs loaded = new Prefs();
        loaded.load();
        // Boxing turns the fields into Integer, Float and String, which must match the list's
        // element types for equals to hold.
        assertEquals(Arrays.asList(1, 2.5f, "s"), Arrays.asList(loaded.i, loaded.f, loaded.s));
        assertArrayEquals(saved.is, loaded.is);
        assertArrayEquals(saved.ss, loaded.ss);
    }

    @Test
    public void logUtilTagsAndExtracts() {
        LogUtil.i(this, "hello");
        // The message is prefixed with the caller's simple class name and logged under
        // LogUtil.tag.
        assertEquals("CommonAndroidTest hello", ShadowLog.getLogsForTag(LogUtil.tag).get(0).msg);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", Arrays.asList(1, 2));
        map.put("b", null);
        // The LinkedHashMap fixes key order so the string is predictable; keys appear without
        // quotes and null values print as null.
        assertEquals("{a:[1, 2], b:null}", LogUtil.extract(map));
    }

    static class Command extends AbstractExternalProcess {
        final String[] args;

        Command(String... args) {
            this.args = args;
        }

        @Override
        protected void makeCommandList(List<String> command) {
            // The command is exactly the constructor arguments, in order.
            command.addAll(Arrays.asList(args));
        }
    }

    @Test
    public void externalProcessIsTrueOnExitZero() throws Exception {
        // Runs the host's sh, so this test needs a POSIX shell; exec is true only for exit status
        // 0.
        assertTrue(new Command("sh", "-c", "echo ok").exec());
        assertFalse(new Command("sh", "-c", "exit 3").exec());
    }
}
