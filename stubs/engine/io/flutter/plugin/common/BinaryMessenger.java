// Stand-in for the Flutter engine's binary messenger: named channels between the platform side
// (handlers set here) and the Dart side (listeners, and calls made with call). Messages are the
// JSON text of JsonMethodCodec.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class BinaryMessenger {
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Consumer<String>> listeners = new ConcurrentHashMap<>();

    public interface Handler {
        void onMessage(String message, Reply reply);
    }

    public interface Reply {
        /** A null reply means the method is not implemented. */
        void reply(String message);
    }

    public void setHandler(String channel, Handler handler) {
        handlers.put(channel, handler);
    }

    /** Dart side to platform: a channel without a handler answers null. */
    public void call(String channel, String message, Reply reply) {
        Handler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    /** The Dart side's listener of the messages that the platform sends on a channel. */
    public void listen(String channel, Consumer<String> listener) {
        listeners.put(channel, listener);
    }

    /** Platform to Dart side: dropped when nobody listens on the channel. */
    public void send(String channel, String message) {
        Consumer<String> listener = listeners.get(channel);
        if (listener != null) {
            listener.accept(message);
        }
    }
}
