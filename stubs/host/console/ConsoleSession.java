// The console's session under the Robolectric runner (see Console): HostActivity is started as
// Android starts it, and each command line plays the Dart side, the USB system or the chip's far
// end. Every reply and every delivered event is printed.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.HostActivity;
import standin.ChipBench;
import standin.ChipModel;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    private static final String EOF = "\u0000eof";
    private static final String HELP = String.join("\n",
            "METHOD {json args}       call the plug-in, e.g. openDevice {\"deviceName\":\"/dev/bus/usb/001/002\"}",
            "listen | cancel          listen to the event channel, or stop",
            "usbhost on|off           whether the phone reports USB host (on at start)",
            "attach MODEL             plug a chip in: ch340 ch342f ch9143 ch9114l ch346c_m0 ch346c_m1 ch346c_m2 unknown",
            "detach DEVICE            pull it out",
            "allow | deny             answer the pending USB permission request",
            "lines DEVICE PORT BITS   the far end's modem lines (DCD 1, DTR 2, RI 4, CTS 8; 0 drops all)",
            "farsend DEVICE PORT TEXT bytes arriving at the port from the far end",
            "chip DEVICE              what the chip has been told",
            "wait MS                  let the app run",
            "help | quit");

    private final Map<String, UsbDevice> attached = new HashMap<>();
    private DartSide dart;
    private int printed;

    @Test
    public void run() throws Exception {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        setUsbHost(true);
        dart = new DartSide(controller.get().engine);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("app started; type help");
        while (true) {
            String line = lines.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (line == null) {
                drain(0);
                continue;
            }
            if (line.equals(EOF) || line.trim().equals("quit")) {
                break;
            }
            if (!line.isBlank()) {
                System.out.println("> " + line);
                try {
                    execute(line.trim());
                } catch (Exception e) {
                    System.out.println("failed: " + e);
                }
                drain(50);
            }
        }
        drain(300);
        controller.get().finish();
        controller.pause().stop().destroy();
        drain(0);
        System.out.println("app ended");
    }

    private void execute(String line) throws Exception {
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "help" -> System.out.println(HELP);
            case "listen" -> dart.listen();
            case "cancel" -> dart.cancel();
            case "usbhost" -> setUsbHost(w[1].equals("on"));
            case "attach" -> {
                ChipModel model = ChipModel.byName(w[1]);
                if (model == null) {
                    System.out.println("no such model: " + w[1]);
                    return;
                }
                UsbDevice device = ChipBench.attach(model);
                attached.put(device.getDeviceName(), device);
                System.out.printf("attached %s %s vendorId=%d productId=%d%n", model.name(),
                        device.getDeviceName(), device.getVendorId(), device.getProductId());
            }
            case "detach" -> ChipBench.detach(device(w[1]));
            case "allow", "deny" -> {
                if (!ChipBench.answerPermission(w[0].equals("allow"))) {
                    System.out.println("no permission request is pending");
                }
            }
            case "lines" -> ChipBench.chip(device(w[1])).setModemLines(Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            case "farsend" -> ChipBench.chip(device(w[1])).sendFromFarEnd(Integer.parseInt(w[2]),
                    w[3].getBytes(StandardCharsets.UTF_8));
            case "chip" -> System.out.println(ChipBench.chip(device(w[1])).describe());
            case "wait" -> drain(Long.parseLong(w[1]));
            default -> {
                String[] call = line.split("\\s+", 2);
                JSONObject args = call.length > 1 ? new JSONObject(call[1]) : null;
                System.out.println(describe(call[0], dart.call(call[0], args)));
            }
        }
    }

    private UsbDevice device(String name) {
        UsbDevice device = attached.get(name);
        if (device == null) {
            throw new IllegalArgumentException("no attached device " + name);
        }
        return device;
    }

    private static String describe(String method, String reply) throws Exception {
        if (reply == null) {
            return method + ": not implemented";
        }
        JSONArray envelope = new JSONArray(reply);
        if (envelope.length() == 1) {
            return method + ": " + envelope.get(0);
        }
        return method + ": error " + envelope.get(0) + " " + envelope.get(1);
    }

    private void setUsbHost(boolean on) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, on);
    }

    /** Lets the app run for ms, printing each event as it is delivered. */
    private void drain(long ms) {
        dart.pump(ms);
        while (printed < dart.events.size()) {
            System.out.println("event " + dart.events.get(printed++));
        }
    }
}
