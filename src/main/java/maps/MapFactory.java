package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import common.util.Pair;

public final class MapFactory {
    /**
     * The pairs in order; a later pair with the same key replaces the earlier value.
     */
    public static Map mapOf(Pair... pairs) {
        Map map = new LinkedHashMap(pairs.length * 2);
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
