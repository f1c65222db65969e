/*
 * Binds a registered key to the lifecycle it was first registered against, and collects every
 * observer added for that key across repeated registrations.
 */
package androidx.activity.result;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

/**
 * Lifecycle of a registered key together with the observers added to it.
 */
public final class RegistryEntry {

    public final Lifecycle lifecycle;
    public final ArrayList observers;

    public RegistryEntry(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        observers = new ArrayList();
    }

}
