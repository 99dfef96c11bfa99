/*
 * Drives ExampleService through the whole host side under Robolectric, printing the service's
 * agents and whether it stopped itself after each step. A StandInModuleManagerService with two
 * bays holds one device in bay 0 and none for the second device. Attaches go straight to
 * onStartCommand, and the permission answer goes out as the broadcast the service waits for. Every
 * step idles the main looper, so work the service posted runs before printing.
 */
package com.welvavex.empower.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.welvavex.empower.internal.StandInModuleManagerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host under Robolectric: the device with two module bays, its USB host and the user
 * who answers the USB permission request. Prints what the service holds after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Runs the test outside a JUnit runner, prints each failure's trace and exits with 0 when all
     * pass, 1 otherwise.
     */
    public static void main(String[] args) {
        final Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ExampleService mService;

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Two bays, installed into the application so binding finds it; only inBay is put in a
        // bay, at bay 0, and loose stays in none.
        final StandInModuleManagerService modMgr = new StandInModuleManagerService(2);
        modMgr.install(app, "device.ModuleManagerService");
        final UsbDevice inBay = StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/002", ExampleAgent.VENDOR_ID, 1, "A100");
        final UsbDevice loose = StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/003", ExampleAgent.VENDOR_ID, 2, "B200");
        modMgr.insertModule(0, inBay);

        // create() alone: the service is started only by the onStartCommand calls in attach, and
        // no client ever binds.
        mService = Robolectric.buildService(ExampleService.class).create().get();
        print("Service created");

        attach(inBay, 1);
        print("Attached " + inBay.getDeviceName() + " (module in bay 0), permission asked");

        // The action is the package name plus .USB_PERMISSION, with the device and a granted flag;
        // idle then lets the receiver run and the agent appear.
        app.sendBroadcast(new Intent(app.getPackageName() + ".USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, inBay)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        print("User granted permission for " + inBay.getDeviceName());

        // Loose sits in no bay, so it gets no agent.
        attach(loose, 2);
        print("Attached " + loose.getDeviceName() + " (in no bay)");

        // With its only agent gone and no client bound, the service stops itself, which the last
        // print shows.
        modMgr.removeModule(0);
        idle();
        print("Module taken out of bay 0");
    }

    /**
     * Delivers an attach intent directly to onStartCommand with its own start id, then runs
     * whatever it posted to the main looper.
     */
    private void attach(UsbDevice device, int startId) {
        mService.onStartCommand(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device), 0, startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists each agent as its bay and device name, or none, plus whether the service called
     * stopSelf, read from the Robolectric shadow.
     */
    private void print(String step) {
        final StringBuilder agents = new StringBuilder();
        for (ExampleAgent agent : mService.getAllAgents()) {
            agents.append(" [bay ").append(agent.getModuleBayIndex()).append(": ")
                    .append(agent.getUsbDevice().getDeviceName()).append(']');
        }
        System.out.println(step + "\n  agents:" + (agents.length() == 0 ? " none" : agents)
                + "\n  stopped itself: " + shadowOf(mService).isStoppedBySelf());
    }
}
