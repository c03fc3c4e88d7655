package ui;

import android.view.Window;

public final class WindowCompat {
    private WindowCompat() {
    }

    /**
     * API 30 and up: enable lets the decor fit the system windows (content inside the bars), as
     * clearing the layout flags does below API 30; disable lays the content out behind them.
     */
    public static void setImmersive(Window window, boolean enable) {
        window.setDecorFitsSystemWindows(enable);
    }
}
