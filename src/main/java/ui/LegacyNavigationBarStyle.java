package ui;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Adds navigation bar handling to the inherited status bar behaviour; onLowLatencyChanged toggles
 * bit 0x10.
 */
public final class LegacyNavigationBarStyle extends LegacyStatusBarStyle {
    @Override
    public final void onLowLatencyChanged(boolean isEnable) {
        if (isEnable) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                    decor.getSystemUiVisibility() | 0x10
            );
        } else {
            // Disabling only clears the bit; the window flags set when enabling stay set.
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                    decor.getSystemUiVisibility() & ~0x10
            );
        }
    }

    public LegacyNavigationBarStyle(Window window) {
        super(window);
    }
}
