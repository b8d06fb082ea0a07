package app.usbserial;

public final class ListenerClearer {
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
}
