/*
 * Port operation that sets one modem control line of the open port to the stored level: kind 0
 * drives DTR and any other kind drives RTS. requirePort throws NotOpenException when no port is
 * open.
 */
package app.usbserial;

import java.io.IOException;

public final class SignalOperation implements PortOperation {
    public final int kind;
    public final UsbSerialChannel plugin;
    public final boolean enabled;

    /**调用setDTR setRTS*/
    public SignalOperation(UsbSerialChannel plugin, boolean enabled, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.enabled = enabled;
    }

    @Override
    public final void run() throws IOException, NotOpenException {
        switch (this.kind) {
            case 0:
                plugin.requirePort().setDTR(this.enabled);
                return;
            default:
                plugin.requirePort().setRTS(this.enabled);
        }
    }
}
