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
import f.ControlEvent;
import f.ControlRequest;
import f.ControlSetup;
import plugin.PluginContext;

public class HelpersTest {
    @Test
    public void startsWith2() {
        byte[] data = {1, 2, 3};
        assertTrue(UartUtils.startsWith2(data, new byte[] {1, 2}));
        assertTrue(UartUtils.startsWith2(data, new byte[0]));
        assertFalse(UartUtils.startsWith2(data, null));
        assertFalse(UartUtils.startsWith2(data, new byte[] {1, 3}));
        assertFalse(UartUtils.startsWith2(data, new byte[] {1, 2, 3, 4}));
    }

    @Test
    public void truncateTo127() {
        String s = "x".repeat(127);
        assertSame(s, UartUtils.truncateTo127(s));
        assertEquals(s, UartUtils.truncateTo127(s + "yz"));
    }

    @Test
    public void toLongArray() {
        long[] longs = {5L};
        assertArrayEquals(new long[] {-1L, 2L}, UartUtils.toLongArray(new int[] {-1, 2}));
        assertSame(longs, UartUtils.toLongArray(longs));
        assertNull(UartUtils.toLongArray("1"));
    }

    @Test
    public void bytesToHex() {
        assertEquals("0A FF ", UartUtils.bytesToHex(new byte[] {0x0A, (byte) 0xFF}, 2));
        assertEquals("", UartUtils.bytesToHex(null, 1));
        assertEquals("", UartUtils.bytesToHex(new byte[0], 0));
        assertEquals("", UartUtils.bytesToHex(new byte[] {1}, 2));
    }

    @Test
    public void createChannelArray() {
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
        assertTrue(outer.lock instanceof ExecutorHolder);
        assertEquals(Object.class, ((ExecutorHolder) outer.lock).lock.getClass());
    }

    @Test
    public void controlHandlers() {
        UartUtils utils = new UartUtils() { };
        ControlRequest request = new ControlRequest();
        ControlEvent first = new ControlEvent();
        ControlEvent second = new ControlEvent();
        utils.handleThread(first, Thread.currentThread());
        utils.handleEvent(second, first);
        assertSame(Thread.currentThread(), first.thread);
        assertSame(first, second.next);
        assertTrue(utils.handleRequest(request, null, first));
        assertFalse(utils.handleRequest(request, null, second));
        assertSame(first, request.waiters);
        ControlSetup a = new ControlSetup(() -> { }, Runnable::run);
        ControlSetup b = new ControlSetup(() -> { }, Runnable::run);
        assertTrue(utils.handleSetup(request, a) && utils.handleSetup(request, b));
        assertSame(a, request.listeners.next);
        assertTrue(utils.handleSend(request, null, "done"));
        assertFalse(utils.handleSend(request, null, "again"));
        assertEquals("done", request.value);
    }

    @Test
    public void convertsNestedValues() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("list", Arrays.asList(1, null));
        map.put("bytes", new int[] {7, 8});
        JSONObject json = (JSONObject) UartUtils.toJsonValue(map);
        assertEquals("{\"list\":[1,null],\"bytes\":[7,8]}", json.toString());
    }

    @Test
    public void keepsJsonAndSimpleValues() {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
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
        assertNull(UartUtils.toJsonValue(new Object() { }));
        assertNull(UartUtils.toJsonValue(Collections.singletonMap(1, "a")));
    }
}
