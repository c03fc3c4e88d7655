package function;

/**
 * Supplies a value on demand; LazyValue calls it at most once.
 */
public interface Supplier {
    Object get();
}
