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
    public final UsbSerialChannel port;
    public ListenerClearer(UsbSerialChannel port, int i) {
        this.kind = i;
        this.port = port;
    }

    /**
     * Kind 0 drops the input sink and any other kind drops the devices sink.
     */
    public void clear() {
        switch (this.kind) {
            case 0:
                port.inputSink = null;
                return;
            default:
                port.devicesSink = null;
        }
    }

    /** Kind 0 keeps the input sink and any other kind keeps the devices sink. */
    @Override
    public void onListen(Object arguments, StreamSink sink) {
        switch (this.kind) {
            case 0:
                port.inputSink = sink;
                return;
            default:
                port.devicesSink = sink;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        clear();
    }

    /** Runs on the read thread: the bytes reach the input sink on the main thread. */
    @Override
    public void onNewData(byte[] data) {
        port.mainHandler.post(new PostedCall(0, port, data));
    }

    /** A read error while the port is closing is not reported. */
    @Override
    public void onRunError(Exception e) {
        if (!port.closing) {
            port.mainHandler.post(new PostedCall(1, port, String.valueOf(e.getMessage())));
        }
    }
}
