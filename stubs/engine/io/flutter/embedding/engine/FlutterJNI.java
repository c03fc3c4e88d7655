// Stand-in for the Flutter engine's JNI bridge: keeps the display metrics it is given and writes
// the engine's log lines to the Android log.
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    public int displayId;
    public float width;
    public float height;
    public float density;

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        this.displayId = displayId;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public static void logMessage(String message) {
        Log.i("flutter", message);
    }
}
