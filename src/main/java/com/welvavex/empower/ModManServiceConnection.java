package com.welvavex.empower;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welvavex.empower.internal.IModuleManagerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the Module Manager service by action and passes connect and disconnect events to
 * registered clients on the main thread.
 */
class ModManServiceConnection {
	private static final String TAG = "ModManServiceConnection";

	public interface ConnectionCallback {

		/**
		 * Called when the Module Manager service has connected.  After receiving this callback, a
		 * client is free to make calls to the Module Manager service.
		 */
		void onApiConnected();

		/**
		 * Called when the Module Manager service has disconnected.  After receiving this callback, a
		 * client should treat any prior reference to the Module Manager object as invalid.
		 */
		void onApiDisconnected();
	}

	private final Context mAppContext;
	/** All status callbacks must be invoked on the main thread. */
	private final Handler mAppMainHandler;

	/*
	Guards mService.
	 */
	private final Object mServiceLock = new Object();
	/**
	 * Non-null once the service has finished connecting.
	 * Set to null when the service reports a disconnect or {@link #disconnect()} unbinds.
	 */
	private IModuleManagerService mService;
	/**
	 * The ServiceConnection object passed during the bindService() request.
	 */
	private final ServiceConnection mSvcConnection;
	private final String mSvcBindAction;
	/**
	 * Registered status callbacks; guarded by the list itself.
	 */
	private final ArrayList<ConnectionCallback> mStatusCallbacks = new ArrayList<>(1);


	ModManServiceConnection(@NonNull Context clientContext, @NonNull String svcBindAction) {
		mAppMainHandler = new Handler(clientContext.getMainLooper());
		mAppContext = clientContext;
		mSvcBindAction = svcBindAction;
		mSvcConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binderProxy) {
				//  Use two mutexes to avoid lock-order inversion!
				synchronized (mServiceLock) {
					mService = getServiceAsInterface(binderProxy);
				}

				// mServiceLock is already released here. Holding it while taking mStatusCallbacks
				// would reverse the nesting that addClient uses and could deadlock.
				synchronized (mStatusCallbacks) {
					for (ConnectionCallback cb : mStatusCallbacks) {
						notifyOneClientConnected(cb);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				//  Ideally, this should never happen.
				synchronized (mServiceLock) {
					mService = null;
				}

				synchronized (mStatusCallbacks) {
					for (ConnectionCallback cb : mStatusCallbacks) {
						notifyOneClientDisconnected(cb);
					}
				}
			}
		};
	}

	/**
	 * Determines if the given implicit Intent can be translated into an equivalent
	 * explicit Intent to a service of the same action.
	 * Use this method if a service client wishes to prevent impostor services from binding
	 * to the client.
	 * Returns null if not exactly one matching service is found.
	 */
	@Nullable
	private static Intent convertImplicitToExplicitIntent(@NonNull Intent svcIntent, Context context) {
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> resolveInfos = pm.queryIntentServices(svcIntent, 0);
		// A null list, no match or several matches all return null, so connect() never binds when
		// the action resolves to more than one service.
		if (resolveInfos != null && resolveInfos.size() == 1) {
			final ResolveInfo resolveInfo = resolveInfos.get(0);
			final ComponentName component = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);

			final Intent explicitIntent = new Intent(svcIntent);
			explicitIntent.setComponent(component);
			return explicitIntent;
		}
		return null;
	}

	private static IModuleManagerService getServiceAsInterface(IBinder svcBinderProxy) {
		return IModuleManagerService.Stub.asInterface(svcBinderProxy);
	}

	@NonNull
	Handler getMainAppHandler() {
		return mAppMainHandler;
	}

	/**
	 * Returns true if {@link #connect()} was invoked and the connection is still valid.
	 */
	boolean isConnected() {
		synchronized (mServiceLock) {
			// A stored reference whose process has died counts as disconnected even before
			// onServiceDisconnected clears it.
			return mService != null && mService.asBinder().isBinderAlive();
		}
	}

	boolean connect() {
		final Intent svcIntent = convertImplicitToExplicitIntent(new Intent(mSvcBindAction), mAppContext);
		if (svcIntent == null) {
			Log.e(TAG, "Service not found for action: " + mSvcBindAction);
			return false;
		}
		// BIND_AUTO_CREATE starts the service if needed. A true result only means the bind was
		// accepted; mService stays null until onServiceConnected runs.
		final boolean bindResult = mAppContext.bindService(svcIntent, mSvcConnection, Context.BIND_AUTO_CREATE);
		if (!bindResult) {
			Log.e(TAG, "Failed to bind to service with action: " + mSvcBindAction);
			return false;
		}
		return true;
	}

	void disconnect() {
		mAppContext.unbindService(mSvcConnection);
		// An unbind reports no disconnect, so clear the service and tell the clients here.
		mSvcConnection.onServiceDisconnected(null);
	}

	/**
	 * Gets the service binder interface.
	 * Use with care!  The interface will become invalid when the service disconnects.
	 * Make a local copy and never let it live longer than the scope of the service connection.
	 */
	IModuleManagerService getService() {
		synchronized (mServiceLock) {
			return mService;
		}
	}

	int getClientCount() {
		synchronized (mStatusCallbacks) {
			return mStatusCallbacks.size();
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock and without seeing later
	 * changes.
	 */
	List<ConnectionCallback> getCallbacks() {
		synchronized (mStatusCallbacks) {
			return new ArrayList<>(mStatusCallbacks);
		}
	}

	/**
	 * This call is thread-safe.  It is immediate if the service is connected, and deferred otherwise.
	 */
	void addClient(ConnectionCallback client) {
		synchronized (mStatusCallbacks) {
			// Duplicates are found with equals(), so a client is stored once. Each call while the
			// service is up still posts another connect notification.
			boolean foundMatch = false;
			for (ConnectionCallback cb : mStatusCallbacks) {
				if (cb.equals(client)) {
					foundMatch = true;
					break;
				}
			}
			if (!foundMatch) {
				mStatusCallbacks.add(client);
			}

			//  Don't release the callback mutex while checking validity.
			synchronized (mServiceLock) {
				//  If the service is already up, then this new client will never get
				//  the connect callback that other clients received early in the service lifetime.
				//  Simulate an early callback.
				if (mService != null) {
					notifyOneClientConnected(client);
				}
			}
		}
	}

	void removeClient(ConnectionCallback client) {
		synchronized (mStatusCallbacks) {
			// Notifications already posted for this client still run after it is removed.
			mStatusCallbacks.remove(client);
		}
	}

	/**
	 * Posted rather than called directly, so client code runs on the main thread and never while a
	 * lock here is held.
	 */
	private void notifyOneClientConnected(final @NonNull ConnectionCallback client) {
		final Runnable notifyRunner = new Runnable() {
			@Override
			public void run() {
				client.onApiConnected();
			}
		};
		mAppMainHandler.post(notifyRunner);
	}

	private void notifyOneClientDisconnected(final @NonNull ConnectionCallback client) {
		final Runnable notifyRunner = new Runnable() {
			@Override
			public void run() {
				client.onApiDisconnected();
			}
		};
		mAppMainHandler.post(notifyRunner);
	}

}
