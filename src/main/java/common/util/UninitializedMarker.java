package common.util;

/**
 * The value LazyValue holds until its initializer has run; compared by identity.
 */
public final class UninitializedMarker {
    public static final UninitializedMarker INSTANCE = new UninitializedMarker();

    private UninitializedMarker() {
    }
}
