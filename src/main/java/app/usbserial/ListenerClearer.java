package app.usbserial;

import channel.StreamHandler;
import channel.StreamSink;
import dispatch.PostedCall;
import serialio.IoManager;

/**
 * Kind 0 handles the input channel, kind 1 the devices channel, kind 2 listens to the IO manager
 * of the open port.
 */
public final class ListenerClearer implements StreamHandler, IoManager.Listener {
    public final int kind;
    public final UsbSerialChannel plugin;
    public ListenerClearer(UsbSerialChannel plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    /**
     * Kind 0 drops the input sink and any other kind drops the devices sink.
     */
    public void clear() {
        switch (this.kind) {
            case 0:
                plugin.inputSink = null;
                return;
            default:
                plugin.devicesSink = null;
        }
    }

    /** Kind 0 keeps the input sink and any other kind keeps the devices sink. */
    @Override
    public void onListen(Object arguments, StreamSink sink) {
        switch (this.kind) {
            case 0:
                plugin.inputSink = sink;
                return;
            default:
                plugin.devicesSink = sink;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        clear();
    }

    /** Runs on the read thread: the bytes reach the input sink on the main thread. */
    @Override
    public void onNewData(byte[] data) {
        plugin.mainHandler.post(new PostedCall(0, plugin, data));
    }

    /** A read error while the port is closing is not reported. */
    @Override
    public void onRunError(Exception e) {
        if (!plugin.closing) {
            plugin.mainHandler.post(new PostedCall(1, plugin, String.valueOf(e.getMessage())));
        }
    }
}
