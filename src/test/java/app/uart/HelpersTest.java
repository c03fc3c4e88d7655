/*
 * Plain JUnit checks of the UartUtils helpers, one test per helper, with no Android runner. Most
 * tests call static methods and share no state. futureHelpers needs an instance, and the channel
 * test writes the static UartUtils.channels array.
 */
package app.uart;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.exec.ExecutorHolder;
import future.Waiter;
import future.GuardedResult;
import future.Listener;
import plugin.PluginContext;

public class HelpersTest {
    @Test
    public void startsWith() {
        byte[] data = {1, 2, 3};
        // A null prefix gives false, while an empty prefix gives true.
        assertTrue(UartUtils.startsWith(data, new byte[] {1, 2}));
        assertTrue(UartUtils.startsWith(data, new byte[0]));
        assertFalse(UartUtils.startsWith(data, null));
        assertFalse(UartUtils.startsWith(data, new byte[] {1, 3}));
        // A prefix longer than the data gives false rather than an index error.
        assertFalse(UartUtils.startsWith(data, new byte[] {1, 2, 3, 4}));
    }

    @Test
    public void truncateTo127() {
        String s = "x".repeat(127);
        // assertSame shows that a string of exactly 127 characters comes back as the same
        // instance. Longer input is cut to its first 127 characters.
        assertSame(s, UartUtils.truncateTo127(s));
        assertEquals(s, UartUtils.truncateTo127(s + "yz"));
    }

    @Test
    public void toLongArray() {
        long[] longs = {5L};
        // An int[] is widened element by element, a long[] comes back as the same array, and any
        // other type gives null.
        assertArrayEquals(new long[] {-1L, 2L}, UartUtils.toLongArray(new int[] {-1, 2}));
        assertSame(longs, UartUtils.toLongArray(longs));
        assertNull(UartUtils.toLongArray("1"));
    }

    @Test
    public void bytesToHex() {
        // Each byte becomes two upper-case hex digits and a space, trailing space included. Null,
        // a zero count and a count larger than the array all give empty text.
        assertEquals("0A FF ", UartUtils.bytesToHex(new byte[] {0x0A, (byte) 0xFF}, 2));
        assertEquals("", UartUtils.bytesToHex(null, 1));
        assertEquals("", UartUtils.bytesToHex(new byte[0], 0));
        assertEquals("", UartUtils.bytesToHex(new byte[] {1}, 2));
    }

    @Test
    public void createChannelArray() {
        // The array is cleared first, so the assertions see the array this call builds.
        UartUtils.channels = null;
        UartUtils.createChannelArray(3);
        assertEquals(3, UartUtils.channels.length);
        for (PluginContext channel : UartUtils.channels) {
            assertEquals(6, channel.kind);
        }
    }

    @Test
    public void executorHolderNestsOnce() {
        var outer = new ExecutorHolder(0);
        // The constructor nests exactly once: the outer holder's lock is another holder, and that
        // holder's lock is a plain Object.
        assertTrue(outer.lock instanceof ExecutorHolder);
        assertEquals(Object.class, ((ExecutorHolder) outer.lock).lock.getClass());
    }

    @Test
    public void futureHelpers() {
        // An empty anonymous subclass gives an instance on which to call the instance helpers.
        UartUtils utils = new UartUtils() { };
        GuardedResult request = new GuardedResult();
        Waiter first = new Waiter();
        Waiter second = new Waiter();
        utils.putThread(first, Thread.currentThread());
        utils.putNext(second, first);
        assertSame(Thread.currentThread(), first.thread);
        assertSame(first, second.next);
        // The waiter swap succeeds only while the expected value matches. Once first is installed,
        // a second swap from null fails.
        assertTrue(utils.casWaiters(request, null, first));
        assertFalse(utils.casWaiters(request, null, second));
        assertSame(first, request.waiters);
        Listener a = new Listener(() -> { }, Runnable::run);
        Listener b = new Listener(() -> { }, Runnable::run);
        assertTrue(utils.pushListener(request, a) && utils.pushListener(request, b));
        // After a and then b are pushed, a is b's successor, so each push puts the newest listener
        // at the head.
        assertSame(a, request.listeners.next);
        assertTrue(utils.casValue(request, null, "done"));
        // The value is set once; a second swap from null fails and "done" stays.
        assertFalse(utils.casValue(request, null, "again"));
        assertEquals("done", request.value);
    }

    @Test
    public void convertsNestedValues() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("list", Arrays.asList(1, null));
        map.put("bytes", new int[] {7, 8});
        // Conversion is recursive: the list becomes a JSON array that keeps its null, and the
        // int[] becomes a numeric array.
        JSONObject json = (JSONObject) UartUtils.toJsonValue(map);
        assertEquals("{\"list\":[1,null],\"bytes\":[7,8]}", json.toString());
    }

    @Test
    public void keepsJsonAndSimpleValues() {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        // Java null maps to JSONObject.NULL. JSON values, numbers and strings pass through as the
        // same instances.
        assertSame(JSONObject.NULL, UartUtils.toJsonValue(null));
        assertSame(array, UartUtils.toJsonValue(array));
        assertSame(object, UartUtils.toJsonValue(object));
        assertSame(JSONObject.NULL, UartUtils.toJsonValue(JSONObject.NULL));
        for (Object v : new Object[] {3, "s"}) {
            assertSame(v, UartUtils.toJsonValue(v));
        }
    }

    @Test
    public void javaObjectsBecomeTextAndOthersNull() {
        assertEquals(new Date(0).toString(), UartUtils.toJsonValue(new Date(0)));
        // An unrecognised object converts to null, and so does a map with a non-String key.
        assertNull(UartUtils.toJsonValue(new Object() { }));
        assertNull(UartUtils.toJsonValue(Collections.singletonMap(1, "a")));
    }
}
