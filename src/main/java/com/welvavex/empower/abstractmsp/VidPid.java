/*
 * Formats a device's vendor and product ids for log lines, each as at least four upper-case hex
 * digits: vendor 0x1234 and product 1 give 1234:0001.
 */
package com.welvavex.empower.abstractmsp;

import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;

final class VidPid {

    private VidPid() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return The device's vendor and product id as "VID:PID" in hex, for log lines
     */
    @NonNull
    static String stringifyVidPid(@NonNull UsbDevice device) {
        return String.format("%04X:%04X", device.getVendorId(), device.getProductId());
    }
}
