/*
 * Concrete work request that passes its id, spec and set to WorkRequestBase unchanged.
 */
package app.work.impl;

import K.WorkSpec;

import java.util.Set;
import java.util.UUID;

public final class WorkRequest extends WorkRequestBase {
    public WorkRequest(UUID uuid, WorkSpec workSpec, Set set) {
        super(uuid, workSpec, set);
    }
}
