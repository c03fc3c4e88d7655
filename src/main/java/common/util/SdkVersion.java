package common.util;

import android.os.Build;

public final class SdkVersion {
    /**
     * The API level of the running platform, or null when it cannot be read (off a device).
     */
    public static final Integer VERSION = readVersion();

    private SdkVersion() {
    }

    private static Integer readVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            return null;
        }
    }
}
