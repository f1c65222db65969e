/*
 * Immutable holder returned by the registry's register method. It carries the registry, the key,
 * the request code assigned to that key and the contract, so a launch can be traced back to its
 * registration.
 */
package androidx.activity.result;

import contract.ActivityResultContract;

/**
 * Launcher returned by {@link ActivityResultRegistry#register}. It keeps the registry, key,
 * request code and contract it was registered with.
 */
public final class RegisteredLauncher extends ActivityResultLauncher {

    public final String key;

    /**
     * Taken from the registry's keyToCode map, and deliverResult maps it back to the key.
     */
    public final int requestCode;

    public final ActivityResultContract contract;

    public final ActivityResultRegistry registry;

    public RegisteredLauncher(
            ActivityResultRegistry registry,
            String key,
            int requestCode,
            ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.requestCode = requestCode;
        this.contract = contract;
    }
}
