/*
 * Pairs an int type with a text. Two instances are equal when both the type and the text match,
 * and hashCode combines the same two fields, which keeps it consistent with equals.
 */
package app.policy;

public final class TypedText {
    public final int type;
    public final String text;

    public TypedText(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TypedText)) {
            return false;
        }
        TypedText other = (TypedText) obj;
        return this.type == other.type && kotlin.jvm.internal.Intrinsics.areEqual(this.text, other.text);
    }

    public final int hashCode() {
        // Integer.hashCode(type) is the type itself, so type 2 with text hash h gives h + 62. A
        // null text throws here.
        return this.text.hashCode() + (Integer.hashCode(this.type) * 31);
    }

    public final String toString() {
        // The printed label is "Record", not the class name.
        return "Record(type=" + this.type + ", text=" + this.text + ")";
    }
}
