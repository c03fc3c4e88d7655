/*
 * Runs UartUtils window helpers and the system bar style classes against a Robolectric activity of
 * 360x640dp at xhdpi. Every test starts with the decor view's low-profile bit set, so each
 * expectation also proves that the code under test changes only its own visibility bits. The tests
 * cover immersive mode on the current API and on API 29, the legacy status and navigation bar
 * styles, and the insets controller style. They also check that updateDisplayMetrics reports the
 * activity window's pixel bounds and density, and that it rejects inverted bounds supplied through
 * a proxied WindowManager.
 */
package ui;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.uart.UartUtils;
import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WindowTest {
    /**
     * Unrelated flag seeded by setUp that every style call must leave in place.
     */
    static final int LOW = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    BoundsActivity activity;
    Window window;
    View decor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BoundsActivity.class).setup().get();
        window = activity.getWindow();
        decor = window.getDecorView();
        decor.setSystemUiVisibility(LOW);
    }

    int bits() {
        return decor.getSystemUiVisibility();
    }

    @Test
    public void immersiveModeSetsDecorFitting() {
        UartUtils.setImmersiveMode(window, false);
        // Here false turns decor fitting off and true turns it back on.
        assertFalse(window.decorFitsSystemWindows());
        UartUtils.setImmersiveMode(window, true);
        assertTrue(window.decorFitsSystemWindows());
    }

    @Test
    public void immersiveModeBelowApi30TogglesLayoutFlags() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is patched and restored in finally to keep other tests
        // on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            UartUtils.setImmersiveMode(window, false);
            // Below API 30, false adds the three layout flags to the visibility bits, and true
            // clears exactly those three.
            assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | LOW, bits());
            UartUtils.setImmersiveMode(window, true);
            assertEquals(LOW, bits());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void legacyStatusBar() {
        // The window starts translucent; enabling light status bars must clear that flag, set
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and add bit 0x2000.
        window.addFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
        LegacyStatusBarStyle style = new LegacyStatusBarStyle(window);
        style.setAppearanceLightStatusBars(true);
        int flags = window.getAttributes().flags;
        assertEquals(0, flags & LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertNotEquals(0, flags & LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        assertEquals(0x2000 | LOW, bits());
        // Disabling removes only bit 0x2000.
        style.setAppearanceLightStatusBars(false);
        assertEquals(LOW, bits());
    }

    @Test
    public void legacyNavigationBarKeepsWindowFlagsOnDisable() {
        window.addFlags(LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        LegacyNavigationBarStyle style = new LegacyNavigationBarStyle(window);
        style.setAppearanceLightNavigationBars(true);
        assertEquals(0x10 | LOW, bits());
        assertEquals(0, window.getAttributes().flags & LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Disabling clears bit 0x10 but keeps the window flags that enabling set.
        style.setAppearanceLightNavigationBars(false);
        assertEquals(LOW, bits());
        assertNotEquals(0, window.getAttributes().flags & LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    @Test
    public void insetsControllerStyleSetsBitsAndAppearance() {
        // The style keeps the visibility bits and the controller's appearance in step for each bar
        // on its own: 0x2000 with light status bars, 0x10 with light navigation bars.
        InsetsControllerStyle style = new InsetsControllerStyle(window);
        var controller = window.getInsetsController();
        style.setAppearanceLightStatusBars(true);
        style.setAppearanceLightNavigationBars(true);
        assertEquals(0x2010 | LOW, bits());
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS, controller.getSystemBarsAppearance());
        style.setAppearanceLightStatusBars(false);
        assertEquals(0x10 | LOW, bits());
        assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, controller.getSystemBarsAppearance());
        style.setAppearanceLightNavigationBars(false);
        assertEquals(LOW, bits());
        assertEquals(0, controller.getSystemBarsAppearance());
    }

    /**
     * Once bounds is set, the activity's WindowManager becomes a proxy that answers
     * getMaximumWindowMetrics with those bounds and empty insets and passes every other call to
     * the real service.
     */
    public static class BoundsActivity extends Activity {
        Rect bounds;

        @Override
        public Object getSystemService(String name) {
            Object service = super.getSystemService(name);
            // Without bounds, or for any other service, the real service is returned.
            if (bounds == null || !Context.WINDOW_SERVICE.equals(name)) {
                return service;
            }
            return Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {WindowManager.class},
                    (proxy, method, args) -> method.getName().equals("getMaximumWindowMetrics")
                            ? new WindowMetrics(bounds, new WindowInsets.Builder().build())
                            : method.invoke(service, args));
        }
    }

    @Test
    public void reportsWindowBoundsAndDensityOfTheActivity() {
        FlutterEngine engine = new FlutterEngine(activity);
        // A context that wraps only the application has no activity, so nothing is reported and
        // density stays at its initial 0.
        UartUtils.updateDisplayMetrics(new ContextWrapper(activity.getApplication()), engine);
        assertEquals(0f, engine.flutterJNI.density, 0f);
        // Nested wrappers are unwrapped down to the activity: 360x640dp at xhdpi density 2 gives
        // 720x1280 pixels.
        UartUtils.updateDisplayMetrics(new ContextWrapper(new ContextWrapper(activity)), engine);
        assertEquals(720f, engine.flutterJNI.width, 0f);
        assertEquals(1280f, engine.flutterJNI.height, 0f);
        assertEquals(2f, engine.flutterJNI.density, 0f);
    }

    @Test
    public void invertedBoundsFail() {
        FlutterEngine engine = new FlutterEngine(activity);
        // Left 5 lies beyond right 1, and the second case has top 9 below bottom 2; each must fail
        // with its own message.
        activity.bounds = new Rect(5, 0, 1, 10);
        var e = assertThrows(IllegalArgumentException.class,
                () -> UartUtils.updateDisplayMetrics(activity, engine));
        assertEquals("Left must be less than or equal to right, left: 5, right: 1", e.getMessage());
        activity.bounds = new Rect(0, 9, 5, 2);
        e = assertThrows(IllegalArgumentException.class, () -> UartUtils.updateDisplayMetrics(activity, engine));
        assertEquals("top must be less than or equal to bottom, top: 9, bottom: 2", e.getMessage());
        // Neither rejected call reports anything, so density is still 0.
        assertEquals(0f, engine.flutterJNI.density, 0f);
    }
}
