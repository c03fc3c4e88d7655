package internal;

import function.BooleanSupplier;

/**
 * The initializer that LazyValue keeps until its first read.
 */
public interface LazyInit extends BooleanSupplier {
}
