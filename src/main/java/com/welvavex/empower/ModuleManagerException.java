/*
 * Checked failure of ModuleManager calls; the cause, when given, is the RemoteException or
 * ServiceSpecificException behind it.
 */
package com.welvavex.empower;

/**
 * Thrown when the Module Manager service is not connected, or a call to it fails.
 */
public class ModuleManagerException extends Exception {

	public ModuleManagerException(String message) {
		super(message);
	}

	public ModuleManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
