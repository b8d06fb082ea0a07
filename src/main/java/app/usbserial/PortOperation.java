/*
 * One serial-port action, run on the executor by CallbackTask kind 0.
 */
package app.usbserial;

import java.io.IOException;

/**串口操作 单个回调接口*/
public interface PortOperation {
    void run() throws IOException, NotOpenException;
}
