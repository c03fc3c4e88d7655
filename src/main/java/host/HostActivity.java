package host;

import android.app.Activity;
import android.os.Bundle;

import app.uart.UartUtils;
import app.usb.UsbSerialManager;
import v0.FlutterEngine;

/**
 * The app's activity: runs the Flutter engine and registers the plug-ins with it.
 */
public class HostActivity extends Activity {
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        UartUtils.registerPlugins(engine);
        UartUtils.updateDisplayMetrics(this, engine);
    }

    /** Ends the manager only when the app is left: a recreation (a turn of the phone) keeps it. */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            UsbSerialManager.getInstance().close(getApplicationContext());
        }
        super.onDestroy();
    }
}
