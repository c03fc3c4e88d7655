package method;

import cache.DeviceStateCache;

/**
 * Answers one method-channel call through its result.
 */
public interface MethodHandler {
    void onMethodCall(DeviceStateCache call, CallResult result);

    interface CallResult {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }
}
