/*
 * Runnable queued on the plugin's single-thread executor, so that openPort and its probing, device
 * open and thread start all run off the main thread. Both kinds call openPort with the same
 * arguments.
 */
package app.usbserial;

import reply.CallReply;

public final class OpenTask implements Runnable {
    public final int kind;

    public final UsbSerialChannel plugin;
    public final int deviceId;
    public final int baud;
    public final CallReply result;

    public OpenTask(UsbSerialChannel plugin, int deviceId, int baud, CallReply result, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.deviceId = deviceId;
        this.baud = baud;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                plugin.openPort(this.deviceId, this.baud, this.result);
                return;
            default:
                plugin.openPort(this.deviceId, this.baud, this.result);
        }
    }
}
