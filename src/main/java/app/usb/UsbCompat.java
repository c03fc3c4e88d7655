/*
 * Static one-line wrappers around Android framework calls used by the USB serial and UI code: sRGB
 * color space lookup, waiting for and queueing USB requests, language ranges, receiver
 * registration and the autofill flag.
 */
package app.usb;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;
import android.view.View;

import com.example.huichang_result.HuichangApplication;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import ui.RootView;

public abstract class UsbCompat {
    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static UsbRequest waitForRequest(UsbDeviceConnection usbDeviceConnection) throws TimeoutException {
        // Blocks for at most 100 ms; if no queued request completes in that time, requestWait
        // throws TimeoutException instead of returning.
        return usbDeviceConnection.requestWait(100L);
    }

    public static Locale.LanguageRange newLanguageRange(String str) {
        return new Locale.LanguageRange(str);
    }

    public static void noop() {
    }

    public static void queueRequest(UsbRequest usbRequest, ByteBuffer byteBuffer) {
        usbRequest.queue(byteBuffer);
    }

    public static void registerReceiver(HuichangApplication huichangApplication, UsbReceiver usbReceiver, IntentFilter intentFilter) {
        // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver, while system
        // broadcasts such as USB attach and detach are still delivered.
        huichangApplication.registerReceiver(usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void enableAutofill(RootView rootView) {
        rootView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
