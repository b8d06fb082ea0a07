package serialio;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The state shared by the two IoLoop threads of an open port. openPort moves the state from
 * STOPPED through STARTING to RUNNING; closePort clears the listener under this object's monitor and
 * moves RUNNING to STOPPING.
 */
public final class IoManager {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public final UsbSerialPort port;
    public Listener listener;
    public final AtomicReference<IoState> state = new AtomicReference<>(IoState.STOPPED);
    public final Object lock = new Object();
    public final ByteBuffer readBuffer = ByteBuffer.allocate(4096);
    public CountDownLatch startLatch;

    public IoManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** True while the loops are to go on. */
    boolean active() {
        IoState now = state.get();
        return now == IoState.STARTING || now == IoState.RUNNING;
    }
}
