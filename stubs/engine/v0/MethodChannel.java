// Stand-in for the Flutter engine's method channel: decodes each call that arrives on the
// messenger, hands it to the handler and encodes the handler's one answer as the reply.
package v0;

import method.MethodHandler;

public final class MethodChannel {
    private final Messenger messenger;
    private final String name;
    private final JsonMethodCodec codec;

    public MethodChannel(Messenger messenger, String name, JsonMethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setMethodCallHandler(MethodHandler handler) {
        messenger.setHandler(name, (message, reply) -> handler.onMethodCall(codec.decodeMethodCall(message),
                new MethodHandler.CallResult() {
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
