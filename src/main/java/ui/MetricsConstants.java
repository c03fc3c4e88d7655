package ui;

import android.view.Display;

public final class MetricsConstants {
    /** The display that metrics are reported for: the default one. */
    public static final int DEFAULT = Display.DEFAULT_DISPLAY;

    private MetricsConstants() {
    }
}
