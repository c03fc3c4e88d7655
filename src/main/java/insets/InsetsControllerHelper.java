/*
 * Toggles the light-status-bar and light-navigation-bar appearance flags on a window insets
 * controller. Each public method hands one flag to a single private setter.
 */
package insets;

import android.view.WindowInsetsController;

/**
 * Sets the controller's appearance to match the decor's light navigation bar and light status bar
 * bits. A null controller is ignored.
 */
public final class InsetsControllerHelper {
    private InsetsControllerHelper() {
    }

    public static void enableLightNavigationBar(WindowInsetsController controller) {
        setAppearance(controller, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, true);
    }

    public static void disableLightNavigationBar(WindowInsetsController controller) {
        setAppearance(controller, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, false);
    }

    public static void enableLightStatusBar(WindowInsetsController controller) {
        setAppearance(controller, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, true);
    }

    public static void disableLightStatusBar(WindowInsetsController controller) {
        setAppearance(controller, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, false);
    }

    private static void setAppearance(WindowInsetsController controller, int mask, boolean on) {
        if (controller != null) {
            // setSystemBarsAppearance(appearance, mask) changes only the bits in mask, so passing
            // the mask sets the flag and passing 0 clears it, while every other appearance flag
            // stays as it was.
            controller.setSystemBarsAppearance(on ? mask : 0, mask);
        }
    }
}
