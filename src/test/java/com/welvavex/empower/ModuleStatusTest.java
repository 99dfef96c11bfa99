/*
 * Tests ModuleStatus parceling and its answers while BUSY. The status helper fixes bay 2, one
 * device, both error codes, authorized true and VBUS false, so each test varies only the states,
 * messages and owner. While BUSY, readiness, error state, code and message follow the previous
 * state; otherwise they follow the current one.
 */
package com.welvavex.empower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;

import com.welvavex.empower.ModuleStatus.DetailedState;
import com.welvavex.empower.ModuleStatus.ErrorCode;
import com.welvavex.empower.internal.StandInModuleManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleStatusTest {

	private static final UsbDevice[] DEVICES = {
			StandInModuleManagerService.newUsbDevice("/dev/bus/usb/001/002", 0x1234, 0x0001, "SN1")};

	/**
	 * The first code and message are the current ones and the second are the previous ones, as the
	 * BUSY asserts show.
	 */
	private static ModuleStatus status(DetailedState state, DetailedState prevState, String errMsg, String prevErrMsg, String owner) {
		return new ModuleStatus(2, DEVICES, state, prevState, ErrorCode.MODULE_OVERCURRENT_CONDITION,
				ErrorCode.AGENT_RELEASED, errMsg, prevErrMsg, owner, true, false);
	}

	/**
	 * Writes, rewinds to read from the start, reads through CREATOR and recycles the parcel.
	 */
	private static ModuleStatus roundTrip(ModuleStatus status) {
		final Parcel parcel = Parcel.obtain();
		status.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final ModuleStatus copy = ModuleStatus.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	@Test
	public void parcelRoundTripKeepsEveryField() {
		final ModuleStatus copy = roundTrip(status(DetailedState.OFF_ERROR, DetailedState.ON, "hot", "gone", "me"));
		assertEquals(2, copy.getBayIndex());
		assertArrayEquals(DEVICES, copy.getUsbDevices());
		assertEquals("SN1", copy.getUsbDevices()[0].getSerialNumber());
		assertEquals(DetailedState.OFF_ERROR, copy.getDetailedState());
		assertEquals(ErrorCode.MODULE_OVERCURRENT_CONDITION, copy.getErrorCode());
		assertEquals("hot", copy.getErrorMessage());
		assertEquals("me", copy.getOwner());
		assertTrue(copy.isAuthorized());
		assertFalse(copy.isVbusEnabled());

		// BUSY after ON is ready and reports the previous code and message.
		final ModuleStatus busy = roundTrip(status(DetailedState.BUSY, DetailedState.ON, "hot", "gone", "me"));
		assertTrue(busy.isReady());
		assertEquals(ErrorCode.AGENT_RELEASED, busy.getErrorCode());
		assertEquals("gone", busy.getErrorMessage());
	}

	@Test
	public void busyAnswersForThePreviousState() {
		final ModuleStatus busyAfterError = status(DetailedState.BUSY, DetailedState.OFF_ERROR, "hot", "gone", null);
		assertFalse(busyAfterError.isReady());
		assertTrue(busyAfterError.isInErrorState());
		assertEquals(ErrorCode.AGENT_RELEASED, busyAfterError.getErrorCode());
		assertEquals("gone", busyAfterError.getErrorMessage());

		// OFF_AGENTIDLE counts as ready, so BUSY after it does too.
		final ModuleStatus busyAfterIdle = status(DetailedState.BUSY, DetailedState.OFF_AGENTIDLE, "hot", "gone", null);
		assertTrue(busyAfterIdle.isReady());
		assertFalse(busyAfterIdle.isInErrorState());

		final ModuleStatus error = status(DetailedState.OFF_ERROR, DetailedState.ON, "hot", "gone", null);
		assertFalse(error.isReady());
		assertTrue(error.isInErrorState());
		assertEquals(ErrorCode.MODULE_OVERCURRENT_CONDITION, error.getErrorCode());
		assertEquals("hot", error.getErrorMessage());
	}

	@Test
	public void parcelOfAnotherClassVersionLeavesDefaults() {
		final Parcel parcel = Parcel.obtain();
		status(DetailedState.ON, DetailedState.OFF_VACANT, null, null, null).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Overwrites the leading int of a valid parcel; the read then leaves every field at its
		// default, including no devices and a null owner.
		parcel.writeInt(0x00001002);
		parcel.setDataPosition(0);
		final ModuleStatus copy = ModuleStatus.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(0, copy.getBayIndex());
		assertNull(copy.getUsbDevices());
		assertNull(copy.getDetailedState());
		// The owner is null here, while a null owner given to the constructor reads back as an
		// empty string, so that mapping happens at construction.
		assertNull(copy.getOwner());
		assertFalse(copy.isAuthorized());
	}

	@Test
	public void nullMessagesBecomeTheCodeNameAndNullOwnerEmpty() {
		final ModuleStatus status = status(DetailedState.ON, DetailedState.OFF_VACANT, null, null, null);
		// With no messages, the message is the name of the code in force: the current code for ON,
		// and the previous code for BUSY after ON.
		assertEquals("MODULE_OVERCURRENT_CONDITION", status.getErrorMessage());
		assertEquals("", status.getOwner());
		assertEquals("AGENT_RELEASED", status(DetailedState.BUSY, DetailedState.ON, null, null, null).getErrorMessage());
	}
}
