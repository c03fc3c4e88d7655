// The console that stands in for what cannot run here: the Dart side of the app, Android's USB
// system and the chip's far end. Starts Robolectric, which starts the app as Android does, then
// reads commands from standard input, one a line, until the input ends.
package console;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Console {
    public static void main(String[] args) {
        // Robolectric reads its class path from java.class.path; under Maven's exec:java the
        // project's classes are only on the context class loader.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
            StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
            for (URL url : loader.getURLs()) {
                path.append(File.pathSeparator).append(url.getPath());
            }
            System.setProperty("java.class.path", path.toString());
        }
        Result result = JUnitCore.runClasses(ConsoleSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
