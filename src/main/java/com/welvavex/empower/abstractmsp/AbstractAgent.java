/*
 * Holds one agent's module manager, device and bay, all read and written under one lock. The
 * service sets the manager first. setNewUsbDevice then asks the manager for the device's bay and
 * keeps both only for a real bay. shutdown clears the manager, so later device offers are refused.
 */
package com.welvavex.empower.abstractmsp;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welvavex.empower.ModuleManager;
import com.welvavex.empower.ModuleManagerException;

/**
 * Manages one connected device in a module bay for an {@link AbstractManagerService}. A concrete
 * agent overrides {@link #setNewUsbDevice(UsbDevice)} to accept only its own family of devices and
 * {@link #shutdown()} to close what it opened, calling super in both.
 */
public abstract class AbstractAgent {
    private static final String TAG = "AbstractAgent";

    //  Guards the module manager, the device and its bay
    private final Object mLock = new Object();
    private ModuleManager mModMgr;
    private UsbDevice mUsbDevice;
    /**
     * Starts at -1 until a device is accepted; shutdown does not reset it, so a shut-down agent
     * still reports its bay.
     */
    private int mBayIndex = -1;

    /**
     * @param context The context that {@link AbstractManagerService#createAgent(Context)} receives;
     *                a concrete agent keeps it if it needs it
     */
    protected AbstractAgent(@NonNull Context context) {
    }

    /**
     * Called before the agent's first device. A null manager is dropped like at shutdown.
     */
    void setModuleManager(@Nullable ModuleManager modMgr) {
        synchronized (mLock) {
            mModMgr = modMgr;
        }
    }

    /**
     * Accepts the device only when the module manager places it in a bay, keeping the device and
     * that bay.
     *
     * @return true if the device was accepted
     */
    @CallSuper
    public boolean setNewUsbDevice(@NonNull UsbDevice device) {
        // The manager is read under the lock, but the remote call runs outside it, so the getters
        // are not blocked during that call.
        final ModuleManager modMgr;
        synchronized (mLock) {
            modMgr = mModMgr;
        }
        // No manager means setModuleManager has not run yet or shutdown already ran, so the device
        // is refused.
        if (modMgr == null) {
            return false;
        }

        final int bayIndex;
        try {
            bayIndex = modMgr.getModuleBayIndex(device);
        } catch (ModuleManagerException ex) {
            Log.e(TAG, "Failed to get module bay index", ex);
            return false;
        }
        // -1 is the manager's answer for a device that is in no bay.
        if (bayIndex == -1) {
            return false;
        }

        // Device and bay change together, so a reader never sees one without the other; a refused
        // device leaves the earlier pair as it was.
        synchronized (mLock) {
            mUsbDevice = device;
            mBayIndex = bayIndex;
        }
        return true;
    }

    @Nullable
    public UsbDevice getUsbDevice() {
        synchronized (mLock) {
            return mUsbDevice;
        }
    }

    /**
     * @return The bay of the accepted device, or -1 before one is accepted
     */
    public int getModuleBayIndex() {
        synchronized (mLock) {
            return mBayIndex;
        }
    }

    /**
     * Drops the module manager, so that nothing reaches it afterwards.
     */
    @CallSuper
    public void shutdown() {
        setModuleManager(null);
    }
}
