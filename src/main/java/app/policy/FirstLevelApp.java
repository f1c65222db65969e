/*
 * Value record for an app entry: its package, display name, whether it may be kept, and a reason
 * text. Equality and hashing cover all four fields.
 */
package app.policy;

public final class FirstLevelApp {

    public final String pkg;

    public final String name;

    public final boolean keepable;

    public final String why;

    /**
     * Arguments arrive as pkg, name, why, keepable, but fields are compared and hashed as pkg,
     * name, keepable, why, so mind the order when calling.
     */
    public FirstLevelApp(String pkg, String name, String why, boolean keepable) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pkg, "pkg");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.pkg = pkg;
        this.name = name;
        this.keepable = keepable;
        this.why = why;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FirstLevelApp)) {
            return false;
        }
        FirstLevelApp other = (FirstLevelApp) o;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.pkg, other.pkg)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.name, other.name)
                && this.keepable == other.keepable
                && kotlin.jvm.internal.Intrinsics.areEqual(this.why, other.why);
    }

    @Override
    public final int hashCode() {
        // A missing why hashes as 0, as equals treats it as nullable too.
        int result = this.pkg.hashCode() * 31;
        result = (result + this.name.hashCode()) * 31;
        result = (Boolean.hashCode(this.keepable) + result) * 31;
        return (this.why == null ? 0 : this.why.hashCode()) + result;
    }

    @Override
    public final String toString() {
        return "FirstLevelApp(pkg=" + this.pkg + ", name=" + this.name + ", keepable=" + this.keepable + ", why=" + this.why + ")";
    }
}
