// Stands in for the Flutter engine's locale string attribute.
package io.flutter.view;

/**
 * A locale span: its range is in language locale, a BCP 47 tag.
 */
public class LocaleStringAttribute extends StringAttribute {
    public String locale;

    public LocaleStringAttribute(int start, int end, String languageTag) {
        super(start, end, Type.LOCALE);
        this.locale = languageTag;
    }
}
