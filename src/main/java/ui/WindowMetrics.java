package ui;

import android.app.Activity;
import android.os.Build;

import ui.DisplayMetricsProvider;
import ui.InsetsApi28;
import ui.InsetsApi29;
import ui.InsetsApi30;

/**
 * Chooses the metrics provider for the running API level.
 */
public final class WindowMetrics {
    public static final WindowMetrics INSTANCE = new WindowMetrics();

    private WindowMetrics() {
    }

    /**
     * The provider for the activity's windows; a null activity throws NullPointerException.
     */
    public DisplayMetricsProvider getProvider(Activity activity) {
        activity.getClass();
        InsetsApi28 factory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new InsetsApi30()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new InsetsApi29()
                : new InsetsApi28();
        return factory.create();
    }
}
