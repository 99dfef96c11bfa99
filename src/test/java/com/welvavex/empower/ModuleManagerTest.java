/*
 * Robolectric tests of ModuleManager against a StandInModuleManagerService with two bays,
 * installed into the test application. They check binding and unbinding as callbacks come and go,
 * and the bay queries. They check that listener reports arrive on the main looper and that acquire
 * is refused when zero or two services answer. They also check that calls throw after a service
 * error or a disconnect.
 */
package com.welvavex.empower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.welvavex.empower.internal.StandInModuleManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

	private static final UsbDevice DEVICE = StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/002", 0x1234, 1, "SN1");

	/**
	 * Keeps the manager from the last connect and counts disconnects.
	 */
	private static class Callback implements ModuleManagerStatusCallback {
		ModuleManager manager;
		int disconnects;

		@Override
		public void onModuleManagerConnected(ModuleManager moduleManager) {
			manager = moduleManager;
		}

		@Override
		public void onModuleManagerDisconnected() {
			disconnects++;
		}
	}

	/**
	 * Records each report as text: a status as bay, state and device count, properties as bay and
	 * map.
	 */
	private static class Listener implements ModuleListener {
		final List<String> heard = new ArrayList<>();

		@Override
		public void statusChanged(int bay, ModuleStatus status) {
			heard.add(bay + " " + status.getDetailedState() + " " + status.getUsbDevices().length);
		}

		@Override
		public void propertiesChanged(int bay, HashMap<String, String> properties) {
			heard.add(bay + " " + properties);
		}
	}

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final StandInModuleManagerService mService = new StandInModuleManagerService(2);
	private final Callback mCallback = new Callback();
	private final Callback mSecond = new Callback();
	private ComponentName mComponent;

	@Before
	public void setUp() {
		// Kept so the service can be removed from the package manager and named in a simulated
		// disconnect.
		mComponent = mService.install(mApp, "device.ModuleManagerService");
	}

	@After
	public void tearDown() {
		// Releasing a callback that was never acquired, or after the instance was dropped, does
		// nothing, so both callbacks are released after every test.
		ModuleManager.releaseInstance(mCallback);
		ModuleManager.releaseInstance(mSecond);
	}

	private ModuleManager connect() {
		assertTrue(ModuleManager.acquireInstance(mApp, mCallback));
		// The connected callback arrives through the main looper, so the manager is set only after
		// idle.
		idle();
		return mCallback.manager;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectsAndReleases() throws Exception {
		assertTrue(ModuleManager.acquireInstance(mApp, mCallback));
		assertNull(mCallback.manager);
		idle();
		assertNotNull(mCallback.manager);
		assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());

		ModuleManager.releaseInstance(mCallback);
		// The last release unbinds at once, without idling, and the held manager then throws.
		assertEquals(0, shadowOf(mApp).getBoundServiceConnections().size());
		try {
			mCallback.manager.getModuleBayCount();
			fail("released");
		} catch (ModuleManagerException expected) {
		}
	}

	@Test
	public void answersBayCountAndBayIndex() throws Exception {
		final ModuleManager manager = connect();
		mService.insertModule(1, DEVICE);
		assertEquals(2, manager.getModuleBayCount());
		assertEquals(1, manager.getModuleBayIndex(DEVICE));
		// Same vendor and product but another path and serial, and in no bay, so the answer is -1.
		assertEquals(-1, manager.getModuleBayIndex(
				StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/003", 0x1234, 1, "SN2")));
	}

	@Test
	public void listenerIsToldOfStatusAndProperties() throws Exception {
		final Listener listener = new Listener();
		connect().addModuleListener(0, listener, null);
		mService.insertModule(0, DEVICE);
		mService.setProperty(0, "power", "on");
		// No handler was given, so reports are posted to the test thread's looper and nothing
		// arrives before idle.
		assertTrue(listener.heard.isEmpty());
		idle();
		// Bay 0 turned ON with one device, then its property map arrived.
		assertEquals("[0 ON 1, 0 {power=on}]", listener.heard.toString());
	}

	@Test
	public void acquireIsRefusedUnlessOneServiceAnswers() {
		// A second service for the same action.
		final ComponentName other = new StandInModuleManagerService(1).install(mApp, "other.ModuleManagerService");
		// Two services answer the bind action, so acquire fails.
		assertFalse(ModuleManager.acquireInstance(mApp, mCallback));

		shadowOf(mApp.getPackageManager()).removeService(mComponent);
		shadowOf(mApp.getPackageManager()).removeService(other);
		// With no service left, acquire also fails and nothing stays bound.
		assertFalse(ModuleManager.acquireInstance(mApp, mCallback));
		assertEquals(0, shadowOf(mApp).getBoundServiceConnections().size());
	}

	@Test
	public void secondCallerIsToldOnceConnected() {
		final ModuleManager manager = connect();
		assertTrue(ModuleManager.acquireInstance(mApp, mSecond));
		idle();
		assertSame(manager, mSecond.manager);
		assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());

		// The first release leaves the binding to the second caller.
		ModuleManager.releaseInstance(mCallback);
		// The binding stays while mSecond still holds the instance.
		assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
	}

	@Test
	public void callsThrowOnServiceErrorsAndAfterDisconnect() throws Exception {
		final ModuleManager manager = connect();
		ModuleManager.acquireInstance(mApp, mSecond);
		try {
			// Only bays 0 and 1 exist, and the service's error comes back as
			// ModuleManagerException.
			manager.addModuleListener(2, new Listener(), null);
			fail("bay 2 does not exist");
		} catch (ModuleManagerException expected) {
		}

		// Simulates the service going away through the one bound connection; each callback is told
		// exactly once.
		shadowOf(mApp).getBoundServiceConnections().get(0).onServiceDisconnected(mComponent);
		idle();
		assertEquals(1, mCallback.disconnects);
		assertEquals(1, mSecond.disconnects);
		try {
			manager.getModuleBayCount();
			fail("not connected");
		} catch (ModuleManagerException expected) {
		}
	}

	@Test
	public void oneListenerOnTwoBaysHearsEachBay() throws Exception {
		final ModuleManager manager = connect();
		final Listener listener = new Listener();
		manager.addModuleListener(0, listener, null);
		manager.addModuleListener(1, listener, null);
		mService.insertModule(1, DEVICE);
		mService.removeModule(0);
		idle();
		// One relay serves both bays and each report names its own: bay 1 turned ON with one
		// device, then bay 0 went OFF_VACANT with none.
		assertEquals("[1 ON 1, 0 OFF_VACANT 0]", listener.heard.toString());
	}
}
