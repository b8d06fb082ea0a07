/*
 * Lets the engine side list USB serial devices and drive one open port at a time. onAttached
 * builds a method channel, an input stream channel and a devices stream channel, and registers a
 * receiver for permission, attach and detach broadcasts. onCall answers list at once. It hands
 * open, close, write, baud and signal calls to a single-thread executor, so port work runs off the
 * main thread in arrival order. Results come back through mainHandler. The port, its connection
 * and its IoManager are shared fields that openPort sets and closePort clears.
 */
package app.usbserial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import channel.CallHandler;
import channel.Messenger;
import channel.PluginChannel;
import channel.StreamSink;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import compat.ContextHelper;
import dispatch.PostedCall;
import errors.Failures;
import platform.MultiReceiver;
import plugin.EnginePlugin;
import plugin.PluginArguments;
import reply.CallReply;
import serialio.IoLoop;
import serialio.IoManager;
import serialio.IoState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class UsbSerialChannel implements EnginePlugin, CallHandler {
    /**
     * Used when open or setBaud arrives without a baud argument.
     */
    static final int DEFAULT_BAUD = 115200;

    /**
     * Replies and stream events are posted here, because port work runs on the executor and on the
     * IO threads.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Context context;
    public PluginChannel methodChannel;
    public PluginChannel inputChannel;
    public PluginChannel devicesChannel;
    public UsbManager usbManager;
    public MultiReceiver usbReceiver;
    public UsbSerialPort port;
    public UsbDeviceConnection connection;
    public IoManager ioManager;
    /**
     * Has a single thread, so queued port calls never overlap, and a close queued after a write
     * runs after it.
     */
    public ExecutorService executor;

    // Pending permission-grant requests.
    public CallReply pendingResult;
    /**
     * Stored together with pendingResult when open must first ask for USB permission.
     */
    public int pendingDeviceId;
    public int pendingBaud;

    // open 与 关闭状态
    public volatile int openedDeviceId = -1;
    /**
     * closePort raises it before stopping the IO manager. ListenerClearer.onRunError reads it on
     * the read thread to hide errors caused by the shutdown.
     */
    public volatile boolean closing = false;

    public StreamSink inputSink;
    public StreamSink devicesSink;

    @Override
    public final void onAttached(PluginArguments binding) {
        this.context = (Context) binding.value;
        // "usb" is the value of Context.USB_SERVICE.
        this.usbManager = (UsbManager) this.context.getSystemService("usb");
        this.executor = Executors.newSingleThreadExecutor();

        Messenger messenger = (Messenger) binding.messenger;
        this.methodChannel = new PluginChannel(messenger, "poliv_usb_serial", 1);
        this.methodChannel.setCallHandler(this);

        // Carries the bytes from the open port. ListenerClearer kind 0 keeps its sink in
        // inputSink.
        this.inputChannel = new PluginChannel(messenger, "poliv_usb_serial/input", 0);
        this.inputChannel.setStreamHandler(new ListenerClearer(this, 0));

        this.devicesChannel = new PluginChannel(messenger, "poliv_usb_serial/devices", 0);
        // ListenerClearer kind 1 keeps this channel's sink in devicesSink.
        this.devicesChannel.setStreamHandler(new ListenerClearer(this, 1));

        this.usbReceiver = new MultiReceiver(3, this);
        // The custom permission action and the system attach and detach actions share one
        // receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.poliv.usbserial.USB_PERMISSION");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        // From Android 13, registration goes through ContextHelper. Older versions register
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextHelper.registerReceiver(context,usbReceiver, filter);
        }else{
            context.registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public final void onCall(PluginArguments call, final CallReply result) {
        int deviceId;
        switch ((String) call.value) {
            // Answered synchronously on the calling thread; listing needs no open port.
            case "list":
                List devices = new ArrayList();
                UsbSerialProber prober = UsbSerialProber.getDefaultProber();
                List<UsbSerialDriver> drivers = prober.findAllDrivers(this.usbManager);

                for (UsbSerialDriver driver : drivers) {
                    UsbDevice device = driver.getDevice();
                    HashMap map = new HashMap();
                    map.put("deviceId", device.getDeviceId());
                    map.put("vendorId", device.getVendorId());
                    map.put("productId", device.getProductId());
                    map.put("deviceName", device.getDeviceName());

                    // Reading the names can throw SecurityException without permission. If
                    // getProductName succeeds and getManufacturerName throws, productName keeps
                    // its value and only manufacturerName is null.
                    String productName = null;
                    String manufacturerName ;
                    try {
                        productName = device.getProductName();
                        manufacturerName = device.getManufacturerName();
                    } catch (SecurityException denied) {
                        manufacturerName = null;
                    }

                    map.put("productName", productName);
                    map.put("manufacturerName", manufacturerName);
                    map.put("driver", driver.getClass().getSimpleName());
                    // Tells the caller whether open will first have to ask for permission.
                    map.put("hasPermission", this.usbManager.hasPermission(device));
                    devices.add(map);
                }

                result.success(devices);
                return;
            case "open":
                Integer deviceIdArg = (Integer) call.argument("deviceId");
                Integer baudArg = (Integer) call.argument("baud");
                // A missing deviceId becomes -1, which findDriver matches only if a device has
                // that id, so the usual result is NO_DEVICE. A missing baud becomes 115200.
                deviceId = deviceIdArg != null ? deviceIdArg : -1;
                int baud = baudArg != null ? baudArg : DEFAULT_BAUD;
                UsbSerialDriver driver = this.findDriver(deviceId);
                if (driver == null) {
                    result.error("NO_DEVICE", "USB-устройство не найдено", null);
                    return;
                }

                UsbDevice device = driver.getDevice();
                if (!this.usbManager.hasPermission(device)) {
                    // Only one permission request is tracked. An earlier pending call is answered
                    // PERMISSION_DENIED so it is not left without a reply.
                    if (this.pendingResult != null) {
                        this.pendingResult.error("PERMISSION_DENIED", "Запрос разрешения прерван", null);
                    }

                    this.pendingResult = result;
                    this.pendingDeviceId = deviceId;
                    this.pendingBaud = baud;
                    Intent intent = new Intent("ru.poliv.usbserial.USB_PERMISSION");
                    // Restricting the intent to this package keeps the broadcast inside the app.
                    intent.setPackage(this.context.getPackageName());
                    int flags = 0;
                    // From Android 12 a mutability flag is required. The USB manager adds its
                    // result extras to this intent, so the intent must be mutable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_MUTABLE;
                    }
                    PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, intent, flags);
                    this.usbManager.requestPermission(device, pi);
                    // The call ends without an answer; its reply is held in pendingResult.
                    return;
                }

                // Permission is already held, so the open runs on the executor through OpenTask.
                this.executor.execute(new OpenTask(this, deviceId, baud, result, 0));
                return;
            case "close":
                // Queued like the other port calls, so it runs after any open or write already
                // waiting.
                this.executor.execute(new PostedCall(5, this, result));
                return;
            case "write":
                // The data argument must be a byte array. The write and its reply go through
                // CallbackTask kind 0.
                PortOperation writeOp = new WriteOperation(this, (byte[]) call.argument("data"), 0);
                this.executor.execute(new CallbackTask(this, writeOp, result, 0));
                return;
            case "setBaud":
                Integer newBaud = (Integer) call.argument("baud");
                // newBaud may be null, in which case WriteOperation uses the default.
                PortOperation baudOp = new WriteOperation(this, newBaud, 1);
                this.executor.execute(new CallbackTask(this, baudOp, result, 0));
                return;
            case "setDTR":
                // Any value other than Boolean.TRUE, including null, turns the line off.
                boolean dtr = Boolean.TRUE.equals(call.argument("value"));
                PortOperation dtrOp = new SignalOperation(this, dtr, 0);
                this.executor.execute(new CallbackTask(this, dtrOp, result, 0));
                return;
            case "setRTS":
                boolean rts = Boolean.TRUE.equals(call.argument("value"));
                PortOperation rtsOp = new SignalOperation(this, rts, 1);
                this.executor.execute(new CallbackTask(this, rtsOp, result, 0));
                return;
            default:
                result.notImplemented();
        }
    }

    @Override
    public final void onDetached(PluginArguments binding) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. It is
        // ignored so that detach continues.
        try {
            this.context.unregisterReceiver(this.usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Queued before shutdown, which still runs tasks already submitted but accepts no new
        // ones.
        this.executor.execute(new DeviceTask(5, this));
        this.executor.shutdown();
        this.methodChannel.setCallHandler(null);
        this.inputChannel.setStreamHandler(null);
        this.devicesChannel.setStreamHandler(null);
    }

    public final void closePort() {
        // Set before the IO manager stops, so read errors caused by the shutdown are not reported.
        this.closing = true;
        this.openedDeviceId = -1;
        if (this.ioManager != null) {
            synchronized(this.ioManager){
                // Detaching ListenerClearer before the stop request keeps further data and errors
                // from the manager away from the sinks.
                this.ioManager.listener = null;
            }
            IoManager manager = this.ioManager;
            AtomicReference<IoState> state = manager.state;
                // request a stop; retry while the manager is still running
                while(true){
                    // Only a RUNNING manager moves to STOPPING and has the waiters on its lock
                    // woken. A failed CAS is retried while the state still reads RUNNING, and any
                    // other state ends the loop with no change.
                    if(state.compareAndSet(IoState.RUNNING, IoState.STOPPING)){
                        synchronized(manager.lock){
                            manager.lock.notifyAll();
                        }
                       Log.i("d","Stop requested");
                       break;
                    }else if(state.get() == IoState.RUNNING){
                        continue;
                    }
                    break;
                }
            // The manager is dropped whether or not a stop was requested.
            this.ioManager = null;
        }

        boolean portClosed = false;
        if (this.port != null) {
            try {
                // Close errors are ignored so the fields are still cleared.
                this.port.close();
                portClosed = true;
            } catch (Exception ignored) {
            }

            this.port = null;
        }

        if (this.connection != null) {
            // After a successful port.close the connection is not closed here. It is closed
            // directly only when port.close threw.
            if (!portClosed) {
                this.connection.close();
            }

            this.connection = null;
        }

    }

    /**
     * Probes every attached device on each call. Returns the first driver whose device id matches,
     * or null when none does.
     */
    public final UsbSerialDriver findDriver(int deviceId) {
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        List<UsbSerialDriver> drivers = prober.findAllDrivers(this.usbManager);

        for (UsbSerialDriver driver : drivers) {
            if (driver.getDevice().getDeviceId() == deviceId) {
                return driver;
            }
        }

        return null;
    }

    /** Opens the device and reports the outcome on the main thread. */
    public final void openPort(int deviceId, int baud, final CallReply result) {
        // Runs on the executor through OpenTask. Any previous port is closed first, so opening
        // again replaces it.
        this.closePort();
        UsbSerialDriver driver = this.findDriver(deviceId);
        if (driver == null) {
            this.mainHandler.post(new DeviceTask(4, result));
            return;
        }

        UsbDeviceConnection conn = this.usbManager.openDevice(driver.getDevice());
        if (conn == null) {
            // A null connection while permission is held gives OPEN_FAILED. Without permission,
            // for example after it was revoked, it gives PERMISSION_DENIED.
            String code = this.usbManager.hasPermission(driver.getDevice())
                    ? "OPEN_FAILED"
                    : "PERMISSION_DENIED";
            this.mainHandler.post(new PostedCall(3, result, code));
            return;
        }

        // Only the driver's first port is used.
        UsbSerialPort usbPort = driver.getPorts().get(0);

        try {
            usbPort.open(conn);
            // Uses 8 data bits, 1 stop bit and parity constant 0.
            usbPort.setParameters(baud, 8, 1, 0);
        } catch (Exception openError) {
            // On failure the port and the connection are both closed. The reply gets OPEN_FAILED
            // through CallbackTask kind 2, with the exception's message and class name.
            try {
                usbPort.close();
            } catch (Exception ignored) {
            }

                conn.close();
                String msg = String.valueOf(openError.getMessage());
                this.mainHandler.post(new CallbackTask(result, msg, openError, 2));
            return;
        }

        // The shared state is set only after a successful open. Lowering closing means later read
        // errors are reported again.
        this.port = usbPort;
        this.connection = conn;
        this.openedDeviceId = deviceId;
        this.closing = false;
        // ListenerClearer kind 2 takes the manager's data and errors and posts them to the main
        // thread.
        IoManager manager = new IoManager(usbPort, new ListenerClearer(this, 2));
        this.ioManager = manager;
        // The read queue is sized to the manager's read buffer capacity.
        manager.port.setReadQueue(0, manager.readBuffer.capacity());
        AtomicReference<IoState> state = manager.state;
        do {
            // Only a STOPPED manager starts. It moves to STARTING and launches the read and write
            // IoLoop threads, and await blocks until the latch's count of two reaches zero.
            if (state.compareAndSet(IoState.STOPPED, IoState.STARTING)) {
                // start the read and write threads and wait until both run
                manager.startLatch = new CountDownLatch(2);
                new Thread(new IoLoop(manager, 0), IoManager.class.getSimpleName().concat("_read")).start();
                new Thread(new IoLoop(manager, 1), IoManager.class.getSimpleName().concat("_write")).start();
                try {
                    manager.startLatch.await();
                    state.set(IoState.RUNNING);
                } catch (InterruptedException interrupted) {
                    // If the wait is interrupted, the flag is restored and the state stays
                    // STARTING, yet the success reply below is still posted.
                    Thread.currentThread().interrupt();
                }

                // The success reply carries the driver class name, the vendor id and the product
                // id.
                HashMap info = new HashMap();
                info.put("driver", driver.getClass().getSimpleName());
                info.put("vendorId", driver.getDevice().getVendorId());
                info.put("productId", driver.getDevice().getProductId());
                this.mainHandler.post(new PostedCall(4, result, info));
                return;
            }
        } while (state.get() == IoState.STOPPED);
        Failures.fail("already started");
    }

    /** @throws NotOpenException when there is no open port. */
    public final UsbSerialPort requirePort () throws NotOpenException {
        UsbSerialPort usbPort = this.port;
        // A null port and a port that is no longer open both count as not open. CallbackTask turns
        // the exception into NOT_OPEN.
        if (usbPort == null || !usbPort.isOpen()) {
            throw new NotOpenException();
        } else {
            return usbPort;
        }
    }

}
