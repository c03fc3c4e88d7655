// Stand-in for the Flutter engine's method call: one incoming call on a method channel.
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

/**
 * One incoming method-channel call: the method name and its arguments (a Map or a JSONObject).
 */
public final class MethodCall {
    public final Object method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when it is absent or the arguments are not a map.
     */
    public Object argument(String key) {
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            Object value = ((JSONObject) arguments).opt(key);
            return value == JSONObject.NULL ? null : value;
        }
        return null;
    }
}
