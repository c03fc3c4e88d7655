package ui;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.WindowInsets;

/**
 * From API 30 the insets are asked for by type: the system bars.
 */
public class InsetsApi30 extends InsetsApi29 {
    @Override
    public DisplayMetricsProvider create() {
        return insets -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            return new Rect(bars.left, bars.top, bars.right, bars.bottom);
        };
    }
}
