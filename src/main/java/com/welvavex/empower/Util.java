/*
 * Null checks that throw NullPointerException, with or without a message; the class cannot be
 * instantiated.
 */
package com.welvavex.empower;

public final class Util {

	private Util() {
		throw new UnsupportedOperationException();
	}

	public static void requireNonNull(Object o) {
		if (o == null) {
			throw new NullPointerException();
		}
	}

	public static void requireNonNull(Object o, String message) {
		if (o == null) {
			throw new NullPointerException(message);
		}
	}
}
