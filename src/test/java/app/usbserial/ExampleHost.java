/*
 * Drives the plugin as its host would, under Robolectric. A CDC device is registered with the
 * shadowed UsbManager, the plugin is attached to a Messenger, Recorders listen on its two event
 * channels, and calls go straight into the method channel's handler. Since answers may be posted
 * to the main looper rather than given at once, await idles that looper until a condition over a
 * Recorder holds. The run lists devices, opens, writes, feeds bytes back from the device, closes
 * and detaches.
 */
package app.usbserial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import channel.Messenger;
import channel.StreamSink;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import plugin.PluginArguments;
import reply.CallReply;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The example: does the Flutter host's part for the plugin on Robolectric's Android and prints each
 * reply and event. Run it with {@code mvn test -Dtest=ExampleHost}. Tests reuse its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** A reply or event sink that records and prints what reaches it; off the main thread is marked. */
    static final class Recorder implements CallReply, StreamSink {
        final String label;
        /**
         * A CopyOnWriteArrayList, since values may be added from executor or read threads while
         * await reads the list from the test thread.
         */
        final List<Object> received = new CopyOnWriteArrayList<>();

        Recorder(String label) {
            this.label = label;
        }

        private void record(Object value) {
            boolean main = Looper.myLooper() == Looper.getMainLooper();
            // A value that arrives off the main thread is stored as text, so a test comparing
            // received with the expected values fails.
            received.add(main ? value : "off main thread: " + value);
            // Byte arrays go through Arrays.toString so their contents are printed rather than the
            // array's identity.
            System.out.println(label + " -> " + (value instanceof byte[] ? Arrays.toString((byte[]) value) : value));
        }

        @Override
        public void success(Object value) {
            record(value);
        }

        @Override
        public void error(String code, String message, Object details) {
            // Only the code and any details are recorded, as in "error NO_DEVICE" or "error
            // OPEN_FAILED IOException"; the message is just printed, so tests do not depend on its
            // wording.
            record("error " + code + (details == null ? "" : " " + details));
            System.out.println("    " + message);
        }

        @Override
        public void notImplemented() {
            record("notImplemented");
        }
    }

    /** Plugs a CDC ACM device (a control interface and a data interface with bulk IN and OUT) into Robolectric. */
    static UsbDevice plugDevice(boolean hasPermission) {
        // 0x81 is endpoint 1 with the IN bit 0x80 set and 0x02 is endpoint 2 OUT; type 2 is bulk
        // with 64-byte packets, the kind UsbSerialPort.open keeps.
        return plugDevice(hasPermission, new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0));
    }

    static UsbDevice plugDevice(boolean hasPermission, UsbEndpoint... dataEndpoints) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", 2, 2, 1);
        // The control interface (class 2) gets an interrupt endpoint (type 3); the port claims
        // this interface but takes no endpoint from it, since it keeps only bulk ones.
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, 3, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", 10, 0, 0);
        // An empty dataEndpoints array leaves the port without bulk endpoints, so its open throws
        // IOException.
        data.setEndpoints(dataEndpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0,
                "Poliv", "Watering controller", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides whether open can go ahead at once or must first wait for a
        // permission broadcast.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static UsbManager usbManager() {
        return (UsbManager) context().getSystemService(Context.USB_SERVICE);
    }

    /** Attaches the plugin as the engine does. */
    static UsbSerialChannel attach(Messenger messenger) {
        UsbSerialChannel plugin = new UsbSerialChannel();
        // The channels the plugin makes in onAttached enter messenger.channels, which is how
        // listen and call find their handlers by name.
        plugin.onAttached(new PluginArguments(context(), messenger, null));
        return plugin;
    }

    static void listen(Messenger messenger, String channel, StreamSink sink) {
        // The channel must already exist, so attach must come first; otherwise get returns null
        // and this throws NullPointerException.
        messenger.channels.get(channel).streamHandler.onListen(null, sink);
    }

    /** Calls a method on the plugin's method channel with key, value pairs as arguments. */
    static Recorder call(Messenger messenger, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // keysAndValues alternates key and value, so it needs an even length; an odd one throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Recorder reply = new Recorder(method);
        // The handler runs on the caller's thread; answers given synchronously, such as
        // notImplemented, are in received when this returns, while others need await.
        messenger.channels.get("poliv_usb_serial").callHandler.onCall(new PluginArguments(method, messenger, arguments), reply);
        return reply;
    }

    /** Runs the main looper until the condition holds: executor and read threads post their replies there. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 10 ms sleeps, so a condition that never holds fails after
        // roughly five seconds.
        for (int i = 0; i < 500; i++) {
            // Idling runs whatever was posted to the main looper, which is how posted replies and
            // events reach a Recorder.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static Recorder callAndWait(Messenger messenger, String method, Object... keysAndValues) throws InterruptedException {
        Recorder reply = call(messenger, method, keysAndValues);
        await(() -> !reply.received.isEmpty());
        return reply;
    }

    @Test
    public void run() throws Exception {
        UsbDevice device = plugDevice(true);
        Messenger messenger = new Messenger();
        UsbSerialChannel plugin = attach(messenger);
        Recorder input = new Recorder("input event");
        listen(messenger, "poliv_usb_serial/input", input);
        listen(messenger, "poliv_usb_serial/devices", new Recorder("devices event"));

        callAndWait(messenger, "list");
        // The device was plugged with permission, so open needs no permission broadcast.
        callAndWait(messenger, "open", "deviceId", device.getDeviceId(), "baud", 9600);
        callAndWait(messenger, "write", "data", "hello".getBytes());
        byte[] sent = new byte[5];
        // Reads the five bytes of "hello" that the write sent out to the device.
        shadowOf(plugin.connection).readOutgoingData(sent);
        System.out.println("device got " + new String(sent));
        shadowOf(plugin.connection).writeIncomingData("ok".getBytes());
        // The two bytes of "ok" come back as two input events, since each read asks for one byte.
        await(() -> input.received.size() == 2);
        callAndWait(messenger, "close");
        // onDetached must shut the executor down; otherwise awaitTermination waits the full five
        // seconds, returns false and the assertion fails.
        plugin.onDetached(new PluginArguments(context(), messenger, null));
        assertTrue(plugin.executor.awaitTermination(5, TimeUnit.SECONDS));
    }
}
