/*
 * Light status and navigation bar styling for windows that provide a WindowInsetsController. Each
 * setter flips the matching legacy light flag in the decor view's system UI visibility and also
 * calls InsetsControllerHelper with the controller, so both mechanisms carry the same state.
 */
package ui;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import insets.InsetsControllerHelper;
import app.uart.UartUtils;

public final class InsetsControllerStyle extends UartUtils {
    public final WindowInsetsController insetsController;
    public final Window window;

    public InsetsControllerStyle(Window window) {
        this.window = window;
        // Fetched once; every setter passes this same controller to InsetsControllerHelper.
        this.insetsController = window.getInsetsController();
    }

    @Override
    public final void setAppearanceLightNavigationBars(boolean isEnable) {
        // The light navigation bar bit and the controller's call change together; the disable branch
        // mirrors the enable branch.
        if (isEnable) {
            if (window != null) {
                View decor = window.getDecorView();
                // OR sets only the light navigation bar bit and leaves the other visibility flags
                // as they were.
                decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                );
            }
            InsetsControllerHelper.enableLightNavigationBar(insetsController);
        } else {
            if (window != null) {
                View decor = window.getDecorView();
                // AND with the complement clears only that bit.
                decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                );
            }
            InsetsControllerHelper.disableLightNavigationBar(insetsController);
        }
    }

    @Override
    public final void setAppearanceLightStatusBars(boolean isEnable) {
        // The light status bar bit and the controller's call change together, in the same order as
        // setAppearanceLightNavigationBars.
        if (isEnable) {
            if (window != null) {
                View decor = window.getDecorView();
                // Same bit handling as the navigation setter, applied to
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
                decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                );
            }
            InsetsControllerHelper.enableLightStatusBar(insetsController);
        } else {
            if (window != null) {
                View decor = window.getDecorView();
                // Clears only the light status bar bit before the controller is told to disable
                // it.
                decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                );
            }
            InsetsControllerHelper.disableLightStatusBar(insetsController);
        }
    }
}
