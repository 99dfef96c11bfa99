package com.welvavex.empower.example;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.welvavex.empower.abstractmsp.AbstractManagerService;

/**
 * Manages the example vendor's devices; a bound client reaches the service through its binder.
 */
public class ExampleService extends AbstractManagerService<ExampleAgent> {

    public class LocalBinder extends Binder {
        public ExampleService getService() {
            return ExampleService.this;
        }
    }

    @Override
    protected ExampleAgent createAgent(@NonNull Context context) {
        return new ExampleAgent(context);
    }

    @Override
    protected IBinder getBinder(@NonNull Intent intent) {
        return new LocalBinder();
    }
}
