/*
 * Port operation for the open port. Kind 0 writes the stored bytes, and any other kind reapplies
 * the line settings with a new baud rate.
 */
package app.usbserial;

import java.io.IOException;
import java.io.Serializable;

public final class WriteOperation implements PortOperation {

    public final int kind;

    public final Serializable data;

    public final UsbSerialChannel plugin;

    /** kind 0 writes bytes, otherwise sets the baud rate. */
    public WriteOperation(UsbSerialChannel plugin, Serializable value, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.data = value;
    }

    @Override
    public final void run() throws IOException, NotOpenException {
        switch (this.kind) {
            case 0:
                byte[] bytes = (byte[]) this.data;
                // The write has a timeout of 5000 milliseconds.
                plugin.requirePort().write(bytes, 5000);
                return;

            default:
                Integer baud = (Integer) this.data;
                // A missing baud falls back to 115200. The framing stays 8 data bits, 1 stop bit
                // and parity 0, as in openPort.
                int baudRate = baud != null ? baud.intValue() : UsbSerialChannel.DEFAULT_BAUD;
                plugin.requirePort().setParameters(baudRate, 8, 1, 0);
        }
    }
}
