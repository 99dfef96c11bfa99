/*
 * Stand-in for the device's Module Manager service, which powers and reports the module bays.
 * That service belongs to the device and can't be had here. This one keeps its bays in memory;
 * a test or the example puts modules into bays and takes them out as a person would.
 * It also makes the UsbDevices that the device's USB host would report for a module.
 * Compiled with the tests and the example only, never into the library.
 */
package com.welvavex.empower.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.RemoteException;
import android.os.ServiceSpecificException;

import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.ModuleStatus.DetailedState;
import com.welvavex.empower.ModuleStatus.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StandInModuleManagerService extends IModuleManagerService.Stub {

	/** The error code of the ServiceSpecificException that refuses a bay that doesn't exist. */
	private static final int ERROR_NO_SUCH_BAY = 1;

	private static final class Bay {
		UsbDevice[] devices = new UsbDevice[0];
		DetailedState state = DetailedState.OFF_VACANT;
		DetailedState prevState = DetailedState.OFF_VACANT;
		ErrorCode errorCode = ErrorCode.NO_ERROR;
		ErrorCode prevErrorCode = ErrorCode.NO_ERROR;
		final HashMap<String, String> properties = new HashMap<>();
		final List<IModuleListener> listeners = new ArrayList<>();
	}

	private final Bay[] mBays;

	public StandInModuleManagerService(int bayCount) {
		mBays = new Bay[bayCount];
		for (int i = 0; i < bayCount; i++) {
			mBays[i] = new Bay();
		}
	}

	/**
	 * Lets the application bind to this service by the Module Manager's action, as the device does.
	 */
	public ComponentName install(Application application, String className) {
		final ComponentName component = new ComponentName(application.getPackageName(), className);
		shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(application.getPackageManager()).addIntentFilterForService(
				component, new IntentFilter(BIND_ACTION));
		shadowOf(application).setComponentNameAndServiceForBindService(component, this);
		return component;
	}

	/** A device as the USB host reports it; its serial number may be null. */
	public static UsbDevice newUsbDevice(String name, int vendorId, int productId, final String serial) {
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[0], serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
	}

	@Override
	public synchronized int getModuleBayCount() {
		return mBays.length;
	}

	@Override
	public synchronized int getModuleBayIndex(UsbDevice device) {
		for (int i = 0; i < mBays.length; i++) {
			if (Arrays.asList(mBays[i].devices).contains(device)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public synchronized void addModuleListener(int bay, IModuleListener listener) {
		final List<IModuleListener> listeners = bay(bay).listeners;
		for (IModuleListener l : listeners) {
			if (l.asBinder() == listener.asBinder()) {
				return;
			}
		}
		listeners.add(listener);
	}

	/** A module holding these devices is put into the bay. */
	public synchronized void insertModule(int bay, UsbDevice... devices) throws RemoteException {
		setState(bay, devices, DetailedState.ON);
	}

	/** The bay's module is taken out. */
	public synchronized void removeModule(int bay) throws RemoteException {
		setState(bay, new UsbDevice[0], DetailedState.OFF_VACANT);
	}

	public synchronized void setProperty(int bay, String key, String value) throws RemoteException {
		final Bay b = bay(bay);
		b.properties.put(key, value);
		for (IModuleListener l : b.listeners) {
			l.propertiesChanged(bay, new HashMap<>(b.properties));
		}
	}

	private void setState(int bay, UsbDevice[] devices, DetailedState state) throws RemoteException {
		final Bay b = bay(bay);
		b.prevState = b.state;
		b.prevErrorCode = b.errorCode;
		b.state = state;
		b.errorCode = ErrorCode.NO_ERROR;
		b.devices = devices;
		final boolean present = devices.length > 0;
		final ModuleStatus status = new ModuleStatus(bay, devices, b.state, b.prevState,
				b.errorCode, b.prevErrorCode, null, null, null, present, state == DetailedState.ON);
		for (IModuleListener l : b.listeners) {
			l.statusChanged(bay, status);
		}
	}

	private Bay bay(int bay) {
		if (bay < 0 || bay >= mBays.length) {
			throw new ServiceSpecificException(ERROR_NO_SUCH_BAY, "No module bay " + bay);
		}
		return mBays[bay];
	}
}
