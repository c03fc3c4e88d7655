/*
 * Wires one SerialMethodHandler to Flutter. registerWith builds the handler's shared state and
 * stores the handler in UsbSerialManager's lifecycle holder, where HostActivity.onDestroy reads
 * its reading flag. It then binds the handler to a JSON method channel. The event channel is
 * served by hand: listen and cancel swap the channel's pending task and cancel the one they
 * replace, then point the handler's sink at the new task.
 */
package io.flutter.plugins;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.usb.UsbSerialManager;
import ch34x.ChipInfo;
import ch34x.SerialMethodHandler;
import common.util.Holder;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.JsonMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import task.Delivery;
import task.PendingTask;

/**
 * Registers the app's plug-ins with the engine: the CH34x serial plug-in on its method channel and
 * its event channel.
 */
public final class GeneratedPluginRegistrant {
    public static final String METHOD_CHANNEL = "ch34x_serial";
    public static final String EVENT_CHANNEL = "ch34x_serial/events";

    public static void registerWith(FlutterEngine engine) {
        SerialMethodHandler handler = new SerialMethodHandler();
        // A concurrent key set, since ReadLoop reads it from its own thread.
        handler.openedDevices = ConcurrentHashMap.newKeySet();
        handler.readingFlag = new AtomicBoolean(false);
        handler.activity = engine.context;
        UsbSerialManager.getInstance().lifecycleObserver = new Holder(0, handler);
        JsonMethodCodec codec = new JsonMethodCodec();
        new MethodChannel(engine.messenger, METHOD_CHANNEL, codec).setMethodCallHandler(handler);

        // The event channel: listen makes a new pending task the handler's sink, cancel ends it.
        ChipInfo events = new ChipInfo(0);
        events.delivery = new Delivery(EVENT_CHANNEL, (target, message) -> engine.messenger.send((String) target, (String) message), codec);
        engine.messenger.setHandler(EVENT_CHANNEL, (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if ("listen".equals(call.method) || "cancel".equals(call.method)) {
                PendingTask task = "listen".equals(call.method) ? new PendingTask(events) : null;
                // getAndSet makes the swap atomic, so a second listen cancels the earlier task,
                // and a cancel stores null, leaving the handler without a sink.
                PendingTask old = (PendingTask) events.pending.getAndSet(task);
                if (old != null) {
                    old.cancelled.set(true);
                }
                handler.eventSink = task;
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else {
                // Any other method gets a null reply, which a Flutter channel reads as not
                // implemented.
                reply.reply(null);
            }
        });
    }
}
