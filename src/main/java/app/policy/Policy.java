/*
 * Immutable snapshot of a device policy covering identity and stage, user restrictions, package
 * lists, browser and OEM JSON, and lock, camera, capture and update settings. It also holds
 * suspension and helper lists, screen filter, face blur, night and update windows, keyboards,
 * accounts, adult level and filter VPN settings. Every field is public and final and stores the
 * argument by reference exactly as passed, with no copying or defaults. Equality and hashing cover
 * all forty-three fields in constructor order. PolicyApplyAction reads the camera, screen-capture,
 * lock-timeout and keyboard fields to drive DevicePolicyManager calls.
 */
package app.policy;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.json.JSONObject;

public final class Policy {

    /**
     * Must be non-null, because equals and hashCode call its methods directly; it also seeds the
     * hash chain.
     */
    public final String id;

    public final int version;

    /**
     * Required non-null for the same reason as id.
     */
    public final String displayName;

    /**
     * Must be non-null like id; isRelease checks it against the literal "release".
     */
    public final String stage;

    /**
     * Equality here is that of the list passed in. It must be non-null because equals and hashCode
     * call it directly.
     */
    public final List<String> userRestrictions;

    public final boolean backupServiceEnabled;

    /**
     * May be null; equals and hashCode both tolerate that, and null hashes as 0.
     */
    public final String privateDnsHost;

    /**
     * Like userRestrictions, required non-null.
     */
    public final List<String> hiddenPackages;

    public final List<String> protectedPackages;

    public final boolean kioskEnabled;

    /**
     * Like hiddenPackages, required non-null.
     */
    public final List<String> kioskPackages;

    /**
     * chromeRestrictions and oemConfig may both be null, and each adds 0 to the hash when it is.
     */
    public final JSONObject chromeRestrictions;

    public final JSONObject oemConfig;

    /**
     * Pushed to the device by PolicyApplyAction kind 0 through setCameraDisabled.
     */
    public final boolean cameraDisabled;

    /**
     * Pushed by PolicyApplyAction kind 1 through setScreenCaptureDisabled.
     */
    public final boolean screenCaptureDisabled;

    /**
     * permissionPolicy, systemUpdateMode and faceBlurWho are plain Strings that, unlike
     * privateDnsHost, must be non-null for equals and hashCode.
     */
    public final String permissionPolicy;

    /**
     * Passed unchanged by PolicyApplyAction kind 2 to setMaximumTimeToLock, whose unit is
     * milliseconds. Long.hashCode folds the high and low 32 bits, so 300000 hashes to 300000.
     */
    public final long maxTimeToLockMs;

    /**
     * Like hiddenPackages, required non-null.
     */
    public final List<String> keyguardFeaturesDisabled;

    public final String systemUpdateMode;

    public final int updateWindowStart;

    public final int updateWindowEnd;

    public final boolean userControlDisabledSelf;

    public final boolean suspensionEnabled;

    public final boolean suspendBrowsers;

    /**
     * This field and the other suspension, helper, screen-filter and night lists are hashed by
     * direct calls, so each must be a list, possibly empty, never null.
     */
    public final List<String> suspendPackages;

    public final List<String> suspendChosen;

    public final List<String> suspendKeep;

    public final List<String> suspendNameWords;

    public final List<String> helperApps;

    public final List<String> suspendExceptions;

    public final List<String> helperOffApps;

    public final boolean screenFilterOn;

    public final List<String> screenFilterApps;

    public final boolean faceBlurOn;

    public final String faceBlurWho;

    /**
     * Besides privateDnsHost and the two JSON objects, the only object fields that may be null are
     * nightCut, permittedKeyboards, updateWindow, frpAccounts and filterVpn.
     */
    public final Window nightCut;

    public final boolean autoTimeRequired;

    public final List<String> nightRestrictions;

    /**
     * When null, PolicyApplyAction's keyboard step records nothing.
     */
    public final List<String> permittedKeyboards;

    public final PolicyUpdateWindow updateWindow;

    public final List<String> frpAccounts;

    /**
     * Compared with == and hashed with Integer.hashCode, which returns the value itself.
     */
    public final int adultLevel;

    /**
     * Hashed last and added without the trailing multiply by 31.
     */
    public final FilterVpnSettings filterVpn;

    /**
     * Fields are assigned from the parameters with no transformation. suspendExceptions comes
     * before suspendNameWords here and in equals, hashCode and toString, but after it among the
     * field declarations.
     */
    public Policy(String id, int version, String displayName, String stage, List<String> userRestrictions, boolean backupServiceEnabled, String privateDnsHost, List<String> hiddenPackages, List<String> protectedPackages, boolean kioskEnabled, List<String> kioskPackages, JSONObject chromeRestrictions, JSONObject oemConfig, boolean cameraDisabled, boolean screenCaptureDisabled, String permissionPolicy, long maxTimeToLockMs, List<String> keyguardFeaturesDisabled, String systemUpdateMode, int updateWindowStart, int updateWindowEnd, boolean userControlDisabledSelf, boolean suspensionEnabled, boolean suspendBrowsers, List<String> suspendPackages, List<String> suspendChosen, List<String> suspendKeep, List<String> suspendExceptions, List<String> suspendNameWords, List<String> helperApps, List<String> helperOffApps, boolean screenFilterOn, List<String> screenFilterApps, boolean faceBlurOn, String faceBlurWho, Window nightCut, boolean autoTimeRequired, List<String> nightRestrictions, List<String> permittedKeyboards, PolicyUpdateWindow updateWindow, List<String> frpAccounts, int adultLevel, FilterVpnSettings filterVpn) {
        Intrinsics.checkNotNullParameter(suspendPackages, "suspendPackages");
        Intrinsics.checkNotNullParameter(suspendChosen, "suspendChosen");
        Intrinsics.checkNotNullParameter(suspendKeep, "suspendKeep");
        Intrinsics.checkNotNullParameter(suspendExceptions, "suspendExceptions");
        Intrinsics.checkNotNullParameter(suspendNameWords, "suspendNameWords");
        Intrinsics.checkNotNullParameter(helperApps, "helperApps");
        Intrinsics.checkNotNullParameter(helperOffApps, "helperOffApps");
        Intrinsics.checkNotNullParameter(screenFilterApps, "screenFilterApps");
        Intrinsics.checkNotNullParameter(nightRestrictions, "nightRestrictions");
        this.id = id;
        this.version = version;
        this.displayName = displayName;
        this.stage = stage;
        this.userRestrictions = userRestrictions;
        this.backupServiceEnabled = backupServiceEnabled;
        this.privateDnsHost = privateDnsHost;
        this.hiddenPackages = hiddenPackages;
        this.protectedPackages = protectedPackages;
        this.kioskEnabled = kioskEnabled;
        this.kioskPackages = kioskPackages;
        this.chromeRestrictions = chromeRestrictions;
        this.oemConfig = oemConfig;
        this.cameraDisabled = cameraDisabled;
        this.screenCaptureDisabled = screenCaptureDisabled;
        this.permissionPolicy = permissionPolicy;
        this.maxTimeToLockMs = maxTimeToLockMs;
        this.keyguardFeaturesDisabled = keyguardFeaturesDisabled;
        this.systemUpdateMode = systemUpdateMode;
        this.updateWindowStart = updateWindowStart;
        this.updateWindowEnd = updateWindowEnd;
        this.userControlDisabledSelf = userControlDisabledSelf;
        this.suspensionEnabled = suspensionEnabled;
        this.suspendBrowsers = suspendBrowsers;
        this.suspendPackages = suspendPackages;
        this.suspendChosen = suspendChosen;
        this.suspendKeep = suspendKeep;
        this.suspendExceptions = suspendExceptions;
        this.suspendNameWords = suspendNameWords;
        this.helperApps = helperApps;
        this.helperOffApps = helperOffApps;
        this.screenFilterOn = screenFilterOn;
        this.screenFilterApps = screenFilterApps;
        this.faceBlurOn = faceBlurOn;
        this.faceBlurWho = faceBlurWho;
        this.nightCut = nightCut;
        this.autoTimeRequired = autoTimeRequired;
        this.nightRestrictions = nightRestrictions;
        this.permittedKeyboards = permittedKeyboards;
        this.updateWindow = updateWindow;
        this.frpAccounts = frpAccounts;
        this.adultLevel = adultLevel;
        this.filterVpn = filterVpn;
    }

    /**
     * Compares stage with "release" through Intrinsics.areEqual and looks at no other field.
     */
    public final boolean isRelease() {
        return Intrinsics.areEqual(this.stage, "release");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Policy)) {
            return false;
        }
        Policy other = (Policy) o;
        // Fields compared with .equals must be non-null on this side, or the call throws
        // NullPointerException; the rest go through Intrinsics.areEqual.
        return this.id.equals(other.id) && this.version == other.version && this.displayName.equals(other.displayName)
                && this.stage.equals(other.stage) && this.userRestrictions.equals(other.userRestrictions)
                && this.backupServiceEnabled == other.backupServiceEnabled
                && Intrinsics.areEqual(this.privateDnsHost, other.privateDnsHost)
                && this.hiddenPackages.equals(other.hiddenPackages)
                && this.protectedPackages.equals(other.protectedPackages) && this.kioskEnabled == other.kioskEnabled
                && this.kioskPackages.equals(other.kioskPackages)
                && Intrinsics.areEqual(this.chromeRestrictions, other.chromeRestrictions)
                && Intrinsics.areEqual(this.oemConfig, other.oemConfig) && this.cameraDisabled == other.cameraDisabled
                && this.screenCaptureDisabled == other.screenCaptureDisabled
                && this.permissionPolicy.equals(other.permissionPolicy)
                && this.maxTimeToLockMs == other.maxTimeToLockMs
                && this.keyguardFeaturesDisabled.equals(other.keyguardFeaturesDisabled)
                && this.systemUpdateMode.equals(other.systemUpdateMode)
                && this.updateWindowStart == other.updateWindowStart && this.updateWindowEnd == other.updateWindowEnd
                && this.userControlDisabledSelf == other.userControlDisabledSelf
                && this.suspensionEnabled == other.suspensionEnabled && this.suspendBrowsers == other.suspendBrowsers
                && Intrinsics.areEqual(this.suspendPackages, other.suspendPackages)
                && Intrinsics.areEqual(this.suspendChosen, other.suspendChosen)
                && Intrinsics.areEqual(this.suspendKeep, other.suspendKeep)
                && Intrinsics.areEqual(this.suspendExceptions, other.suspendExceptions)
                && Intrinsics.areEqual(this.suspendNameWords, other.suspendNameWords)
                && Intrinsics.areEqual(this.helperApps, other.helperApps)
                && Intrinsics.areEqual(this.helperOffApps, other.helperOffApps)
                && this.screenFilterOn == other.screenFilterOn
                && Intrinsics.areEqual(this.screenFilterApps, other.screenFilterApps) && this.faceBlurOn == other.faceBlurOn
                && this.faceBlurWho.equals(other.faceBlurWho) && Intrinsics.areEqual(this.nightCut, other.nightCut)
                && this.autoTimeRequired == other.autoTimeRequired
                && Intrinsics.areEqual(this.nightRestrictions, other.nightRestrictions)
                && Intrinsics.areEqual(this.permittedKeyboards, other.permittedKeyboards)
                && Intrinsics.areEqual(this.updateWindow, other.updateWindow)
                && Intrinsics.areEqual(this.frpAccounts, other.frpAccounts) && this.adultLevel == other.adultLevel
                && Intrinsics.areEqual(this.filterVpn, other.filterVpn);
    }

    @Override
    public final int hashCode() {
        // Each field's hash is added and the total multiplied by 31, in the same field order as
        // equals, so equal policies hash alike. Example: an id hashing to 2 gives 62, then version
        // 1 gives (1 + 62) * 31 = 1953.
        int result = this.id.hashCode() * 31;
        result = (Integer.hashCode(this.version) + result) * 31;
        result = (this.displayName.hashCode() + result) * 31;
        result = (this.stage.hashCode() + result) * 31;
        result = (this.userRestrictions.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.backupServiceEnabled) + result) * 31;
        // Nullable fields add 0 when null instead of failing.
        result = (result + (this.privateDnsHost == null ? 0 : this.privateDnsHost.hashCode())) * 31;
        result = (this.hiddenPackages.hashCode() + result) * 31;
        result = (this.protectedPackages.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.kioskEnabled) + result) * 31;
        result = (this.kioskPackages.hashCode() + result) * 31;
        result = (result + (this.chromeRestrictions == null ? 0 : this.chromeRestrictions.hashCode())) * 31;
        result = (result + (this.oemConfig == null ? 0 : this.oemConfig.hashCode())) * 31;
        result = (Boolean.hashCode(this.cameraDisabled) + result) * 31;
        result = (Boolean.hashCode(this.screenCaptureDisabled) + result) * 31;
        result = (this.permissionPolicy.hashCode() + result) * 31;
        result = (Long.hashCode(this.maxTimeToLockMs) + result) * 31;
        result = (this.keyguardFeaturesDisabled.hashCode() + result) * 31;
        result = (this.systemUpdateMode.hashCode() + result) * 31;
        result = (Integer.hashCode(this.updateWindowStart) + result) * 31;
        result = (Integer.hashCode(this.updateWindowEnd) + result) * 31;
        result = (Boolean.hashCode(this.userControlDisabledSelf) + result) * 31;
        result = (Boolean.hashCode(this.suspensionEnabled) + result) * 31;
        result = (Boolean.hashCode(this.suspendBrowsers) + result) * 31;
        result = (this.suspendPackages.hashCode() + result) * 31;
        result = (this.suspendChosen.hashCode() + result) * 31;
        result = (this.suspendKeep.hashCode() + result) * 31;
        result = (this.suspendExceptions.hashCode() + result) * 31;
        result = (this.suspendNameWords.hashCode() + result) * 31;
        result = (this.helperApps.hashCode() + result) * 31;
        result = (this.helperOffApps.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.screenFilterOn) + result) * 31;
        result = (this.screenFilterApps.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.faceBlurOn) + result) * 31;
        result = (this.faceBlurWho.hashCode() + result) * 31;
        result = (result + (this.nightCut == null ? 0 : this.nightCut.hashCode())) * 31;
        result = (Boolean.hashCode(this.autoTimeRequired) + result) * 31;
        result = (this.nightRestrictions.hashCode() + result) * 31;
        result = (result + (this.permittedKeyboards == null ? 0 : this.permittedKeyboards.hashCode())) * 31;
        result = (result + (this.updateWindow == null ? 0 : this.updateWindow.hashCode())) * 31;
        result = (result + (this.frpAccounts == null ? 0 : this.frpAccounts.hashCode())) * 31;
        result = (Integer.hashCode(this.adultLevel) + result) * 31;
        return result + (this.filterVpn != null ? this.filterVpn.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Lists every field in constructor order; nested objects print through their own toString.
        return "Policy(id=" + this.id + ", version=" + this.version + ", displayName=" + this.displayName + ", stage=" + this.stage
                + ", userRestrictions=" + this.userRestrictions
                + ", backupServiceEnabled=" + this.backupServiceEnabled + ", privateDnsHost=" + this.privateDnsHost
                + ", hiddenPackages=" + this.hiddenPackages
                + ", protectedPackages=" + this.protectedPackages + ", kioskEnabled=" + this.kioskEnabled
                + ", kioskPackages=" + this.kioskPackages + ", chromeRestrictions="
                + this.chromeRestrictions + ", oemConfig=" + this.oemConfig + ", cameraDisabled=" + this.cameraDisabled
                + ", screenCaptureDisabled=" + this.screenCaptureDisabled
                + ", permissionPolicy=" + this.permissionPolicy + ", maxTimeToLockMs=" + this.maxTimeToLockMs
                + ", keyguardFeaturesDisabled=" + this.keyguardFeaturesDisabled
                + ", systemUpdateMode=" + this.systemUpdateMode + ", updateWindowStart=" + this.updateWindowStart
                + ", updateWindowEnd=" + this.updateWindowEnd
                + ", userControlDisabledSelf=" + this.userControlDisabledSelf + ", suspensionEnabled=" + this.suspensionEnabled
                + ", suspendBrowsers=" + this.suspendBrowsers
                + ", suspendPackages=" + this.suspendPackages + ", suspendChosen=" + this.suspendChosen
                + ", suspendKeep=" + this.suspendKeep + ", suspendExceptions=" + this.suspendExceptions
                + ", suspendNameWords=" + this.suspendNameWords + ", helperApps=" + this.helperApps
                + ", helperOffApps=" + this.helperOffApps + ", screenFilterOn=" + this.screenFilterOn
                + ", screenFilterApps=" + this.screenFilterApps + ", faceBlurOn=" + this.faceBlurOn
                + ", faceBlurWho=" + this.faceBlurWho + ", nightCut=" + this.nightCut
                + ", autoTimeRequired=" + this.autoTimeRequired + ", nightRestrictions=" + this.nightRestrictions
                + ", permittedKeyboards=" + this.permittedKeyboards
                + ", updateWindow=" + this.updateWindow + ", frpAccounts=" + this.frpAccounts
                + ", adultLevel=" + this.adultLevel + ", filterVpn=" + this.filterVpn + ")";
    }
}
