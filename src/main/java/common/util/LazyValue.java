/*
 * Computes a value once, on first request, using double-checked locking. The volatile value starts
 * as UninitializedMarker.INSTANCE. The first getValue caller runs the initializer under the lock
 * and stores the result, and later reads return the field without locking.
 */
package common.util;

import function.Supplier;
import internal.LazyInit;

import java.io.Serializable;

public final class LazyValue implements Serializable {
    public volatile Object value;

    public LazyInit initializer;

    public final Object lock;


    public LazyValue(Supplier initializer) {
        // The Supplier argument must also be a LazyInit, or this cast throws ClassCastException.
        this.initializer = (LazyInit) initializer;
        this.value = UninitializedMarker.INSTANCE;
        this.lock = this;
    }

    public final Object getValue() {
        Object current = this.value;
        Object uninitialized = UninitializedMarker.INSTANCE;
        if (current != uninitialized) {
            return current;
        } else {
            Object result;
            synchronized (this.lock) {
                // Re-read under the lock because another thread may have stored the value after
                // the unlocked check.
                result = this.value;
                if (result == uninitialized) {
                    LazyInit init = this.initializer;
                    result = ((Supplier) init).get();
                    this.value = result;
                    this.initializer = null;
                }
            }
            return result;
        }
    }

    public String toString() {
        boolean initialized = this.value != UninitializedMarker.INSTANCE;
        return initialized ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
