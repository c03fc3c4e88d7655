/*
 * Exercises SerialMethodHandler under Robolectric. It covers building a SpannableString from text,
 * string attributes, a URL and a language tag, and reading, copying and trimming the interleaved
 * key/value array of a SerialEngine. It also checks where the flutter library file lives and how
 * formatted log lines are written. Handlers are prepared by assigning their fields directly, so
 * each test sets only the state its call reads.
 */
package ch34x;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import engine.SerialEngine;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

@RunWith(RobolectricTestRunner.class)
public class SerialMethodHandlerRolesTest {
    /**
     * Stores the text, the attribute list, the URL and the language tag in the fields activity,
     * readingFlag, engine and openedDevices, which buildSpannable reads in those four roles.
     */
    static SerialMethodHandler spannable(String text, Object spans, String url, String language) {
        SerialMethodHandler handler = new SerialMethodHandler();
        handler.activity = text;
        handler.readingFlag = spans;
        handler.engine = url;
        handler.openedDevices = language;
        return handler;
    }

    /**
     * Renders each span as start-end plus a detail: the TtsSpan type, the LocaleSpan locale, or
     * else the URLSpan URL, so any other span kind would fail the cast. Every entry ends in "; ",
     * so a text without spans gives an empty string.
     */
    static String describe(SpannableString text) {
        StringBuilder out = new StringBuilder();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            Object detail = span instanceof TtsSpan ? ((TtsSpan) span).getType()
                    : span instanceof LocaleSpan ? ((LocaleSpan) span).getLocale() : ((URLSpan) span).getURL();
            out.append(text.getSpanStart(span) + "-" + text.getSpanEnd(span) + " " + detail + "; ");
        }
        return out.toString();
    }

    @Test
    public void buildSpannableAddsRangedThenWholeTextSpans() {
        SpannableString text = spannable("hello world", Arrays.asList(new StringAttribute(0, 5, StringAttribute.Type.SPELLOUT),
                new LocaleStringAttribute(6, 11, "fr"), new StringAttribute(1, 2, null)), "https://x.test", "de").buildSpannable();
        // Ranged attributes come first, in list order, and the SPELLOUT range becomes a verbatim
        // TtsSpan. The attribute with a null type adds nothing. Then the URL and the language each
        // span the whole text, 0 to 11.
        assertEquals("0-5 android.type.verbatim; 6-11 fr; 0-11 https://x.test; 0-11 de; ", describe(text));
    }

    @Test
    public void buildSpannableWithoutOptions() {
        // Null text yields no result at all. Text with no attribute list and an empty URL and
        // language yields a string without spans.
        assertNull(spannable(null, null, null, null).buildSpannable());
        SpannableString text = spannable("abc", null, "", "").buildSpannable();
        assertEquals("", describe(text));
    }

    @Test
    public void engineEntries() {
        SerialEngine engine = new SerialEngine();
        // Pair i keeps its key at index 2i and its value at 2i+1; size counts pairs, not slots.
        engine.array = new Object[] {"k0", "v0", "k1", "v1", "k2", "v2"};
        engine.size = 3;
        SerialMethodHandler handler = new SerialMethodHandler(engine);
        // Index 2*1+1 = 3 holds "v1", so the second argument 1 selects the value.
        assertEquals("v1", handler.entryAt(1, 1));
        String[] pool = {"x", "x", "x", "x", "x"};
        // A pool with room is filled in place and returned: keys at 0 to 2, null right after the
        // last one, later slots untouched.
        assertSame(pool, handler.fillArgs(pool, 0));
        assertArrayEquals(new String[] {"k0", "k1", "k2", null, "x"}, pool);
        // A one-slot pool is too small, so a new array of the same component type, sized to
        // exactly three, is returned; selector 1 copies values instead of keys.
        Object[] grown = handler.fillArgs(new String[1], 1);
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new String[] {"v0", "v1", "v2"}, grown);
        // Removing pair 1 shifts pair 2 down into slots 2 and 3, nulls the freed tail slots 4 and
        // 5, and drops size from 3 to 2.
        handler.reset(1);
        assertEquals(2, engine.size);
        assertArrayEquals(new Object[] {"k0", "v0", "k2", "v2", null, null}, engine.array);
    }

    @Test
    public void libraryFile() {
        Context context = RuntimeEnvironment.getApplication();
        File file = new SerialMethodHandler().libraryFile(context);
        assertEquals("libflutter.so", file.getName());
        assertEquals(context.getDir("lib", Context.MODE_PRIVATE), file.getParentFile());
    }

    @Test
    public void logFormattedUsesUsLocaleAndNeedsEngine() {
        // A German default would print "1,50 1.234.567", so the expected "1.50 1,234,567" shows
        // formatting uses the US locale. The finally block restores the default for later tests.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            new SerialMethodHandler(new SerialEngine()).logFormatted("%.2f %,d", 1.5, 1234567);
            // Without an engine nothing is logged, which is why only one flutter entry is
            // expected.
            new SerialMethodHandler().logFormatted("no engine");
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals(1, ShadowLog.getLogsForTag("flutter").size());
        assertEquals("1.50 1,234,567", ShadowLog.getLogsForTag("flutter").get(0).msg);
    }
}
