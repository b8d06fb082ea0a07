package dispatch;

import app.usbserial.ReplyTask;
import app.usbserial.UsbSerialChannel;
import channel.StreamSink;
import reply.CallReply;

/**
 * Kinds 0 and 1 send the bytes or the read error in value to the input sink of the channel in
 * target, when one listens. Kind 3 answers the reply in target with the error code in value, kind 4
 * answers it with value. Kind 5 closes the port of the channel in target on the executor thread and
 * posts the null reply in value to the main handler.
 */
public final class PostedCall implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public PostedCall(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
            case 1:
                StreamSink sink = ((UsbSerialChannel) this.target).inputSink;
                if (sink == null) {
                    return;
                }
                if (this.kind == 0) {
                    sink.success(this.value);
                } else {
                    sink.error("IO_ERROR", (String) this.value, null);
                }
                return;
            case 3:
                String code = (String) this.value;
                String message = "PERMISSION_DENIED".equals(code)
                        ? "Нет разрешения на доступ к USB-устройству"
                        : "Не удалось открыть USB-устройство";
                ((CallReply) this.target).error(code, message, null);
                return;
            case 4:
                ((CallReply) this.target).success(this.value);
                return;
            case 5:
                UsbSerialChannel plugin = (UsbSerialChannel) this.target;
                plugin.closePort();
                plugin.mainHandler.post(new ReplyTask((CallReply) this.value, 0));
                return;
        }
    }
}
