// Stand-in for the Flutter engine (not served by any registry here): the parts of it that the
// app's code uses, its JNI bridge and the binary messenger that the channels talk through.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterEngine {
    public final Context context;
    public final FlutterJNI flutterJNI = new FlutterJNI();
    public final BinaryMessenger messenger = new BinaryMessenger();

    public FlutterEngine(Context context) {
        this.context = context;
    }
}
