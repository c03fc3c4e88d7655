package internal;

import function.Supplier;

/**
 * The initializer that LazyValue keeps until its first read.
 */
public interface LazyInit extends Supplier {
}
