/*
 * Client side of the Module Manager service. One shared instance is created when the first acquire
 * binds successfully and is dropped when the last status callback is released. Status callbacks
 * are kept by the connection inside adapters that compare by the wrapped callback, so a release
 * finds what the acquire added. Each call fetches the service through getService and wraps remote
 * and service-specific failures in ModuleManagerException. Listeners are wrapped in relays whose
 * stub the service calls, and each relay posts reports to its listener's handler.
 */
package com.welvavex.empower;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceSpecificException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvavex.empower.internal.IModuleListener;
import com.welvavex.empower.internal.IModuleManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's side of the device's Module Manager service. One instance is shared by every caller
 * of {@link #acquireInstance(Context, ModuleManagerStatusCallback)}; it binds to the service on the
 * first acquire and unbinds on the last release.
 */
public final class ModuleManager {

	/** Guards sInstance. */
	private static final Object sInstanceLock = new Object();
	/**
	 * Null until a bind succeeds and again after the last release; read and written only under
	 * sInstanceLock.
	 */
	private static ModuleManager sInstance;

	private final ModManServiceConnection mConnection;
	/** One relay per listener, whatever the number of bays it is added on; guarded by itself. */
	private final ArrayList<ModuleListenerRelay> mRelays = new ArrayList<>(1);

	private ModuleManager(@NonNull ModManServiceConnection connection) {
		mConnection = connection;
	}

	/**
	 * Registers the callback, which is told on the main thread once the service is connected.
	 *
	 * @return false if no single service answers the bind action, or the bind fails
	 */
	public static boolean acquireInstance(@NonNull Context context, @NonNull ModuleManagerStatusCallback callback) {
		synchronized (sInstanceLock) {
			if (sInstance == null) {
				// The application context is used, so the shared binding does not keep the first
				// caller's context. A failed connect leaves sInstance null, so the next acquire
				// tries again.
				final ModManServiceConnection connection = new ModManServiceConnection(
						context.getApplicationContext(), IModuleManagerService.BIND_ACTION);
				if (!connection.connect()) {
					return false;
				}
				sInstance = new ModuleManager(connection);
			}
			// Every acquire, first or later, adds its callback, so a later caller is also told
			// once the service is connected.
			sInstance.mConnection.addClient(new StatusCallbackAdapter(sInstance, callback));
			return true;
		}
	}

	/**
	 * The callback is no longer told. The last release unbinds from the service.
	 */
	public static void releaseInstance(@NonNull ModuleManagerStatusCallback callback) {
		synchronized (sInstanceLock) {
			// Releasing without a live instance does nothing, which lets test teardown release
			// callbacks that were never acquired.
			if (sInstance == null) {
				return;
			}
			final ModManServiceConnection connection = sInstance.mConnection;
			// A fresh adapter finds the stored one because adapters are equal when their callbacks
			// are.
			connection.removeClient(new StatusCallbackAdapter(sInstance, callback));
			// Only when the last callback leaves is the service unbound and the instance cleared,
			// so the next acquire binds anew; a manager a caller still holds then throws on every
			// call.
			if (connection.getClientCount() == 0) {
				connection.disconnect();
				sInstance = null;
			}
		}
	}

	public int getModuleBayCount() throws ModuleManagerException {
		try {
			return getService().getModuleBayCount();
		} catch (RemoteException | ServiceSpecificException e) {
			throw new ModuleManagerException("getModuleBayCount failed", e);
		}
	}

	/**
	 * @return the bay whose module holds the device, or -1 if it is in no bay
	 */
	public int getModuleBayIndex(@NonNull UsbDevice device) throws ModuleManagerException {
		try {
			return getService().getModuleBayIndex(device);
		} catch (RemoteException | ServiceSpecificException e) {
			throw new ModuleManagerException("getModuleBayIndex failed", e);
		}
	}

	/**
	 * The bay's status and property reports reach the listener on the handler; without a handler,
	 * on the calling thread's looper (see {@link AbstractRelay}). A listener added on several bays
	 * is told on the handler given last.
	 */
	public void addModuleListener(int bay, @NonNull ModuleListener listener, @Nullable Handler handler)
			throws ModuleManagerException {
		// The service is fetched first, so a manager that is not connected throws before any relay
		// is created or stored.
		final IModuleManagerService service = getService();
		ModuleListenerRelay relay = null;
		synchronized (mRelays) {
			// Relays are matched by listener equality, so the same relay, and thus the same stub,
			// goes to the service for every bay, and its handler becomes the one given now.
			for (ModuleListenerRelay r : mRelays) {
				if (r.getListener().equals(listener)) {
					relay = r;
					relay.replaceHandler(handler);
					break;
				}
			}
			if (relay == null) {
				relay = new ModuleListenerRelay(listener, handler);
				mRelays.add(relay);
			}
		}
		try {
			service.addModuleListener(bay, relay.getStub());
		} catch (RemoteException | ServiceSpecificException e) {
			throw new ModuleManagerException("addModuleListener failed for bay " + bay, e);
		}
	}

	@NonNull
	private IModuleManagerService getService() throws ModuleManagerException {
		final IModuleManagerService service = mConnection.getService();
		// A service object alone is not enough; the connection must also report connected, or the
		// call throws.
		if (service == null || !mConnection.isConnected()) {
			throw new ModuleManagerException("Module Manager service is not connected");
		}
		return service;
	}

	/**
	 * Lets ModManServiceConnection find a status callback again by the callback it wraps.
	 */
	private static final class StatusCallbackAdapter implements ModManServiceConnection.ConnectionCallback {
		private final ModuleManager mManager;
		private final ModuleManagerStatusCallback mCallback;

		StatusCallbackAdapter(@NonNull ModuleManager manager, @NonNull ModuleManagerStatusCallback callback) {
			mManager = manager;
			mCallback = callback;
		}

		@Override
		public void onApiConnected() {
			mCallback.onModuleManagerConnected(mManager);
		}

		@Override
		public void onApiDisconnected() {
			mCallback.onModuleManagerDisconnected();
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hash use only the wrapped callback, not the manager, so any two
			// adapters for one callback stand for each other in the connection's client
			// bookkeeping.
			return o instanceof StatusCallbackAdapter && ((StatusCallbackAdapter) o).mCallback.equals(mCallback);
		}

		@Override
		public int hashCode() {
			return mCallback.hashCode();
		}
	}

	/**
	 * The stub that the service calls; it passes each report, with its bay, to the listener's handler.
	 */
	private static final class ModuleListenerRelay extends AbstractRelay<IModuleListener, ModuleListener> {
		private final IModuleListener.Stub mStub = new IModuleListener.Stub() {
			@Override
			public void statusChanged(final int bay, final ModuleStatus status) {
				// This runs on whatever thread the service calls it on; the listener itself runs
				// only where postToHandler sends it.
				postToHandler(new Runnable() {
					@Override
					public void run() {
						getListener().statusChanged(bay, status);
					}
				});
			}

			@Override
			@SuppressWarnings("unchecked")
			public void propertiesChanged(final int bay, Map properties) {
				// The map is copied into the HashMap the listener's signature needs before
				// posting, so the listener gets its own map.
				final HashMap<String, String> map = new HashMap<String, String>(properties);
				postToHandler(new Runnable() {
					@Override
					public void run() {
						getListener().propertiesChanged(bay, map);
					}
				});
			}
		};

		ModuleListenerRelay(@NonNull ModuleListener listener, @Nullable Handler handler) {
			super(listener, handler);
		}

		@Override
		IModuleListener getStub() {
			return mStub;
		}
	}
}
