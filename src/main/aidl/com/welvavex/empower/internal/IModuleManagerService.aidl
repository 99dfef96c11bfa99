package com.welvavex.empower.internal;

import android.hardware.usb.UsbDevice;
import com.welvavex.empower.internal.IModuleListener;

/**
 * The device's Module Manager service, bound to by BIND_ACTION. A bay that doesn't exist is
 * refused with a ServiceSpecificException.
 */
interface IModuleManagerService {
    const String BIND_ACTION = "com.welvavex.empower.action.BIND_MODULE_MANAGER";

    int getModuleBayCount();
    int getModuleBayIndex(in UsbDevice device);
    void addModuleListener(int bay, IModuleListener listener);
}
