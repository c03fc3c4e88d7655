/*
 * Navigation bar setter for windows styled only through window flags and system UI visibility
 * bits. The window field and the status bar setter come unchanged from LegacyStatusBarStyle.
 */
package ui;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Adds navigation bar handling to the inherited status bar behaviour; setAppearanceLightNavigationBars
 * toggles the light navigation bar bit.
 */
public final class LegacyNavigationBarStyle extends LegacyStatusBarStyle {
    @Override
    public final void setAppearanceLightNavigationBars(boolean isEnable) {
        if (isEnable) {
            // The light navigation bar bit only takes effect when the window draws the system bar
            // backgrounds and the navigation bar is not translucent, so both window flags are set
            // first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                    decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );
        } else {
            // Disabling clears only the bit; the window flags changed when enabling stay as they
            // are.
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                    decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );
        }
    }

    public LegacyNavigationBarStyle(Window window) {
        super(window);
    }
}
