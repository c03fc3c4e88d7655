package host;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import app.uart.UartUtils;
import app.usb.UsbSerialManager;
import ch34x.SerialMethodHandler;
import com.example.huichang_result.HuichangApplication;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's activity: runs the Flutter engine and registers the plug-ins with it.
 */
public class HostActivity extends Activity {
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch after the app was left keeps the process, so Application.onCreate's init is gone.
        if (!UsbSerialManager.getInstance().receiverRegistered) {
            UsbSerialManager.getInstance().init((HuichangApplication) getApplication());
        }
        engine = new FlutterEngine(this);
        UartUtils.registerPlugins(engine);
        UartUtils.updateDisplayMetrics(this, engine);
    }

    /**
     * Stops this activity's plug-in from reading, waiting out a read in progress; ends the manager
     * only when the app is left: a recreation (a turn of the phone) keeps it.
     */
    @Override
    protected void onDestroy() {
        AtomicBoolean reading = (AtomicBoolean) ((SerialMethodHandler) UsbSerialManager.getInstance().lifecycleObserver.value).readingFlag;
        synchronized (reading) {
            reading.set(false);
        }
        if (isFinishing()) {
            UsbSerialManager.getInstance().close(getApplicationContext());
        }
        super.onDestroy();
    }
}
