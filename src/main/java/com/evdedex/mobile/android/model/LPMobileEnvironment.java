/*
 * Carries request values from ServiceHelper to JsonGenerator through plain getters and setters.
 * Only the account and the skill are volatile.
 */
package com.evdedex.mobile.android.model;

/**
 * What a visit or chat request tells about the app and the visitor. Filled by
 * ServiceHelper.updateEnv; a null account or skill means none was chosen.
 */
public class LPMobileEnvironment {

    private String appID;
    private String sdkVersion;
    /**
     * Volatile: a value set on one thread is seen by later reads on any other thread, which the
     * non-volatile fields do not promise.
     */
    private volatile String currentAccount;
    private volatile String currentSkill;
    private String localizedHashStr;
    private String brandingHashStr;
    private boolean accessibilityActive;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(String currentAccount) {
        this.currentAccount = currentAccount;
    }

    public String getCurrentSkill() {
        return currentSkill;
    }

    public void setCurrentSkill(String currentSkill) {
        this.currentSkill = currentSkill;
    }

    // the skill requests are made for
    public String getSkillId() {
        // Reads the same field as getCurrentSkill, so both always agree.
        return currentSkill;
    }

    public String getLocalizedHashStr() {
        return localizedHashStr;
    }

    public void setLocalizedHashStr(String localizedHashStr) {
        this.localizedHashStr = localizedHashStr;
    }

    public String getBrandingHashStr() {
        return brandingHashStr;
    }

    public void setBrandingHashStr(String brandingHashStr) {
        this.brandingHashStr = brandingHashStr;
    }

    public boolean isAccessibilityActive() {
        return accessibilityActive;
    }

    public void setAccessibilityActive(boolean accessibilityActive) {
        this.accessibilityActive = accessibilityActive;
    }
}
