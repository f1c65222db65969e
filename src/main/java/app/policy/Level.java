/*
 * Immutable record of a level number with a name and a summary. Equality compares the number, then
 * the name, then the summary.
 */
package app.policy;

import app.work.impl.WorkUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Level {
    public final int level;
    public final String name;
    public final String summary;

    /**
     * The parameters come in the order name, level, summary, which differs from the field order.
     * Callers must pass the name first.
     */
    public Level(String name, int level, String summary) {
        this.level = level;
        this.name = name;
        this.summary = summary;
    }


    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Level)) {
            return false;
        }
        Level other = (Level) obj;
        if (this.level != other.level) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        return Intrinsics.areEqual(this.summary, other.summary);
    }

    public final int hashCode() {
        // Starts from the level times 31, folds in the name, then adds the summary's hash. For
        // example, level 2 starts at 62. Name and summary must be non-null here.
        return this.summary.hashCode() + (Integer.hashCode(this.level) * 31 + this.name.hashCode()) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Level(level=");
        sb.append(this.level);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", summary=");
        return WorkUtils.appendTwoStrings(sb, this.summary, ")");
    }
}
