// Stands in for the Flutter engine's class io.flutter.view.k_2 (a locale string attribute).
package io.flutter.view;

/**
 * A locale span: its range is in language d, a BCP 47 tag.
 */
public class k_2 extends m {
    public String d;

    public k_2(int start, int end, String languageTag) {
        super(start, end, Type.LOCALE);
        this.d = languageTag;
    }
}
