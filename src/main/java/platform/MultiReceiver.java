/*
 * Feeds USB broadcasts into a UsbSerialChannel's state: a permission answer either starts the
 * stored open on the plugin's executor or answers the waiting call with PERMISSION_DENIED, and
 * attach or detach events go to the devices sink, with a detach of the open device queuing a port
 * close.
 */
package platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.usbserial.DeviceTask;
import app.usbserial.OpenTask;
import app.usbserial.UsbSerialChannel;
import dispatch.PostedCall;
import reply.CallReply;

import java.util.HashMap;

/**
 * Kind 3 takes the USB broadcasts for the UsbSerialChannel in target: the answer to its permission
 * request, and devices plugged in or out.
 */
public final class MultiReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public MultiReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 3:
                UsbSerialChannel plugin = (UsbSerialChannel) this.target;
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // String.valueOf turns a null action into "null", so the equals calls below cannot
                // throw.
                String action = String.valueOf(intent.getAction());
                if (action.equals("ru.poliv.usbserial.USB_PERMISSION")) {
                    // Taking and clearing pendingResult first means each waiting call is answered
                    // once; a repeated or unasked broadcast finds null and returns.
                    CallReply result = plugin.pendingResult;
                    plugin.pendingResult = null;
                    if (result == null) {
                        return;
                    }
                    // A missing granted extra counts as refused.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        plugin.executor.execute(new OpenTask(plugin, plugin.pendingDeviceId, plugin.pendingBaud, result, 1));
                    } else {
                        new PostedCall(3, result, "PERMISSION_DENIED").run();
                    }
                    return;
                }
                boolean attached = action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                // Other actions, and plug events without a device, are ignored.
                if ((!attached && !action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) || device == null) {
                    return;
                }
                if (plugin.devicesSink != null) {
                    HashMap event = new HashMap();
                    event.put("event", attached ? "attached" : "detached");
                    event.put("deviceId", device.getDeviceId());
                    plugin.devicesSink.success(event);
                }
                // Only the detach of the device whose port is open closes it, and the close goes
                // through the executor like the other port work.
                if (!attached && device.getDeviceId() == plugin.openedDeviceId) {
                    plugin.executor.execute(new DeviceTask(5, plugin));
                }
                return;
        }
    }
}
