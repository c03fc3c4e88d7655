package common.util;

import java.io.Serializable;

/**
 * A failed result: holds the exception in place of a value, so UartUtils.throwOnFailure can
 * rethrow it.
 */
public final class ThrowableWrapper implements Serializable {
    public final Throwable exception;

    public ThrowableWrapper(Throwable exception) {
        this.exception = exception;
    }
}
