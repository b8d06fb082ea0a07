package app.usbserial;

import reply.CallReply;

/** Kind 4 answers NO_DEVICE to the reply in target; kind 5 closes the port of the channel in target. */
public final class DeviceTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeviceTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                ((CallReply) this.target).error("NO_DEVICE", "USB-устройство не найдено", null);
                return;
            case 5:
                ((UsbSerialChannel) this.target).closePort();
                return;
        }
    }
}
