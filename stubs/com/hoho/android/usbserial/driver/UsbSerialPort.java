// Replacement for the usb-serial library's port (the library is not served by any registry here):
// a CDC ACM port over Android's UsbDeviceConnection. Writes go out on the bulk OUT endpoint, reads
// come through a UsbRequest on the bulk IN endpoint, line settings and DTR/RTS are CDC control requests.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {
    private static final int CDC_COMM_CLASS = 2;
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;
    private int controlIndex;
    private boolean dtr;
    private boolean rts;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** Claims the CDC interfaces and makes the read request on the bulk IN endpoint. */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Already open");
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == CDC_COMM_CLASS) {
                controlIndex = usbInterface.getId();
            } else if (usbInterface.getInterfaceClass() != UsbSerialProber.CDC_DATA_CLASS) {
                continue;
            }
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim interface " + usbInterface.getId());
            }
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("No bulk endpoints");
        }
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, readEndpoint)) {
            throw new IOException("Could not start reading");
        }
        this.connection = connection;
    }

    /** Ends a waiting read, then releases the interfaces and closes the connection. */
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        readRequest.close();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
        connection.close();
        connection = null;
    }

    public boolean isOpen() {
        return connection != null;
    }

    /** The plugin reads through a single request, so the queue settings change nothing here. */
    public void setReadQueue(int count, int bufferSize) {
    }

    /**
     * Waits until the device sends a byte and puts it at the start of dest. Each request asks for
     * one byte, so whatever the device sent is handed on however short; the wait has no time limit.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection conn = connection;
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (conn == null || !readRequest.queue(buffer, 1) || conn.requestWait() != readRequest) {
            throw new IOException("Connection closed");
        }
        return buffer.position();
    }

    public void write(byte[] src, int timeout) throws IOException {
        int written = requireConnection().bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (written != src.length) {
            throw new IOException("Write failed: " + written + " of " + src.length + " bytes sent");
        }
    }

    /** SET_LINE_CODING: baud, stop bits (0 for one, 2 for two), parity, data bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        control(SET_LINE_CODING, 0, lineCoding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        sendControlLines();
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        sendControlLines();
    }

    /** SET_CONTROL_LINE_STATE: bit 0 DTR, bit 1 RTS. */
    private void sendControlLines() throws IOException {
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void control(int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (requireConnection().controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, controlIndex, data, length, 5000) < 0) {
            throw new IOException("Control request " + request + " failed");
        }
    }

    private UsbDeviceConnection requireConnection() throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
        return connection;
    }
}
