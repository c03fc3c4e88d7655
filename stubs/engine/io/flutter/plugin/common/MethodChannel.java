// Stand-in for the Flutter engine's method channel: decodes each call that arrives on the
// messenger, hands it to the handler and encodes the handler's one answer as the reply.
package io.flutter.plugin.common;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final JsonMethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name, JsonMethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * Answers one method-channel call through its result.
     */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, (message, reply) -> handler.onMethodCall(codec.decodeMethodCall(message),
                new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String code, String errorMessage, Object details) {
                        reply.reply(codec.encodeErrorEnvelope(code, errorMessage, details));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                }));
    }
}
