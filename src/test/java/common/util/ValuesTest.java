/*
 * Tests LazyValue, Pair and SerialMethodHandler.setEquals. The LazyValue tests show the
 * initializer runs once, even under eight concurrent callers, and is dropped afterwards. The Pair
 * test covers null-tolerant equality, the hash formula and the text form, and the setEquals test
 * requires both sides to be sets with the same elements.
 */
package common.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ch34x.SerialMethodHandler;
import internal.LazyInit;

public class ValuesTest {
    @Test
    public void lazyValueRunsOnceAndPrints() {
        AtomicInteger runs = new AtomicInteger();
        LazyValue lazy = new LazyValue((LazyInit) () -> "v" + runs.incrementAndGet());
        // Before the first getValue, toString returns a fixed message instead of running the
        // initializer.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals("v1", lazy.getValue());
        assertEquals("v1", lazy.getValue());
        assertEquals("v1", lazy.toString());
        // The initializer reference is cleared once the value is stored.
        assertNull(lazy.initializer);
    }

    @Test
    public void lazyValueRunsOnceUnderConcurrentCallers() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        LazyValue lazy = new LazyValue((LazyInit) () -> {
            runs.incrementAndGet();
            // Yielding widens the window in which other threads reach getValue while the first run
            // is still in progress.
            Thread.yield();
            return new Object();
        });
        ExecutorService pool = Executors.newFixedThreadPool(8);
        Set<Object> seen = new HashSet<>();
        // All eight calls are submitted together; a set of size 1 afterwards proves every caller
        // got the same object.
        for (Future<Object> result : pool.invokeAll(Collections.nCopies(8, lazy::getValue))) {
            seen.add(result.get());
        }
        pool.shutdown();
        assertEquals(1, runs.get());
        assertEquals(1, seen.size());
    }

    @Test
    public void pair() {
        Pair pair = new Pair("a", null);
        assertEquals(pair, new Pair("a", null));
        assertNotEquals(pair, new Pair("a", 1));
        // The hash is 31 * first + second: 31 * 1 + 2 = 33.
        assertEquals(33, new Pair(1, 2).hashCode());
        // A null second part adds 0 to the hash.
        assertEquals(31 * "a".hashCode(), pair.hashCode());
        assertEquals("(a, null)", pair.toString());
    }

    @Test
    public void setEquals() {
        Set<String> set = new HashSet<>(Arrays.asList("a", "b"));
        assertTrue(SerialMethodHandler.setEquals(set, set));
        assertTrue(SerialMethodHandler.setEquals(set, new TreeSet<>(set)));
        assertFalse(SerialMethodHandler.setEquals(set, new HashSet<>(Arrays.asList("a"))));
        // A list with the same elements is not a set, so the answer is false.
        assertFalse(SerialMethodHandler.setEquals(set, Arrays.asList("a", "b")));
        // A TreeSet of strings throws when asked for null or an Integer, yet setEquals must still
        // answer false for both.
        assertFalse(SerialMethodHandler.setEquals(new TreeSet<>(set), new HashSet<>(Arrays.asList("a", null))));
        assertFalse(SerialMethodHandler.setEquals(new TreeSet<>(set), new HashSet<>(Arrays.asList("a", 1))));
    }
}
