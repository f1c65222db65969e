/*
 * Concrete work request that passes its id, spec and set to androidx.work.WorkRequest unchanged.
 */
package app.work.impl;

import androidx.work.impl.model.WorkSpec;

import java.util.Set;
import java.util.UUID;

public final class WorkRequest extends androidx.work.WorkRequest {
    public WorkRequest(UUID uuid, WorkSpec workSpec, Set tags) {
        super(uuid, workSpec, tags);
    }
}
