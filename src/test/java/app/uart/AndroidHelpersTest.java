/*
 * Robolectric tests pin down how UartUtils' reflection and failure helpers and UsbCompat's
 * platform wrappers behave. They check both the results and the log lines captured by ShadowLog.
 */
package app.uart;

import static org.junit.Assert.*;

import android.graphics.ColorSpace;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.usb.UsbCompat;
import common.util.ThrowableWrapper;
import ui.RootView;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {
    /**
     * Rethrows any throwable unchecked: the cast to the type parameter is erased, so a checked
     * exception can leave a lambda that declares none.
     */
    static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The message of the last entry logged under tag; it fails if nothing was logged there.
     */
    static String lastLog(String tag) {
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void validateReflection() {
        assertTrue(UartUtils.validateReflection("ok", () -> true));
        assertFalse(UartUtils.validateReflection("bad", () -> false));
        assertEquals("bad", lastLog("ReflectionGuard"));
    }

    @Test
    public void validateReflectionLogsMissingClassOrMethod() {
        // A missing class or method makes the check return false and log its kind with the label,
        // while any other exception propagates.
        assertFalse(UartUtils.validateReflection("c", () -> { throw sneaky(new ClassNotFoundException()); }));
        assertEquals("ClassNotFound: c", lastLog("ReflectionGuard"));
        assertFalse(UartUtils.validateReflection("m", () -> { throw sneaky(new NoSuchMethodException()); }));
        assertEquals("NoSuchMethod: m", lastLog("ReflectionGuard"));
        assertThrows(IllegalStateException.class,
                () -> UartUtils.validateReflection("x", () -> { throw new IllegalStateException(); }));
    }

    @Test
    public void returnTypeMatchesExactly() throws Exception {
        assertTrue(UartUtils.returnTypeMatches(Object.class.getMethod("toString"), () -> String.class));
        // The return type must match exactly: toString returns String, so its supertype
        // CharSequence fails.
        assertFalse(UartUtils.returnTypeMatches(Object.class.getMethod("toString"), () -> CharSequence.class));
    }

    @Test
    public void logReflectionError() {
        IllegalStateException runtime = new IllegalStateException();
        assertSame(runtime, assertThrows(IllegalStateException.class,
                () -> UartUtils.logReflectionError("f", new InvocationTargetException(runtime))));
        IOException checked = new IOException();
        // A checked cause is wrapped in a RuntimeException, while a runtime cause is rethrown
        // itself.
        assertSame(checked, assertThrows(RuntimeException.class,
                () -> UartUtils.logReflectionError("f", new InvocationTargetException(checked))).getCause());
        UartUtils.logReflectionError("g", new NoSuchMethodException());
        // A failure that is not an InvocationTargetException is only logged, at VERBOSE under the
        // Trace tag.
        var item = ShadowLog.getLogsForTag("Trace").get(0);
        assertEquals(Log.VERBOSE, item.type);
        assertEquals("Unable to call g via reflection", item.msg);
    }

    @Test
    public void throwOnFailure() {
        IOException failure = new IOException();
        assertSame(failure, assertThrows(IOException.class,
                () -> UartUtils.throwOnFailure(new ThrowableWrapper(failure))));
        // Null and ordinary values pass without throwing; only a ThrowableWrapper rethrows.
        UartUtils.throwOnFailure(null);
        UartUtils.throwOnFailure("value");
    }

    @Test
    public void addSuppressedSafe() {
        Exception main = new Exception();
        Exception other = new Exception();
        UartUtils.addSuppressedSafe(main, other);
        // Adding an exception to itself neither throws nor records it, so only other is kept, yet
        // a null still throws.
        UartUtils.addSuppressedSafe(main, main);
        assertArrayEquals(new Throwable[] {other}, main.getSuppressed());
        assertThrows(NullPointerException.class, () -> UartUtils.addSuppressedSafe(main, null));
    }

    @Test
    public void srgbColorSpace() {
        // The sRGB color space's id equals its Named ordinal.
        assertEquals(ColorSpace.Named.SRGB.ordinal(), UsbCompat.getSrgbColorSpace().getId());
    }

    @Test
    public void languageRange() {
        // The language range comes back lower-cased.
        assertEquals("de-ch", UsbCompat.newLanguageRange("de-CH").getRange());
    }

    @Test
    public void enableAutofill() {
        RootView view = new RootView(RuntimeEnvironment.getApplication());
        UsbCompat.enableAutofill(view);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());
    }
}
