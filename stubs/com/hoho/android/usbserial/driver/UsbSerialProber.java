// Replacement for the usb-serial library's prober (the library is not served by any registry here),
// written from the plugin's calls: it finds the attached devices that carry a CDC data interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    static final int CDC_DATA_CLASS = 10;

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == CDC_DATA_CLASS) {
                    drivers.add(new UsbSerialDriver(device));
                    break;
                }
            }
        }
        return drivers;
    }
}
