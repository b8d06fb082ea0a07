package serialio;

import java.util.Arrays;

/** Kind 0 reads the port and hands on what it read; kind 1 waits until the manager stops. */
public final class IoLoop implements Runnable {
    public final int kind;
    public final IoManager manager;

    public IoLoop(IoManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.startLatch.countDown();
        switch (this.kind) {
            case 0:
                try {
                    while (manager.active()) {
                        // The wait has no time limit: closing the port ends it with an IOException.
                        int length = manager.port.read(manager.readBuffer.array(), 0);
                        IoManager.Listener listener = listener();
                        if (length > 0 && listener != null) {
                            listener.onNewData(Arrays.copyOf(manager.readBuffer.array(), length));
                        }
                    }
                } catch (Exception e) {
                    IoManager.Listener listener = listener();
                    if (listener != null) {
                        listener.onRunError(e);
                    }
                }
                return;
            default:
                synchronized (manager.lock) {
                    while (manager.active()) {
                        try {
                            manager.lock.wait();
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                }
        }
    }

    /** closePort clears the listener under the manager's monitor. */
    private IoManager.Listener listener() {
        synchronized (manager) {
            return manager.listener;
        }
    }
}
