/*
 * Immutable holder for a device's serial port count and whether it is opened and uses flow
 * control.
 */
package ch34x;

public final class PortState {
    public final int portCount;
    public final boolean opened;
    public final boolean flowControl;

    public PortState(int portCount, boolean opened, boolean flowControl) {
        this.portCount = portCount;
        this.opened = opened;
        this.flowControl = flowControl;
    }
}
