/*
 * Robolectric tests of AbstractManagerService through TestService and TestAgent, against a
 * StandInModuleManagerService with two bays and DEVICE in bay 1. Attaches go straight to
 * onStartCommand, permission answers go out as the service's permission broadcast, and module
 * changes come from the module manager. Each step idles the main looper so posted work runs. The
 * tests follow agents from attach and permission through bay removal, manager disconnect and
 * reconnect, and destroy, and check when the service stops itself.
 */
package com.welvavex.empower.abstractmsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.welvavex.empower.internal.StandInModuleManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbstractManagerServiceTest {

    private static final int VENDOR = 0x1234;
    private static final UsbDevice DEVICE = StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/002", VENDOR, 1, "SN1");

    /**
     * Accepts only VENDOR devices and records shutdown after the base class has dropped its
     * manager.
     */
    public static class TestAgent extends AbstractAgent {
        boolean isShutDown;

        TestAgent(Context context) {
            super(context);
        }

        @Override
        public boolean setNewUsbDevice(UsbDevice device) {
            return device.getVendorId() == VENDOR && super.setNewUsbDevice(device);
        }

        @Override
        public void shutdown() {
            super.shutdown();
            isShutDown = true;
        }
    }

    /**
     * Records each created agent and, with the agent's bay, each added and removed event.
     */
    public static class TestService extends AbstractManagerService<TestAgent> {
        final List<TestAgent> created = new ArrayList<>();
        final List<String> events = new ArrayList<>();

        @Override
        protected TestAgent createAgent(Context context) {
            final TestAgent agent = new TestAgent(context);
            created.add(agent);
            return agent;
        }

        @Override
        protected IBinder getBinder(Intent intent) {
            return new Binder();
        }

        @Override
        protected void onAgentAdded(TestAgent agent) {
            events.add("added " + agent.getModuleBayIndex());
        }

        @Override
        protected void onAgentRemoved(TestAgent agent) {
            events.add("removed " + agent.getModuleBayIndex());
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final StandInModuleManagerService mModMgr = new StandInModuleManagerService(2);
    private ComponentName mModMgrComponent;
    private final List<ServiceController<TestService>> mControllers = new ArrayList<>();
    private ServiceController<TestService> mController;
    private TestService mService;

    @Before
    public void setUp() throws Exception {
        mModMgrComponent = mModMgr.install(mApp, "device.ModuleManagerService");
        // DEVICE sits in bay 1 before the service is created, and idle lets the service finish
        // connecting to the module manager.
        mModMgr.insertModule(1, DEVICE);
        createService();
        idle();
    }

    @After
    public void tearDown() {
        for (ServiceController<TestService> controller : mControllers) {
            // The last test destroys its service itself and marks it, so it is not destroyed
            // twice.
            if (!controller.get().events.contains("destroyed")) {
                controller.destroy();
            }
        }
    }

    private void createService() {
        mController = Robolectric.buildService(TestService.class).create();
        mControllers.add(mController);
        mService = mController.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) {
        // Every start must return START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, mService.onStartCommand(intent, 0, 1));
        idle();
    }

    private void attach(UsbDevice device) {
        start(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private void answerPermission(UsbDevice device, boolean granted) {
        // The action is the package name plus .USB_PERMISSION, which is the one the service's
        // receiver answers.
        mApp.sendBroadcast(new Intent(mApp.getPackageName() + ".USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    private void grantPermission(UsbDevice device) {
        // Granting ahead of time means a later attach creates the agent without a permission
        // request.
        mApp.getSystemService(UsbManager.class).grantPermission(device);
    }


    @Test
    public void attachedDeviceInABayBecomesAnAgent() {
        attach(DEVICE);
        // No permission yet, so the attach only asks for it.
        assertEquals(0, mService.getAgentCount());
        answerPermission(DEVICE, true);

        final TestAgent agent = mService.getAgent(DEVICE);
        assertEquals(1, agent.getModuleBayIndex());
        assertSame(DEVICE, agent.getUsbDevice());
        // getAgentAt indexes the list of agents, not bays: the bay 1 agent sits at index 0, and
        // index 1 is null.
        assertSame(agent, mService.getAgentAt(0));
        assertNull(mService.getAgentAt(1));
        assertEquals(Collections.singletonList(agent), mService.getAllAgents());
        assertEquals(Collections.singletonList("added 1"), mService.events);
    }

    @Test
    public void vacatedBayRemovesItsAgentAndTheServiceStops() throws Exception {
        grantPermission(DEVICE);
        attach(DEVICE);
        final TestAgent agent = mService.getAgentAt(0);
        // Bay 0 held nothing, so the agent survives.
        mModMgr.removeModule(0);
        idle();
        assertFalse(agent.isShutDown);

        mModMgr.removeModule(1);
        idle();
        // Emptying bay 1 shuts the agent down, and with no agents and no client the service stops
        // itself.
        assertTrue(agent.isShutDown);
        assertEquals(0, mService.getAgentCount());
        assertEquals("[added 1, removed 1]", mService.events.toString());
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void clientBindsAndUnbindingWithNoAgentsStopsTheService() throws Exception {
        grantPermission(DEVICE);
        attach(DEVICE);
        mController.bind();
        // While a client is bound, losing the last agent does not stop the service.
        mModMgr.removeModule(1);
        idle();
        assertEquals(0, mService.getAgentCount());
        assertFalse(shadowOf(mService).isStoppedBySelf());

        // Unbinding with no agents left stops the service at once, without idling.
        mController.unbind();
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void startCommandWithAnotherActionOrNoDeviceStopsTheIdleService() {
        // This is not an attach action, so nothing is handled and the idle service stops.
        start(new Intent("another.ACTION").putExtra(UsbManager.EXTRA_DEVICE, DEVICE));
        assertTrue(shadowOf(mService).isStoppedBySelf());

        createService();
        idle();
        // An attach with no device extra is treated the same way and creates no agent.
        start(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertTrue(mService.created.isEmpty());
    }

    @Test
    public void deviceInNoBayOrDeniedPermissionGetsNoAgent() {
        final UsbDevice loose = StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/009", VENDOR, 1, "SN9");
        grantPermission(loose);
        // Permission is granted but the device is in no bay, so createAgent is never called.
        attach(loose);
        assertTrue(mService.created.isEmpty());

        attach(DEVICE);
        // A denied permission also ends before any agent is created.
        answerPermission(DEVICE, false);
        assertTrue(mService.created.isEmpty());
        assertEquals(0, mService.getAgentCount());
    }

    @Test
    public void agentThatRejectsItsDeviceIsShutDown() throws Exception {
        final UsbDevice foreign = StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/005", 0x9999, 1, "SN5");
        // A foreign vendor in bay 0: an agent is created, TestAgent refuses the device, and the
        // service shuts that agent down and stops.
        mModMgr.insertModule(0, foreign);
        grantPermission(foreign);
        attach(foreign);
        assertTrue(mService.created.get(0).isShutDown);
        assertEquals(0, mService.getAgentCount());
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void sameDeviceAttachedAgainKeepsOneAgent() throws Exception {
        grantPermission(DEVICE);
        attach(DEVICE);
        // The module comes back under a new device name, with the same vendor, product and serial.
        final UsbDevice again = StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/007", VENDOR, 1, "SN1");
        mModMgr.insertModule(1, again);
        grantPermission(again);
        attach(again);
        // No second agent is made: the existing one takes the new device, and no second added
        // event fires.
        assertEquals(1, mService.created.size());
        assertEquals(1, mService.getAgentCount());
        assertSame(again, mService.getAgentAt(0).getUsbDevice());
        assertEquals(Collections.singletonList("added 1"), mService.events);
    }

    @Test
    public void managerDisconnectAndDestroyShutAgentsDownAndDevicesWaitForTheManager() {
        grantPermission(DEVICE);
        attach(DEVICE);
        final TestAgent first = mService.getAgentAt(0);
        // The only binding is the service's own binding to the module manager.
        final ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(mModMgrComponent);
        idle();
        // Losing the manager shuts every agent down and empties the list.
        assertTrue(first.isShutDown);
        assertEquals(0, mService.getAgentCount());

        // Attached while no manager is connected: handled once it connects again.
        attach(DEVICE);
        assertEquals(0, mService.getAgentCount());
        // Reconnects with the same module manager object as the binder; the permission granted
        // earlier still holds, so the new agent takes bay 1.
        connection.onServiceConnected(mModMgrComponent, mModMgr);
        idle();
        final TestAgent second = mService.getAgentAt(0);
        assertEquals(1, second.getModuleBayIndex());

        mController.destroy();
        mService.events.add("destroyed");
        // Destroy shuts the remaining agent down; the event list shows one added and removed pair
        // per agent.
        assertTrue(second.isShutDown);
        assertEquals("[added 1, removed 1, added 1, removed 1, destroyed]", mService.events.toString());
    }
}
