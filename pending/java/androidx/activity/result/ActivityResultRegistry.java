/*
 * Maps string keys to random integer request codes and back, and routes incoming results by
 * request code. register assigns or reuses a code through registerKey, adds an observer to the
 * key's RegistryEntry and returns a launcher. deliverResult later looks the key up from the code
 * and either calls the stored callback or keeps the result in savedResults. registerKey always
 * writes codeToKey and keyToCode together, so the two maps stay inverses of each other.
 */
package androidx.activity.result;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public abstract class ActivityResultRegistry {


    public Random random = new Random();
    /**
     * Always written together with keyToCode in registerKey, so each code maps to exactly one key.
     */
    public final HashMap codeToKey = new HashMap();
    public final HashMap keyToCode = new HashMap();
    public final HashMap keyToBinding =
            new HashMap();
    public ArrayList pendingKeys = new ArrayList();
    public final transient HashMap keyToCallback =
            new HashMap();
    public final HashMap pendingResults =
            new HashMap();
    public final Bundle savedResults = new Bundle();

    /**
     * Delivers a result to the callback registered for the request code, or keeps it in
     * {@link #savedResults} when no callback is registered yet.
     *
     * @return false if the request code belongs to no registered key
     */
    public final boolean deliverResult(int requestCode, int resultCode, Intent data) {
        // Codes that registerKey never issued give null here, which tells the caller the result
        // was not meant for this registry.
        String key = (String) codeToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        // Once a result has arrived the key is no longer waiting, whichever branch below handles
        // the result.
        pendingKeys.remove(key);
        CallbackAndContract callbackAndContract = (CallbackAndContract) keyToCallback.get(key);
        if (callbackAndContract != null) {
            ActivityResultCallback callback = callbackAndContract.callback;
            if (callback != null) {
                callback.onActivityResult(new ActivityResult(data, resultCode));
                return true;
            }
        }
        // With no live callback, the result is stored under its key in savedResults and replaces
        // any earlier one. The pendingResults entry is dropped, so only the Bundle copy remains.
        pendingResults.remove(key);
        ActivityResult result = new ActivityResult(data, resultCode);
        savedResults.putParcelable(key, result);
        return true;
    }

    /**
     * Registers a contract and callback under the given key and returns a launcher for them.
     * <p>
     * This must happen before the owner's lifecycle reaches {@link Lifecycle.State#STARTED}.
     *
     * @param key                             the key the registration is stored under
     * @param activityResultRegistryOwner     the lifecycle owner to register against
     * @param contract                        the contract that defines the intent and the result
     * @param activityResultCallback          the callback to be called when the result is available
     * @return the launcher to use to launch the contract as configured
     */
    public final RegisteredLauncher register(
            String key,
            ComponentActivity activityResultRegistryOwner,
            ActivityResultContract contract,
            ActivityResultCallback activityResultCallback) {
        // Registering is only allowed before the owner is started
        Lifecycle lifecycle = activityResultRegistryOwner.getLifecycle();
        LifecycleRegistry lifecycleImpl = ((LifecycleRegistry) lifecycle);
        // STARTED and RESUMED are rejected. A call made while the owner is CREATED, such as from
        // onCreate, passes.
        if (lifecycleImpl.state.compareTo(Lifecycle.State.STARTED) >= 0) {
            throw new IllegalStateException("LifecycleOwner " + activityResultRegistryOwner
                    + " is attempting to register while current state is "
                    + lifecycleImpl.state + ". "
                    + "LifecycleOwners must call register before they are STARTED.");
        }

        // Runs before the launcher is built, so keyToCode.get(key) below is never null.
        registerKey(key);

        RegistryEntry entry = (RegistryEntry) keyToBinding.get(key);
        // A key registered before reuses its existing entry. It therefore keeps its first
        // lifecycle even if this owner's lifecycle differs, and the new observer is added
        // alongside the old ones.
        if (entry == null) {
            entry = new RegistryEntry(lifecycle);
        }

        ActivityResultRegistry$1 observer =
                new ActivityResultRegistry$1(this, key, activityResultCallback, contract);
        entry.lifecycle.addObserver(observer);
        entry.observers.add(observer);
        keyToBinding.put(key, entry);

        return new RegisteredLauncher(
                this,
                key,
                (Integer) keyToCode.get(key),
                contract);
    }

    private void registerKey(String key) {
        // A key keeps the request code it was given first
        Integer existing = (Integer) keyToCode.get(key);
        if (existing != null) {
            return;
        }

        // Random request codes start at 65536; roll again while the code is taken
        int code = random.nextInt(2147418112) + 65536;
        while (codeToKey.containsKey(code)) {
            code = random.nextInt(2147418112) + 65536;
        }
        codeToKey.put(code, key);
        keyToCode.put(key, code);
    }

}
