// Stands in for the Flutter engine's class io.flutter.view.m (an accessibility string attribute).
package io.flutter.view;

/**
 * A span of a string: characters a (inclusive) to b (exclusive) carry type c.
 */
public class m {
    public enum Type { SPELLOUT, LOCALE }

    public int a;
    public int b;
    public Object c;

    public m(int start, int end, Object type) {
        this.a = start;
        this.b = end;
        this.c = type;
    }
}
