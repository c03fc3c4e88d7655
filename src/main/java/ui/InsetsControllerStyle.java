package ui;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import insets.InsetsControllerHelper;
import app.uart.UartUtils;

/**
 * Applies each bar setting twice, through the decor view bits and through the window's insets
 * controller, so both carry the same state.
 */
public final class InsetsControllerStyle extends UartUtils {
    public final WindowInsetsController insetsController;
    public final Window window;

    public InsetsControllerStyle(Window window) {
        this.window = window;
        // Read once here; later calls always use this captured controller.
        this.insetsController = window.getInsetsController();
    }

    @Override
    public final void onLowLatencyChanged(boolean isEnable) {
        // Bit 0x10 and the controller's low-profile call change together; the disable branch
        // mirrors the enable branch.
        if (isEnable) {
            if (window != null) {
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() | 0x10
                );
            }
            InsetsControllerHelper.enableLowProfile(insetsController);
        } else {
            if (window != null) {
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() & ~0x10
                );
            }
            InsetsControllerHelper.disableLowProfile(insetsController);
        }
    }

    @Override
    public final void onDtrChanged(boolean isEnable) {
        // Bit 0x2000 and the controller's light status bar call change together, in the same order
        // as onLowLatencyChanged.
        if (isEnable) {
            if (window != null) {
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() | 0x2000
                );
            }
            InsetsControllerHelper.enableLightStatusBar(insetsController);
        } else {
            if (window != null) {
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() & ~0x2000
                );
            }
            InsetsControllerHelper.disableLightStatusBar(insetsController);
        }
    }
}
