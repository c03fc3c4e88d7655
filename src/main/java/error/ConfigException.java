/*
 * A checked exception with a message only; DeviceStateStore throws it when a device has no state
 * record.
 */
package error;

public final class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
