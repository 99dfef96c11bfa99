/*
 * Holds a listener and a Handler on which work is run, and leaves getStub to subclasses to supply
 * the S interface. The Handler is set at construction and can be swapped by replaceHandler. That
 * swap and getHandler share mHandlerLock, so postToHandler posts to whichever Handler was set
 * last.
 */
package com.welvavex.empower;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

abstract class AbstractRelay<S extends IInterface, L> {

	private final @NonNull L mListener;
	private       @NonNull Handler mHandler;
	private final           Object mHandlerLock = new Object();
	
	private AbstractRelay() {
		throw new UnsupportedOperationException();
	}
	
	AbstractRelay(@NonNull L listener, @Nullable Handler handler) {
		Util.requireNonNull(listener, "listener is null!");
		mListener = listener;
		
		// With no handler given, the calling thread must have a looper, or construction fails with
		// IllegalArgumentException.
		if (handler == null) {
			final Looper looper = Looper.myLooper();
			if (looper == null) {
				throw new IllegalArgumentException("No handler given, and current thread has no looper!");
			}
			handler = new Handler(looper);
		}
		mHandler = handler;
	}
	
	abstract S getStub();
	
	@NonNull
	L getListener() {
		return mListener;
	}
	
	@NonNull
	Handler getHandler() {
		synchronized (mHandlerLock) {
			return mHandler;
		}
	}
	
	void replaceHandler(@Nullable Handler handler) {
		synchronized (mHandlerLock) {
			if (handler == null) {
				// A null argument rebinds to the caller's looper, but keeps the existing Handler
				// if it already uses that looper.
				if (mHandler.getLooper() == Looper.myLooper()) {
					handler = mHandler;
				} else {
					handler = new Handler(Looper.myLooper());
				}
			}
			mHandler = handler;
		}
	}
	
	boolean postToHandler(@NonNull Runnable r) {
		return getHandler().post(r);
	}
}
