/*
 * Immutable snapshot of key-holder state. It holds the current holder's email with active and
 * invite-expired flags, an optional next holder with acceptance and timing text, and an optional
 * Google account. Equality checks all eight fields in declaration order, and the hash folds them
 * in that same order.
 */
package app.policy;

import kotlin.jvm.internal.Intrinsics;

public final class KeyHolder {
    public final String email;
    public final boolean active;
    public final boolean inviteExpired;
    /**
     * nextEmail, nextWhen and googleEmail may be null. hashCode counts a null as 0, whereas email
     * is dereferenced there and must be non-null.
     */
    public final String nextEmail;
    public final boolean nextAccepted;
    public final String nextWhen;
    public final boolean googleAvailable;
    public final String googleEmail;

    public KeyHolder(String email, boolean active, boolean inviteExpired, String nextEmail,
                     boolean nextAccepted, String nextWhen,
                     boolean googleAvailable, String googleEmail) {
        this.email = email;
        this.active = active;
        this.inviteExpired = inviteExpired;
        this.nextEmail = nextEmail;
        this.nextAccepted = nextAccepted;
        this.nextWhen = nextWhen;
        this.googleAvailable = googleAvailable;
        this.googleEmail = googleEmail;
    }


    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyHolder)) {
            return false;
        }
        KeyHolder other = (KeyHolder) obj;
        if (!Intrinsics.areEqual(this.email, other.email)) {
            return false;
        }
        if (this.active != other.active) {
            return false;
        }
        if (this.inviteExpired != other.inviteExpired) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nextEmail, other.nextEmail)) {
            return false;
        }
        if (this.nextAccepted != other.nextAccepted) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nextWhen, other.nextWhen)) {
            return false;
        }
        if (this.googleAvailable != other.googleAvailable) {
            return false;
        }
        return Intrinsics.areEqual(this.googleEmail, other.googleEmail);
    }

    public final int hashCode() {
        int emailHash = this.email.hashCode() * 31;
        // Each step multiplies the running total by 31 before adding the next field, so field
        // order matters. For example, active=false adds Boolean.hashCode(false), which is 1237,
        // and inviteExpired=true then adds 1231.
        int flagsHash = (Boolean.hashCode(this.inviteExpired) + ((Boolean.hashCode(this.active) + emailHash) * 31)) * 31;
        String nextEmail = this.nextEmail;
        // A null nextEmail adds 0. A holder with no next email therefore hashes as if that slot
        // held an empty-hash value.
        int nextEmailHash = (flagsHash + (nextEmail == null ? 0 : nextEmail.hashCode())) * 31;
        int nextAcceptedHash = (Boolean.hashCode(this.nextAccepted) + nextEmailHash) * 31;
        String nextWhen = this.nextWhen;
        int nextWhenHash = (nextAcceptedHash + (nextWhen == null ? 0 : nextWhen.hashCode())) * 31;
        int googleAvailableHash = (Boolean.hashCode(this.googleAvailable) + nextWhenHash) * 31;
        String googleEmail = this.googleEmail;
        // The final step adds googleEmail without a further multiply, so it is the last term of
        // the chain.
        return googleAvailableHash + (googleEmail != null ? googleEmail.hashCode() : 0);
    }

    public final String toString() {
        // Null optional fields print as "null". For example, a holder with no next email shows
        // "nextEmail=null".
        StringBuilder sb = new StringBuilder("KeyHolder(email=");
        sb.append(this.email);
        sb.append(", active=");
        sb.append(this.active);
        sb.append(", inviteExpired=");
        sb.append(this.inviteExpired);
        sb.append(", nextEmail=");
        sb.append(this.nextEmail);
        sb.append(", nextAccepted=");
        sb.append(this.nextAccepted);
        sb.append(", nextWhen=");
        sb.append(this.nextWhen);
        sb.append(", googleAvailable=");
        sb.append(this.googleAvailable);
        sb.append(", googleEmail=");
        sb.append(this.googleEmail);
        sb.append(")");
        return sb.toString();
    }
}
