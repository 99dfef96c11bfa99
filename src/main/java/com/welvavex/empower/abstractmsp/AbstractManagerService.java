package com.welvavex.empower.abstractmsp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welvavex.empower.ModuleListener;
import com.welvavex.empower.ModuleManager;
import com.welvavex.empower.ModuleManagerException;
import com.welvavex.empower.ModuleManagerStatusCallback;
import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract manager service that handles the Open SDK boiler plate code for managing a class of USB
 * devices.
 *
 * The abstract class must be extended to implement various abstract methods that facilitate the
 * connection to a client class (such as an activity or another service) and the creation of
 * supported agents.
 *
 * Each agent of type {@code T} is intended to manage communication with one connected device of the
 * family that is being serviced.
 *
 * @param <T> The agent type that is used to manage a connected device that this service services
 */
public abstract class AbstractManagerService<T extends AbstractAgent> extends Service {
    private static final String TAG = "AbstractManagerService";

    //  All devices that have been detected but a USB permission is still pending
    private final ArrayList<UsbDevice> mPendingDevices = new ArrayList<>(1);
    //  The list of managed agents
    private final ArrayList<T> mAgents = new ArrayList<>(1);
    //  The last start command code.  This code enables calls to {@link #stopSelf(int)} and prevents
    //  the service from being shutdown in the middle of a new start request
    private int mLastStartId = -1;
    //  Is anything currently bound to this service?
    private boolean mBound = false;
    /**
     * The module manager reference has its own lock, separate from the mAgents lock that guards
     * agents, start ID and bound state.
     */
    private final Object mModMgrLock = new Object();
    //  This main thread handler is used to post agent updates
    private Handler mMainHandler;
    //  Reference to the instance of the module manager
    private ModuleManager mModMgr;
    //  Callback for connection status to the module manager
    private final ModManCallback mModMgrCallback = new ModManCallback();
    //  Module listener that the service uses to monitor the removal of modules
    private final ModListener mModListener = new ModListener();
    //  Stores the action used when requesting USB permission.  Built from the package name.
    private String mUsbPermAction;

    /**
     * Helper method to run a task on the main thread.  The method may be called from anywhere (not
     * just from within this class).
     *
     * If the method is called from the main thread, the runnable is executed directly.  Otherwise,
     * a handler is used to post the runnable to the message queue of the main thread.
     *
     * @param r The runnable task to run on the main thread
     */
    static void runOnMainThread(@NonNull Runnable r) {
        // The thread is identified by comparing loopers; threads without a looper take the posting
        // path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //  We are already running on the main thread! Just run the task as is
            r.run();
        } else {
            //  We are not running on the main thread. Use a handler to post the task to the main
            //  thread's message queue.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * The derived class must implement this to generate a new USB device agent.  For each device
     * supported by this family of boxes, an Agent should be created
     *
     * This agent must be managing communication with a bay module attached to the connected box
     *
     * @param context Context to pass to agent constructor
     *
     * @return Fully constructed agent, or null if an agent cannot be constructed
     */
    @Nullable
    protected abstract T createAgent(@NonNull Context context);

    /**
     * The derived class must implement this method to provide a binder object to a client.
     *
     * @param intent Intent used to bind
     *
     * @return Binder object or null if the binding should be declined
     */
    @Nullable
    protected abstract IBinder getBinder(@NonNull Intent intent);

    /**
     * Creates the service if necessary.  Once the module manager connects, requests for USB
     * permission will be initiated for all pending USB devices.
     */
    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();

        //  This main thread handler is used to post updates from the module listeners.
        mMainHandler = new Handler(Looper.getMainLooper());

        // The action is derived from the package name. The receiver filter and the pending intent
        // built in requestUsbPermission must use this same string, or results never arrive.
        mUsbPermAction = getPackageName() + ".USB_PERMISSION";
        // The receiver is registered before the module manager is acquired, so no permission
        // request can be issued before it is listening.
        registerReceiver(mPermReceiver, new IntentFilter(mUsbPermAction));

        //  Acquire an instance of the module manager
        if (!ModuleManager.acquireInstance(getApplicationContext(), mModMgrCallback)) {
            // Throwing here aborts creation of the service.
            throw new IllegalStateException("Failed to acquire instance of Module Manager");
        }
    }

    /**
     * Clean up state when the service is destroyed
     */
    @Override
    @CallSuper
    public void onDestroy() {
        super.onDestroy();

        //  Notify the derived class of deinitialization and release our instance of the mod mgr
        onDeinit();
        // onDestroy runs on the main thread, so the agent shutdowns in clearAgentList run inline
        // here rather than being posted. Every agent is therefore shut down before the module
        // manager instance it was handed is released on the next line.
        clearAgentList();
        ModuleManager.releaseInstance(mModMgrCallback);
        unregisterReceiver(mPermReceiver);
    }

    /**
     * Handles all start commands.  If a new USB device has been attached, then the permission is
     * explicitly requested from the user and a new agent will be initialized if permission is
     * granted
     *
     * @param intent Intent that accompanied the call to Context.startService()
     * @param flags Flags for the start command
     * @param startId Unique identifier for this start command
     *
     * @return Start command result code.  This will always be {@link Service#START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This is written under the same lock that shutdownService uses. stopSelf(int) only stops
        // the service when its ID is the most recent start ID, so a start command that arrives
        // after the stop was decided keeps the service alive.
        synchronized (mAgents) {
            //  Cache the start ID so that we can close out the service if necessary
            mLastStartId = startId;
        }

        String action = intent.getAction();
        if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            //  This intent does not indicate that a USB attached action occurred.  We do not
            //  support any other actions, so trigger a failed start with error
            return failedStart("Unexpected start command action: " + action);
        }

        //  If we got here, then we know for certain that we are starting the service because a
        //  device is attached. The device is part of the intent
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            //  This intent does not actually provide a UsbDevice
            return failedStart("onStartCommand intent does not include a UsbDevice!");
        }

        Log.d(TAG, "onStartCommand() : USB device " + VidPid.stringifyVidPid(device));

        //  The service needs permission to access the device.  If we have the module manager
        //  instance, then we can request it now.  Otherwise, we will queue it and request the
        //  permission once the mod mgr becomes available
        ModuleManager modMgr = getModuleMananger();
        // Devices attached before the module manager connects are queued in arrival order and
        // processed in onModuleManagerConnected.
        if (modMgr == null) {
            //  We do not have a module manager. We must queue this device and wait for the mgr
            //  to become available
            queueDevice(device);
        } else {
            //  We have a module manager. We can immediately request USB permission to interact
            //  with the requested device
            requestUsbPermission(device);
        }

        //  Do not restart the service after a crash.  There is too many things (such as the mod
        //  mgr instance) that will be lost and must be reacquired if the service crashes
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = getBinder(intent);
        if (binder != null) {
            //  We have successfully bound.  Set out bound state to true
            synchronized (mAgents) {
                // A declined bind, where getBinder returns null, leaves the bound state unchanged.
                mBound = true;
            }
        }

        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        //  Set the bound state to true
        synchronized (mAgents) {
            mBound = true;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //  Set out bound state to false
        synchronized (mAgents) {
            mBound = false;
        }

        //  If we have no agents currently running, then we can go ahead and shutdown the service
        if (getAgentCount() == 0) {
            shutdownService();
        }

        // Returning true makes later binds arrive through onRebind, which restores the bound flag.
        return true;
    }

    /**
     * Adds a USB device to the end of the pending request permission queue.
     *
     * This queue is necessary because multiple USB attached intents may be handled before the mod
     * mgr connects.  The queue guarantees that each device will get its turn once the mod mgr
     * becomes available
     *
     * Because the service may jump between threads, all accesses to the queue must be synchronized
     *
     * @param device USB device that must be added
     */
    private void queueDevice(@NonNull UsbDevice device) {
        synchronized (mPendingDevices) {
            mPendingDevices.add(device);
        }
    }

    /**
     * Removes a device from the front of the queue and returns it.
     *
     * Because the service may jump between threads, all accesses to the queue must be synchronized
     *
     * @return Descriptor of removed device of null if the queue is empty
     */
    @Nullable
    private UsbDevice dequeueDevice() {
        synchronized (mPendingDevices) {
            if (!mPendingDevices.isEmpty()) {
                return mPendingDevices.remove(0);
            }

            return null;
        }
    }

    /**
     * Specifically designed to protect the mutable module manager instance.
     *
     * @param modMgr module manager instance to set.
     */
    private void setModuleManager(ModuleManager modMgr) {
        synchronized(mModMgrLock) {
            mModMgr = modMgr;
        }
    }

    /**
     * Getter for the module manager instance that protects the instance through synchronized
     * access.
     *
     * @return The module manager instance or null if not instance exists yet.
     */
    @Nullable
    public ModuleManager getModuleMananger() {
        synchronized(mModMgrLock) {
            return mModMgr;
        }
    }

    /**
     * Requests that USB permission be granted for a particular device
     *
     * @param device Device that must be requested
     */
    private void requestUsbPermission(@NonNull UsbDevice device) {
        Util.requireNonNull(device);

        //  The module manager must be available to make this call
        ModuleManager modMgr = getModuleMananger();
        if (modMgr == null) {
            Log.e(TAG, "requestUsbPermission() - Lost connection to ModuleManager");
            return;
        }

        //  Check for whether or not this device is in a module bay.  Agents should only be created
        //  for devices that are in a bay.
        try {
            int bayIndex = modMgr.getModuleBayIndex(device);
            // A bay index of -1 means the device is not in a module bay, so no agent is created
            // for it.
            if (bayIndex == -1) {
                //  This device is not in a bay. Ignore it and move on
                Log.d(TAG, "USB device " + VidPid.stringifyVidPid(device) + " is not in a module bay." +
                        " Ignoring...");
                return;
            }
        } catch (ModuleManagerException ex) {
            //  The module manager threw an exception.  Do not create an agent for this device
            Log.e(TAG, "Failed to get module bay index", ex);
            return;
        }

        //  If we get here, then we should request permission for this USB device
        Log.d(TAG, "Requesting USB Permission for " + VidPid.stringifyVidPid(device));
        // Every request uses request code 0 and an identical intent, so the same pending intent is
        // shared by all devices. The device in the result is identified only by the EXTRA_DEVICE
        // that UsbManager adds to the result broadcast.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(mUsbPermAction), 0);

        //  If we already reached this point and permission has been granted, then we should not
        //  need to ask again
        UsbManager usbMgr = (UsbManager) getSystemService(Context.USB_SERVICE);
        // When permission is already held, no dialog is shown and the device is handed to an agent
        // on the calling thread.
        if (usbMgr.hasPermission(device)) {
            //  Permission is already granted.  The device can be handled immediately
            handleUsbDeviceReady(device);
        } else {
            //  We have not yet requested permission for this device.  Send the request to the box
            usbMgr.requestPermission(device, pi);
        }
    }

    /**
     * Receiver used for the handling of a USB permission reponse form the user
     */
    private final BroadcastReceiver mPermReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleUsbPermissionResult(intent);
        }
    };

    /**
     * Handles the asynchronous result of a pending USB permission request.
     *
     * @param intent Intent returned to the broadcast receiver
     */
    private void handleUsbPermissionResult(Intent intent)
    {
        String action = intent.getAction();
        // Results for any other action are ignored.
        if (!mUsbPermAction.equals(action)) {
            return;
        }

        //  Make sure that the device parcelable is present in the result.  If it is not present,
        //  then we cannot allocate the new device
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            Log.e(TAG, "USB permission result received without UsbDevice!");
            return;
        }

        //  Make sure the permission was granted as well
        if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            //  Permission was denied. We cannot create a valid handler
            Log.w(TAG, "USB permission denied for device " + VidPid.stringifyVidPid(device));
            return;
        }

        //  If we get here, then we have permission to access the device.  Hand the device to an
        //  agent
        Log.d(TAG, "Permission granted for device " + VidPid.stringifyVidPid(device));
        handleUsbDeviceReady(device);
    }

    /**
     * A USB device has just been successfully granted permission.  The device is handed to a
     * matching or newly created agent, which is added to the agent list if it accepts the device.
     *
     * @param device Device to attach to an agent
     */
    private void handleUsbDeviceReady(@NonNull UsbDevice device)
    {
        // The outcome is recorded in flags under the mAgents lock, and onAgentAdded,
        // onAgentRemoved and shutdownService run only after the lock is released. Overrides in the
        // derived class therefore never run while mAgents is held.
        T agent;
        boolean added = false;
        boolean removed = false;
        boolean shutdown = false;
        synchronized(mAgents) {
            //  Has an agent already been created for this actual device?
            agent = findMatchingAgent_locked(device);
            if (agent == null) {
                //  We are seeing a new device for the first time.  This is a potential target
                //  for an agent.  We will create it and see if it sticks
                agent = createAgent(getApplicationContext());
                if (agent == null) {
                    //  We could not construct a new agent for this device
                    return;
                }

                //  We have created a new agent. This agent has not yet been initailized
                agent.setModuleManager(getModuleMananger());
            }

            // Acceptance by an agent that is already listed only updates its device. Rejection
            // removes it from the list if present and shuts it down, whether the agent is new or
            // existing.
            if (agent.setNewUsbDevice(device)) {
                //  The agent accepted the device.  If the agent is already in the list, we fall
                //  back to an update.  Dont't care if a remove+add cycle does not occur
                if (!mAgents.contains(agent)) {
                    mAgents.add(agent);
                    added = true;
                }
            } else {
                //  We failed to associate the device with the agent.  Remove it from the list if
                //  it is there
                Log.w(TAG, "Agent rejected new USB device");
                if (mAgents.contains(agent)) {
                    //  We must remove the agent from the list. The agent cannot be managing the
                    //  desired device
                    mAgents.remove(agent);
                    removed = true;
                }
                agent.shutdown();
                // The stop is attempted whenever the list ends up empty after a rejection, even if
                // no agent was removed.
                shutdown = mAgents.isEmpty();
            }
        }

        //  Based on what we did above, perform these tasks
        if (added) {
            onAgentAdded(agent);
        } else {
            // The removal callback and the service stop only occur on the rejection path; adding
            // an agent never stops the service.
            if (removed) {
                onAgentRemoved(agent);
            }

            if (shutdown) {
                shutdownService();
            }
        }
    }

    /**
     * Attempts to find the agent in the agent list that is managing the passed USB device.  A
     * matching device is done with a glorified means of device equality (VID/PID/Serial Number).
     *
     * @param usbDevice USB device descriptor to compare against the list of agents
     *
     * @return Matching agent if found or null if not matching agent exists for the passed device
     */
    @Nullable
    private T findMatchingAgent_locked(@NonNull UsbDevice usbDevice) {
        Util.requireNonNull(usbDevice);

        for (T i : mAgents) {
            UsbDevice ref = i.getUsbDevice();
            // Listed agents always have a device, because they are only added after accepting one.
            if (ref.getVendorId() == usbDevice.getVendorId() && ref.getProductId() == usbDevice.getProductId()) {
                //  VID/PID match. Now compare serial numbers
                String refSn = ref.getSerialNumber();
                // Two devices with the same VID/PID and no serial number count as the same device.
                // For example, two serial-less units reporting VID 0x1234 and PID 0x0001 both
                // resolve to the first matching agent.
                if ((refSn == null && usbDevice.getSerialNumber() == null) ||
                        (refSn != null && refSn.equals(usbDevice.getSerialNumber()))) {
                    return i;
                }
            }
        }

        return null;
    }

    /**
     * Helper method to find the agent on the passed bay
     *
     * @param index Bay index to search for
     *
     * @return Agent on the bay or null if there is no agent on the passed bay
     */
    @Nullable
    private T findAgentOnBay(int index) {
        synchronized(mAgents) {
            for (T i : mAgents) {
                // If several agents report the same bay, the first one in list order is returned.
                if (i.getModuleBayIndex() == index) {
                    return i;
                }
            }
        }

        return null;
    }

    /**
     * Forces all remaining agents in the agent list to finalize and notifies the derived class of
     * the removal of the agents from the agent list.
     *
     * This method is primarily used during service shutdown, where the shutdown method of the
     * agents is used to prevent future interactions with a possibly disconnected module manager
     */
    private void clearAgentList() {
        //  When clearing the agent list, we will copy the agent list to a secondary list.  This
        //  avoids keeping the mutex lock for the shutdown + remove operation
        ArrayList<T> agents;
        synchronized (mAgents) {
            // The list is copied so that the lock is not held while each agent is removed and shut
            // down.
            agents = new ArrayList<>(mAgents);
        }

        //  Schedule each agent for removal
        for (T i : agents) {
            // Each call re-checks membership under the lock, so an agent already removed elsewhere
            // is shut down without a removal notification.
            shutdownAgent(i);
        }
    }

    /**
     * @return The number of active, managed agents
     */
    public int getAgentCount() {
        synchronized(mAgents) {
            return mAgents.size();
        }
    }

    /**
     * @return List of active agents or an empty list if no agents are active.  List is guaranteed
     * to have a non-null reference.
     */
    @NonNull
    public List<T> getAllAgents() {
        synchronized(mAgents) {
            // A copy is returned; changes made by the caller do not affect the managed list.
            return new ArrayList<>(mAgents);
        }
    }

    /**
     * @param index Position in the agent list
     *
     * @return Agent at the passed index in the agent list or null if the requested index is out of
     * bounds
     */
    @Nullable
    public T getAgentAt(int index) {
        synchronized(mAgents) {
            // getAgentCount takes the same monitor again, which Java permits because monitors are
            // reentrant.
            if (index >= 0 && index < getAgentCount()) {
                return mAgents.get(index);
            }
        }

        return null;
    }

    /**
     * @param device USB device to search with in the active agent list
     *
     * @return Agent that is running with the passed USB device or null if no agent is running with
     * the device
     *
     * @throws NullPointerException if {@code device} is null
     */
    @Nullable
    public T getAgent(@NonNull UsbDevice device) {
        Util.requireNonNull(device);

        synchronized(mAgents) {
            for (T i : mAgents) {
                //  Compare the agent's device with the generic equality operator
                if (i.getUsbDevice().equals(device)){
                    return i;
                }
            }
        }

        return null;
    }

    /**
     * Helper method to shutdown the service if nothing is bound to it.
     */
    public void shutdownService() {
        //  Shutdown the service if no start commands have been executed while this thing is running
        //  and while nothing is bound
        synchronized(mAgents) {
            // While a client is bound, the service is never stopped from here; onUnbind re-checks
            // later.
            if (mBound) {
                //  We will not shutdown the service if something is currently bound.
                return;
            }
        }

        //  We have passed common checks that require synchronization.  Shutdown the service
        stopSelf(mLastStartId);
    }

    /**
     * Called whenever the {@link #onStartCommand(Intent, int, int)} fails for some reason.
     *
     * @param msg Error message that is logged
     *
     * @return {@link Service#START_NOT_STICKY}
     */
    private int failedStart(String msg) {
        //  This intent does not actually provide what we expect.  Log this occurrence.
        Log.e(TAG, msg);

        // shutdownService takes this same lock again; the nested acquire is reentrant.
        synchronized(mAgents) {
            if (mAgents.isEmpty()) {
                //  Attempt to shutdown the service
                shutdownService();
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Removes the agent from the list, then shuts it down and notifies on the main thread. When
     * the list becomes empty, the service stop is attempted there.
     */
    private void shutdownAgent(@NonNull final T agent) {
        Util.requireNonNull(agent);

        //  The agent is not allowed be shutdown while synchronized with the agent list lock in
        //  place.  To prevent issues with a deadlock occurrence, the shutdown runs on the main
        //  thread.  Make sure the shutdown occurs after the agent is dropped from the list
        final boolean agentRemoved;
        final boolean agentListEmpty;
        synchronized(mAgents) {
            // Membership is checked before removal so that onAgentRemoved fires at most once per
            // agent. A second call for an agent that is already removed still shuts it down, but
            // it does not report it again.
            agentRemoved = mAgents.contains(agent);
            if (agentRemoved) {
                mAgents.remove(agent);
            }
            agentListEmpty = mAgents.isEmpty();
        }

        // Called from the main thread, this runs synchronously. From any other thread it is posted
        // and runs later, after this method has returned.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                //  Shutdown the agent
                agent.shutdown();
                if (agentRemoved) {
                    //  Notify the derived class that an agent has been removed
                    onAgentRemoved(agent);
                }

                // The stop is only attempted when this removal left the list empty, and it still
                // defers to any bound client.
                if (agentListEmpty) {
                    //  Attempt to shutdown the service now that the agent was shutdown
                    shutdownService();
                }
            }
        });
    }

    /**
     * Called after the service adds a new agent to the agent list.  The default
     * implementation does nothing.  The derivative may override this as necessary to allow for
     * additional actions when an agent is reported to a client.
     *
     * @param agent Agent (already in the agent list) that has been added
     */
    protected void onAgentAdded(@NonNull T agent) {

    }

    /**
     * Called after the service removes an active agent.  The default implementation does
     * nothing.  The derivative may override this as necessary to allow for additional actions when
     * an agent is reported to a client.
     *
     * @param agent Agent (already removed from the agent list) that has been removed
     */
    protected void onAgentRemoved(@NonNull T agent) {

    }

    /**
     * Called whenever the module manager connects to this service.  This happens as a part of the
     * service startup process.  Any init steps that are necessary for the derived class must be
     * performed here.
     *
     * @return True for successful initialization, false for an error that must result in a service
     * shutdown.
     */
    protected boolean onInit() {
        // By default, initialization succeeds and pending devices are processed.
        return true;
    }

    /**
     * Called when the service is destroyed.  This call is immediately followed up with an agent
     * shutdown.  Any steps necessary to release resources must be done here
     */
    protected void onDeinit() {

    }

    /**
     * Callback for the module manager.  Handles monitoring the connection to the module manager
     * service.  The module manager is necessary to perform the Open SDK related tasks
     */
    private class ModManCallback implements ModuleManagerStatusCallback {

        /**
         * The manager is cached before the pending queue is drained, so requestUsbPermission finds
         * it during the drain. Later start commands go straight to a permission request instead of
         * the queue.
         */
        @Override
        public void onModuleManagerConnected(ModuleManager modMgr) {
            //  Cache the module manager until it is disconnected
            setModuleManager(modMgr);

            //  Register a module listener on every bay so that vacated bays can be detected
            try {
                int bayCount = modMgr.getModuleBayCount();
                for (int i = 0; i < bayCount; ++i) {
                    // The listeners are registered with the main thread handler, so statusChanged
                    // runs on the main thread, and the shutdownAgent it triggers executes inline.
                    modMgr.addModuleListener(i, mModListener, mMainHandler);
                }
            } catch (ModuleManagerException ex) {
                // A failure here can leave some bays without a listener. Initialization continues
                // anyway, and agents on those bays are not shut down when the bay is vacated.
                Log.e(TAG, "Failed to register module listener(s)");
            }

            //  Derived types may require additional init to occur as well.  If they return false,
            //  then they wish to shutdown too
            if (!onInit()) {
                Log.e(TAG, "Failed to initialize manager service");
                shutdownService();
            } else {
                //  Process all devices that have been attached prior to the connect to the module
                //  manager
                synchronized(mPendingDevices) {
                    // The whole drain holds the mPendingDevices lock, so a queueDevice call from
                    // another thread waits until the drain is finished. requestUsbPermission can
                    // reach handleUsbDeviceReady, which takes mAgents; the lock order is therefore
                    // mPendingDevices before mAgents and must not be reversed elsewhere.
                    UsbDevice device;
                    while ((device = dequeueDevice()) != null) {
                        requestUsbPermission(device);
                    }
                }
            }
        }

        @Override
        public void onModuleManagerDisconnected() {
            Log.w(TAG, "Module Manager disconnected!");

            //  The mod mgr can no longer be used.  Shut down all agents and drop the instance
            clearAgentList();
            setModuleManager(null);
        }
    }

    /**
     * Module listener used to monitor each module bay.  When a bay becomes vacant, the agent on
     * that bay is shut down
     */
    private class ModListener implements ModuleListener {
        @Override
        public void statusChanged(int bay, ModuleStatus status) {
            ModuleStatus.DetailedState state = status.getDetailedState();
            // Only a vacated bay removes its agent; every other state leaves the agent running.
            if (state == ModuleStatus.DetailedState.OFF_VACANT) {
                //  Search for an agent
                T agent = findAgentOnBay(bay);
                if (agent != null) {
                    //  Get rid of the agent
                    shutdownAgent(agent);
                }
            }
        }

        @Override
        public void propertiesChanged(int bay, HashMap<String, String> map) {
            //  Property changes are not monitored
        }
    }
}
