/*
 * Service for the example vendor: the base class calls createAgent for each device it handles, and
 * each bind gets a new plain Binder with no methods.
 */
package com.welvavex.empower.example;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.welvavex.empower.abstractmsp.AbstractManagerService;

/**
 * Manages the example vendor's devices.
 */
public class ExampleService extends AbstractManagerService<ExampleAgent> {

    @Override
    protected ExampleAgent createAgent(@NonNull Context context) {
        return new ExampleAgent(context);
    }

    @Override
    protected IBinder getBinder(@NonNull Intent intent) {
        return new Binder();
    }
}
