package androidx.lifecycle;

/**
 * Holds c for the role that kind names.
 */
public final class n_2 {
    public final int kind;
    public final Object c;

    public n_2(int kind, Object c) {
        this.kind = kind;
        this.c = c;
    }
}
