package common.util;

/**
 * Holds value for the role that kind names.
 */
public final class Holder {
    public final int kind;
    public final Object value;

    public Holder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
