/*
 * Successful task outcome naming a child; two results are equal when Intrinsics.areEqual holds for their
 * names, and the hash is the name's hash.
 */
package app.policy;

import app.work.impl.TaskResult;
import app.work.impl.WorkUtils;

public final class SuccessResult extends TaskResult {
    public final String childName;

    public SuccessResult(String childName) {
        this.childName = childName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SuccessResult)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.childName, ((SuccessResult) obj).childName);
    }

    @Override
    public final int hashCode() {
        // The hash comes from childName alone, so childName must be non-null whenever the result
        // is hashed.
        return this.childName.hashCode();
    }

    @Override
    public final String toString() {
        return WorkUtils.appendTwoStrings(new StringBuilder("Success(childName="), this.childName, ")");
    }
}
