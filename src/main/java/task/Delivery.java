package task;

import io.flutter.plugin.common.JsonMethodCodec;

/**
 * How an event channel's events leave: encoded by codec, then handed by handler to target.
 */
public final class Delivery {
    public final Object target;
    public final Handler handler;
    public final JsonMethodCodec codec;

    public Delivery(Object target, Handler handler, JsonMethodCodec codec) {
        this.target = target;
        this.handler = handler;
        this.codec = codec;
    }

    public interface Handler {
        void invoke(Object target, Object message);
    }
}
