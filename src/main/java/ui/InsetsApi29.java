package ui;

import android.graphics.Insets;
import android.graphics.Rect;

/**
 * API 29 reads the system window insets as one Insets value.
 */
public class InsetsApi29 extends InsetsApi28 {
    @Override
    public DisplayMetricsProvider create() {
        return insets -> {
            Insets bars = insets.getSystemWindowInsets();
            return new Rect(bars.left, bars.top, bars.right, bars.bottom);
        };
    }
}
