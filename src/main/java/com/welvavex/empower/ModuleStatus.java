package com.welvavex.empower;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Contains information about a module that cannot be gleaned from
 * a lone UsbDevice object.
 */
public final class ModuleStatus implements Parcelable {

	/**
	 * The int values play no part in parceling, which sends name(). Renaming a constant breaks the
	 * other side; reordering does not.
	 */
	public enum ErrorCode {
		NO_ERROR(0),
		UNSPECIFIED_ERROR(1),
		INCOMPATIBLE_MODULE(2),
		AGENT_UNAVAILABLE(3),
		AUTHORIZATION_FAILED(4),
		AGENT_VALIDITY_PERIOD_EXPIRED(5),
		MODULE_OVERCURRENT_CONDITION(6),
		AGENT_CALLBACK_FAILED(7),
		AGENT_RELEASED(8),
		GLOBAL_OVERCURRENT_CONDITION(9);

		private final int mValue;

		ErrorCode(int value) {
			mValue = value;
		}

		public int getIntValue() {
			return mValue;
		}
	}

	/**
	 * Parceled by name, like ErrorCode, so the names are the wire format.
	 */
	public enum DetailedState {
		UNKNOWN(0),
		OFF_VACANT(1),
		OFF_ERROR(2),
		OFF_AGENTIDLE(3),
		OFF_USER(4),
		OFF_AIRPLANE(5),
		OFF_SUSPEND(6),
		ON_PREAUTH(7),
		ON(8),
		ON_SUSPEND(9),
		BUSY(10);

		private final int mValue;

		DetailedState(int val) {
			mValue = val;
		}

		public int getIntValue() {
			return mValue;
		}
	}


	private UsbDevice[] mUsbDevices;
	private DetailedState mState,
			mPrevState;
	private ErrorCode mErrorCode,
			mPrevErrCode;
	private String mErrorMsg, mPrevErrMsg;
	private int mBayIndex;
	private boolean mAuthorized;
	private String mOwner;
	private boolean mVbus;

	private ModuleStatus() {
		throw new UnsupportedOperationException();
	}

	public ModuleStatus(int bayIndex, @NonNull UsbDevice[] usbData,
						@NonNull DetailedState state, @NonNull DetailedState prevState,
						@NonNull ErrorCode ecode, @NonNull ErrorCode prevErrCode,
						String errMsg, String prevErrMsg,
						String owner,
						boolean authorized, boolean vbus) {
		Util.requireNonNull(usbData);
		Util.requireNonNull(state);
		Util.requireNonNull(prevState);
		Util.requireNonNull(ecode);
		Util.requireNonNull(prevErrCode);

		mBayIndex = bayIndex;
		mUsbDevices = usbData;
		mState = state;
		mPrevState = prevState;
		mErrorCode = ecode;
		mPrevErrCode = prevErrCode;
		// Null messages fall back to the error code's name, so an object built here never holds a
		// null message.
		mErrorMsg = (errMsg == null ? ecode.name() : errMsg);
		mPrevErrMsg = (prevErrMsg == null ? prevErrCode.name() : prevErrMsg);
		// A null owner becomes "", in line with the @NonNull getter.
		mOwner = (owner == null ? "" : owner);
		mAuthorized = authorized;
		mVbus = vbus;
	}

	public ModuleStatus(Parcel inParcel) {
		readFromParcel(inParcel);
	}

	/**
	 * Written first in every parcel, and readFromParcel accepts only an exact match. Any change to
	 * the field order or set of fields needs a new value here.
	 */
	private static final int CLASS_VERSION = 0x00001003;

	/**
	 * A boolean is sent as one byte, 1 or 0. On reading, any nonzero byte is true.
	 */
	private void writeBoolean(Parcel out, boolean b) {
		out.writeByte((byte) (b ? 1 : 0));
	}

	private boolean readBoolean(Parcel in) {
		return in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		//  The flags parameter is ignored.
		dest.writeInt(CLASS_VERSION);

		dest.writeInt(mBayIndex);
		// readFromParcel must read the fields in exactly this order.
		dest.writeTypedArray(mUsbDevices, 0);
		dest.writeString(mState.name());
		dest.writeString(mPrevState.name());
		dest.writeString(mErrorCode.name());
		dest.writeString(mPrevErrCode.name());
		dest.writeString(mErrorMsg);
		dest.writeString(mPrevErrMsg);
		dest.writeString(mOwner);
		writeBoolean(dest, mAuthorized);
		writeBoolean(dest, mVbus);
	}

	public void readFromParcel(Parcel inParcel) {
		// On a mismatch, a parcel-built object keeps its defaults (null, 0, false), and the rest
		// of the parcel is left unread.
		final int cVers = inParcel.readInt();
		if (cVers != CLASS_VERSION) {
			//  Unknown version: leave the fields untouched.
			return;
		}
		mBayIndex = inParcel.readInt();
		mUsbDevices = inParcel.createTypedArray(UsbDevice.CREATOR);
		// valueOf throws IllegalArgumentException for a name this side does not know.
		mState = DetailedState.valueOf(inParcel.readString());
		mPrevState = DetailedState.valueOf(inParcel.readString());
		mErrorCode = ErrorCode.valueOf(inParcel.readString());
		mPrevErrCode = ErrorCode.valueOf(inParcel.readString());
		mErrorMsg = inParcel.readString();
		mPrevErrMsg = inParcel.readString();
		mOwner = inParcel.readString();
		mAuthorized = readBoolean(inParcel);
		mVbus = readBoolean(inParcel);
	}

	public static final Creator<ModuleStatus> CREATOR = new Creator<ModuleStatus>() {
		@Override
		public ModuleStatus createFromParcel(Parcel inParcel) {
			return new ModuleStatus(inParcel);
		}

		@Override
		public ModuleStatus[] newArray(int size) {
			return new ModuleStatus[size];
		}
	};

	public int getBayIndex() {
		return mBayIndex;
	}

	@NonNull
	public DetailedState getDetailedState() {
		return mState;
	}

	@NonNull
	public String getOwner() {
		return mOwner;
	}

	@NonNull
	public UsbDevice[] getUsbDevices() {
		return mUsbDevices;
	}

	/**
	 * The module is READY if its state is ON or OFF_AGENTIDLE, or if it is BUSY
	 * and its previous state was one of those.
	 */
	public boolean isReady() {
		if (mState == DetailedState.ON || mState == DetailedState.OFF_AGENTIDLE) {
			return true;
		}
		if (mState == DetailedState.BUSY) {
			return (mPrevState == DetailedState.ON || mPrevState == DetailedState.OFF_AGENTIDLE);
		}
		return false;
	}

	/**
	 * Returns true if the module is physically connected AND this application is authorized
	 * to take control of it.  Modules that are not authorized to this application should never
	 * be switched on (draw power) as they are controlled by another program.
	 * Note:  Inherent in isAuthorized() is the recognition that a module is physically connected.
	 */
	public boolean isAuthorized() {
		return mAuthorized;
	}

	/**
	 * Whether the module is bringing up bus power.
	 */
	public boolean isVbusEnabled(){
		return mVbus;
	}

	public boolean isInErrorState() {
		return (mState == DetailedState.OFF_ERROR ||
				(mState == DetailedState.BUSY && mPrevState == DetailedState.OFF_ERROR));
	}

	/**
	 * While BUSY, the code and message describe the state before BUSY, consistent with isReady()
	 * and isInErrorState().
	 */
	@NonNull
	public ErrorCode getErrorCode() {
		if (mState == DetailedState.BUSY) {
			return mPrevErrCode;
		}
		return mErrorCode;
	}

	@NonNull
	public String getErrorMessage() {
		if (mState == DetailedState.BUSY) {
			return mPrevErrMsg;
		}
		return mErrorMsg;
	}
}
