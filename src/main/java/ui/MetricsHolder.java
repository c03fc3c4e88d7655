package ui;

/**
 * The holder of the display metrics settings; UartUtils.updateDisplayMetrics touches it before
 * reading MetricsConstants.
 */
public final class MetricsHolder {
    public static final MetricsHolder INSTANCE = new MetricsHolder();

    private MetricsHolder() {
    }
}
