/*
 * Checks each method-channel call of the plugin and its event channels against a device plugged
 * into Robolectric's USB manager, using the helpers of ExampleHost. Each test gets a fresh plugin
 * attached to its own Messenger, with Recorders listening on the input and devices channels. Tests
 * then call methods, send USB broadcasts or act on the port directly, and compare what the
 * Recorders got, awaiting on the main looper the answers that come later.
 */
package app.usbserial;

import static app.usbserial.ExampleHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import channel.Messenger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import plugin.PluginArguments;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialChannelTest {
    /** The open reply for the device that plugDevice makes. */
    private static final Map<String, Object> OPEN_INFO = Map.of("driver", "UsbSerialDriver", "vendorId", 0x2341, "productId", 0x0043);
    /**
     * A void call records one null; List.of does not accept null elements, hence singletonList.
     */
    private static final List<Object> NULL_REPLY = Collections.singletonList(null);
    /**
     * JUnit builds a new instance for each test, so every test has its own messenger, plugin and
     * recorders.
     */
    private final Messenger messenger = new Messenger();
    private UsbSerialChannel plugin;
    private final Recorder input = new Recorder("input");
    private final Recorder devices = new Recorder("devices");

    @Before
    public void attachPlugin() {
        plugin = attach(messenger);
        listen(messenger, "poliv_usb_serial/input", input);
        listen(messenger, "poliv_usb_serial/devices", devices);
    }

    private void open(UsbDevice device) throws InterruptedException {
        // Passes only if the first reply to open equals OPEN_INFO.
        assertEquals(OPEN_INFO,
                callAndWait(messenger, "open", "deviceId", device.getDeviceId(), "baud", 9600).received.get(0));
    }

    private void broadcast(String action, UsbDevice device, boolean granted) {
        // Both extras go on every broadcast; the receiver reads the granted flag only for the
        // permission action, so its value does not matter for plug events.
        context().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private static List<Thread> ioThreads() {
        // Threads are found by name, so ones left by other tests count too; callers compare
        // against a snapshot taken beforehand.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("IoManager_")).collect(Collectors.toList());
    }

    @Test
    public void listGivesEachSerialDevice() throws Exception {
        plugDevice(false);
        // The reply is a list of maps, one per device; the only plugged device comes first.
        Map<?, ?> map = (Map<?, ?>) ((List<?>) callAndWait(messenger, "list").received.get(0)).get(0);
        assertEquals(0x2341, map.get("vendorId"));
        assertEquals("Watering controller", map.get("productName"));
        assertEquals("Poliv", map.get("manufacturerName"));
        // The device was plugged without permission, and list still reports it.
        assertEquals(false, map.get("hasPermission"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // notImplemented is answered synchronously, so no await is needed.
        assertEquals(List.of("notImplemented"), call(messenger, "flash").received);
    }

    @Test
    public void openUnknownDeviceAnswersNoDevice() throws Exception {
        plugDevice(true);
        // No plugged device has id 7; the error carries no details.
        assertEquals(List.of("error NO_DEVICE"), callAndWait(messenger, "open", "deviceId", 7).received);
    }

    @Test
    public void openFailureAnswersOpenFailedAndHoldsNoPort() throws Exception {
        // A data interface with no endpoints makes the port's open throw IOException, whose class
        // name comes back as the details.
        plugDevice(true, new android.hardware.usb.UsbEndpoint[0]);
        assertEquals(List.of("error OPEN_FAILED IOException"), callAndWait(messenger, "open", "deviceId", 0).received);
        // A failed open leaves port null.
        assertNull(plugin.port);
    }

    @Test
    public void writeSendsBytesToDevice() throws Exception {
        open(plugDevice(true));
        assertEquals(NULL_REPLY, callAndWait(messenger, "write", "data", new byte[] {1, 2, 3}).received);
        byte[] sent = new byte[3];
        shadowOf(plugin.connection).readOutgoingData(sent);
        assertArrayEquals(new byte[] {1, 2, 3}, sent);
    }

    @Test
    public void lineSettingsAnswerNull() throws Exception {
        open(plugDevice(true));
        // A null baud is accepted and still answered with null.
        assertEquals(NULL_REPLY, callAndWait(messenger, "setBaud", "baud", null).received);
        assertEquals(NULL_REPLY, callAndWait(messenger, "setDTR", "value", true).received);
        assertEquals(NULL_REPLY, callAndWait(messenger, "setRTS", "value", false).received);
    }

    @Test
    public void closeEndsPortAndReadThreads() throws Exception {
        List<Thread> earlier = ioThreads();
        open(plugDevice(true));
        // Opening adds exactly two IoManager_ threads.
        assertEquals(earlier.size() + 2, ioThreads().size());
        assertEquals(NULL_REPLY, callAndWait(messenger, "close").received);
        assertEquals(List.of("error NOT_OPEN"), callAndWait(messenger, "write", "data", new byte[] {1}).received);
        // Holds once every IoManager_ thread still running was already there before open, that is
        // both new threads have ended.
        await(() -> earlier.containsAll(ioThreads()));
        // Closing through the plugin clears the IoManager listener, so the read that the close
        // ends sends no IO_ERROR to the input sink.
        assertTrue(input.received.isEmpty());
    }

    @Test
    public void deviceBytesReachInputSinkInOrder() throws Exception {
        open(plugDevice(true));
        shadowOf(plugin.connection).writeIncomingData(new byte[] {5, 6, 7});
        // Three bytes arrive as three events of one byte each, {5}, {6} and {7}, because every
        // read queues a one-byte request.
        await(() -> input.received.size() == 3);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new byte[] {(byte) (5 + i)}, (byte[]) input.received.get(i));
        }
    }

    @Test
    public void readErrorReachesInputSinkWhenNotClosing() throws Exception {
        open(plugDevice(true));
        // Closing the port directly, not through close, ends the waiting read with IOException
        // while the listener is still set, so onRunError reaches the input sink as IO_ERROR.
        plugin.port.close();
        await(() -> !input.received.isEmpty());
        assertEquals(List.of("error IO_ERROR"), input.received);
    }

    @Test
    public void cancelClearsSink() {
        // Cancel on the input channel clears only inputSink; devicesSink stays the recorder given
        // at attach.
        messenger.channels.get("poliv_usb_serial/input").streamHandler.onCancel(null);
        assertNull(plugin.inputSink);
        assertSame(devices, plugin.devicesSink);
    }

    @Test
    public void grantedPermissionOpens() throws Exception {
        UsbDevice device = plugDevice(false);
        // Without permission the open call stays unanswered until the permission broadcast.
        Recorder reply = call(messenger, "open", "deviceId", 0);
        broadcast("ru.poliv.usbserial.USB_PERMISSION", device, true);
        // The granted broadcast starts the open on the executor, which answers with OPEN_INFO.
        await(() -> !reply.received.isEmpty());
        assertEquals(OPEN_INFO, reply.received.get(0));
    }

    @Test
    public void refusedOrReplacedRequestAnswersPermissionDenied() throws Exception {
        UsbDevice device = plugDevice(false);
        Recorder first = call(messenger, "open", "deviceId", 0);
        // A second open while the first waits for permission answers the first with
        // PERMISSION_DENIED at once, before any await.
        Recorder second = call(messenger, "open", "deviceId", 0);
        assertEquals(List.of("error PERMISSION_DENIED"), first.received);
        // The refusal then answers the second call, the one the receiver takes from pendingResult.
        broadcast("ru.poliv.usbserial.USB_PERMISSION", device, false);
        await(() -> !second.received.isEmpty());
        assertEquals(List.of("error PERMISSION_DENIED"), second.received);
    }

    @Test
    public void plugEventsReachDevicesSinkAndDetachClosesPort() throws Exception {
        UsbDevice device = plugDevice(true);
        // Plug events are reported even with no port open; this device has id 0.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
        await(() -> devices.received.size() == 1);
        assertEquals(Map.of("event", "attached", "deviceId", 0), devices.received.get(0));
        open(device);
        // Detaching the open device also queues a close of its port.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
        await(() -> devices.received.size() == 2);
        assertEquals(Map.of("event", "detached", "deviceId", 0), devices.received.get(1));
        // The write finds the port closed and answers NOT_OPEN.
        assertEquals(List.of("error NOT_OPEN"), callAndWait(messenger, "write", "data", new byte[] {1}).received);
    }

    @Test
    public void detachClosesPortAfterQueuedWorkAndClearsHandlers() throws Exception {
        open(plugDevice(true));
        // The write is called before onDetached and still completes with a null reply.
        Recorder write = call(messenger, "write", "data", new byte[] {1});
        plugin.onDetached(new PluginArguments(context(), messenger, null));
        // Waits until the executor, shut down by onDetached, has finished all queued work.
        await(() -> plugin.executor.isTerminated() && !write.received.isEmpty());
        assertEquals(NULL_REPLY, write.received);
        // After detach the port is closed and both channels have their handlers removed.
        assertNull(plugin.port);
        assertNull(messenger.channels.get("poliv_usb_serial").callHandler);
        assertNull(messenger.channels.get("poliv_usb_serial/input").streamHandler);
    }
}
