package span;

import io.flutter.view.StringAttribute;

public final class SpanTypeResolver {
    private SpanTypeResolver() {
    }

    /**
     * The ordinal of a span's type (0 spell-out, 1 locale); -1 for null or an unknown type.
     */
    public static int ordinalOf(Object type) {
        return type instanceof StringAttribute.Type ? ((StringAttribute.Type) type).ordinal() : -1;
    }
}
