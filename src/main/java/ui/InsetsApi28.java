package ui;

import android.graphics.Rect;

/**
 * Up to API 28 the insets are read side by side from the window insets.
 */
public class InsetsApi28 {
    public DisplayMetricsProvider create() {
        return insets -> new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
