package com.welvavex.empower.internal;

import com.welvavex.empower.ModuleStatus;

oneway interface IModuleListener {
    void statusChanged(int bay, in ModuleStatus status);
    void propertiesChanged(int bay, in Map properties);
}
