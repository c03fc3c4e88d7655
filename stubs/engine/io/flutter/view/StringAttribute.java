// Stands in for the Flutter engine's accessibility string attribute.
package io.flutter.view;

/**
 * A span of a string: characters start (inclusive) to end (exclusive) carry type.
 */
public class StringAttribute {
    public enum Type { SPELLOUT, LOCALE }

    public int start;
    public int end;
    public Object type;

    public StringAttribute(int start, int end, Object type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
