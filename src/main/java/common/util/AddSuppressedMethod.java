package common.util;

import java.lang.reflect.Method;

public final class AddSuppressedMethod {
    /**
     * Throwable.addSuppressed(Throwable) looked up by reflection, or null where it is missing.
     */
    public static final Method METHOD = find();

    private AddSuppressedMethod() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
