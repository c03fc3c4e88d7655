// Stand-in for the Flutter engine's JSON method codec: a call is {"method": name, "args": value},
// a success envelope [result], an error envelope [code, message, details].
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.uart.UartUtils;

public final class JsonMethodCodec {
    public String encodeMethodCall(String method, Object arguments) {
        try {
            return new JSONObject().put("method", method).put("args", UartUtils.toJsonValue(arguments)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public MethodCall decodeMethodCall(String message) {
        try {
            JSONObject call = new JSONObject(message);
            Object args = call.opt("args");
            return new MethodCall(call.getString("method"), args == JSONObject.NULL ? null : args);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid method call: " + message, e);
        }
    }

    public String encodeSuccessEnvelope(Object result) {
        return new JSONArray().put(UartUtils.toJsonValue(result)).toString();
    }

    public String encodeErrorEnvelope(String code, String message, Object details) {
        return new JSONArray().put(code).put(UartUtils.toJsonValue(message)).put(UartUtils.toJsonValue(details)).toString();
    }

    /** An event is sent as a success envelope. */
    public String encode(Object event) {
        return encodeSuccessEnvelope(event);
    }
}
