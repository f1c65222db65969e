/*
 * When the process starts, restores install restrictions, registers the package receiver registry
 * and updates the protection service, in that order.
 */
package com.dorrabex.dpc;

import app.policy.PackageReceiverRegistry;
import app.policy.ProtectionManager;
import app.policy.SelfUpdater;

import android.app.Application;

public final class DorraBexApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SelfUpdater.restoreInstallRestrictions(this);

        PackageReceiverRegistry.INSTANCE.register(this);

        ProtectionManager.updateProtectionService(this);
    }
}
