/*
 * Immutable holder for the VPN filter settings: a lockdown flag, blocked entries, the upstream
 * list, blocked names and a safe-search flag. Two instances compare equal by value.
 */
package app.policy;

import java.util.List;

public final class FilterVpnSettings {
    public final List<String> blocked;
    public final List<String> blockedNames;
    public final boolean lockdown;
    public final boolean safeSearch;
    public final List<String> upstream;

    public FilterVpnSettings(boolean lockdown, List blocked, List upstream, List blockedNames, boolean safeSearch) {
        this.lockdown = lockdown;
        this.blocked = blocked;
        this.upstream = upstream;
        this.blockedNames = blockedNames;
        this.safeSearch = safeSearch;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FilterVpnSettings) {
                FilterVpnSettings filterVpnSettings = (FilterVpnSettings) other;
                // All five fields take part in equality. blocked and blockedNames must be
                // non-null, because equals and hashCode call methods on them without checks.
                if (this.lockdown == filterVpnSettings.lockdown && this.blocked.equals(filterVpnSettings.blocked) && this.upstream.equals(filterVpnSettings.upstream) && this.blockedNames.equals(filterVpnSettings.blockedNames) && this.safeSearch == filterVpnSettings.safeSearch) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in declaration order (lockdown, blocked, upstream,
        // blockedNames, safeSearch), multiplying the running total by 31 before adding each next
        // field, which keeps it consistent with equals.
        return Boolean.hashCode(this.safeSearch) + ((this.blockedNames.hashCode() + ((this.upstream.hashCode() + ((this.blocked.hashCode() + (Boolean.hashCode(this.lockdown) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "FilterVpnSettings(lockdown=" + this.lockdown + ", blocked=" + this.blocked + ", upstream=" + this.upstream + ", blockedNames=" + this.blockedNames + ", safeSearch=" + this.safeSearch + ")";
    }
}
