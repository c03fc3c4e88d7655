/*
 * Light status bar styling through window flags and the decor view's system UI visibility, for use
 * without a WindowInsetsController. LegacyNavigationBarStyle extends it to cover the navigation
 * bar.
 */
package ui;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.uart.UartUtils;

/**
 * Status bar style driven by setAppearanceLightStatusBars through the decor view's visibility bits;
 * only the light status bar bit is toggled.
 */
public class LegacyStatusBarStyle extends UartUtils {
    public final Window window;

    public LegacyStatusBarStyle(Window window) {
        this.window = window;
    }

    @Override
    public final void setAppearanceLightStatusBars(boolean isEnable) {
        if (isEnable) {
            // Enabling first clears the translucent status flag and turns on drawing of system bar
            // backgrounds, since the light status bar bit is honoured only under those flags.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                    decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
        } else {
            // Disabling removes only the light bit and leaves both window flags as they were set.
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                    decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
        }
    }
}
