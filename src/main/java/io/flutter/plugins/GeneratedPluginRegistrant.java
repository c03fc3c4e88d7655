package io.flutter.plugins;

import common.util.Holder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.usb.UsbSerialManager;
import cache.DeviceStateCache;
import ch34x.ChipInfo;
import ch34x.SerialMethodHandler;
import task.Delivery;
import task.PendingTask;
import v0.FlutterEngine;
import v0.JsonMethodCodec;
import v0.MethodChannel;

/**
 * Registers the app's plug-ins with the engine: the CH34x serial plug-in on its method channel and
 * its event channel.
 */
public final class GeneratedPluginRegistrant {
    public static final String METHOD_CHANNEL = "ch34x_serial";
    public static final String EVENT_CHANNEL = "ch34x_serial/events";

    public static void registerWith(FlutterEngine engine) {
        SerialMethodHandler handler = new SerialMethodHandler();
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
            DeviceStateCache call = codec.decodeMethodCall(message);
            if ("listen".equals(call.method) || "cancel".equals(call.method)) {
                PendingTask task = "listen".equals(call.method) ? new PendingTask(events) : null;
                PendingTask old = (PendingTask) events.pending.getAndSet(task);
                if (old != null) {
                    old.cancelled.set(true);
                }
                handler.serialPort = task;
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else {
                reply.reply(null);
            }
        });
    }
}
