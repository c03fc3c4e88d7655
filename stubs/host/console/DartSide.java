// Stand-in for the Dart side of the Flutter app: sends method calls through the engine's
// messenger as the app's Dart code would, decodes the replies, listens to the event channel and
// keeps every event delivered to it. Used by the console and the tests.
package console;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.JsonMethodCodec;

public final class DartSide {
    private final FlutterEngine engine;
    private final JsonMethodCodec codec = new JsonMethodCodec();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public DartSide(FlutterEngine engine) {
        this.engine = engine;
        engine.messenger.listen(GeneratedPluginRegistrant.EVENT_CHANNEL, message -> {
            try {
                events.add(new JSONArray(message).getJSONObject(0));
            } catch (JSONException e) {
                throw new IllegalStateException("bad event " + message, e);
            }
        });
    }

    /** The reply as sent: [result], [code, message, details], or null for not implemented. */
    public String send(String channel, String method, JSONObject args) {
        String[] reply = new String[1];
        boolean[] answered = new boolean[1];
        engine.messenger.call(channel, codec.encodeMethodCall(method, args), message -> {
            reply[0] = message;
            answered[0] = true;
        });
        if (!answered[0]) {
            throw new IllegalStateException(method + " got no reply");
        }
        return reply[0];
    }

    public String call(String method, JSONObject args) {
        return send(GeneratedPluginRegistrant.METHOD_CHANNEL, method, args);
    }

    /** The result of a successful call; an error or a missing method fails. */
    public Object result(String method, JSONObject args) {
        String reply = call(method, args);
        try {
            JSONArray envelope = new JSONArray(reply == null ? "[]" : reply);
            if (envelope.length() != 1) {
                throw new AssertionError(method + " did not succeed: " + reply);
            }
            return envelope.get(0);
        } catch (JSONException e) {
            throw new AssertionError(reply, e);
        }
    }

    /** The error code of a failed call. */
    public String errorCode(String method, JSONObject args) {
        try {
            return new JSONArray(call(method, args)).getString(0);
        } catch (JSONException | NullPointerException e) {
            throw new AssertionError(method + " did not fail", e);
        }
    }

    public void listen() {
        send(GeneratedPluginRegistrant.EVENT_CHANNEL, "listen", null);
    }

    public void cancel() {
        send(GeneratedPluginRegistrant.EVENT_CHANNEL, "cancel", null);
    }

    /** Runs the main looper for ms milliseconds of real time, so posted events arrive. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.shadowMainLooper().idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.shadowMainLooper().idle();
    }

    /** Events of the type, in order of arrival. */
    public List<JSONObject> events(String type) {
        List<JSONObject> matching = new CopyOnWriteArrayList<>();
        for (JSONObject event : events) {
            if (type.equals(event.optString("type"))) {
                matching.add(event);
            }
        }
        return matching;
    }

}
