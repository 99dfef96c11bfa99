/*
 * Implemented by callers of acquireInstance; ModuleManager passes itself on connect.
 */
package com.welvavex.empower;

/**
 * Told on the main thread when the Module Manager service connects or goes away.
 */
public interface ModuleManagerStatusCallback {

	void onModuleManagerConnected(ModuleManager moduleManager);

	void onModuleManagerDisconnected();
}
