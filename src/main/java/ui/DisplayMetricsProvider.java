package ui;

import android.graphics.Rect;
import android.view.WindowInsets;

/**
 * Reads the parts of a window's metrics that differ by API level.
 */
public interface DisplayMetricsProvider {
    /**
     * The space the system bars take on each side of the window, in pixels.
     */
    Rect systemBarInsets(WindowInsets insets);
}
