/*
 * Example agent: it takes a device only when the vendor id equals VENDOR_ID and the base class
 * then finds the device in a bay, and it logs its bay when shut down.
 */
package com.welvavex.empower.example;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import com.welvavex.empower.abstractmsp.AbstractAgent;

/**
 * Manages one device of the example vendor in a module bay.
 */
public class ExampleAgent extends AbstractAgent {
    private static final String TAG = "ExampleAgent";
    static final int VENDOR_ID = 0x0ACE;

    ExampleAgent(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean setNewUsbDevice(@NonNull UsbDevice device) {
        // The vendor check comes first, so a foreign device never reaches the module manager.
        return device.getVendorId() == VENDOR_ID && super.setNewUsbDevice(device);
    }

    @Override
    public void shutdown() {
        Log.i(TAG, "Shutting down the agent on bay " + getModuleBayIndex());
        super.shutdown();
    }
}
