// Stand-in for Android's SystemClock.sleep on the Robolectric host: the calling thread really
// sleeps, as on a device (Robolectric's own clock only moves its fake time forward, which would
// turn every polling loop of the app's USB threads into a busy loop). The rest of the clock stays
// Robolectric's.
package system;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleep extends ShadowPausedSystemClock {
    /**
     * Like Android: sleeps the whole time even when interrupted, and keeps the interrupt.
     */
    @Implementation
    protected static void sleep(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1_000_000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
