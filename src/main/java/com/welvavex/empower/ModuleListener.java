/*
 * Callbacks for one or more bays; each report carries its bay, so one listener serves several.
 */
package com.welvavex.empower;

import java.util.HashMap;

/**
 * Told of the status and property reports of the module bays it was added on.
 */
public interface ModuleListener {

	void statusChanged(int bay, ModuleStatus status);

	void propertiesChanged(int bay, HashMap<String, String> properties);
}
