/*
 * Holds one skill's availability, which never changes, plus a mutable changed flag. Equality
 * ignores the flag, so two Skill objects with the same availability match in hash maps and sets.
 */
package com.evdedex.mobile.android.model;

/**
 * Availability of one skill. stateChanged marks a skill that is new or whose availability changed
 * since the delegate was last told. equals and hashCode use availability only, so a map of skills
 * can be asked containsValue(new Skill(true, ...)).
 */
public class Skill {

    // the account of skills the server lists without an account
    public static final String DEFAULT_ACCOUNT_NAME = "default";

    private final boolean enabled;
    private boolean stateChanged;

    public Skill(boolean enabled, boolean stateChanged) {
        this.enabled = enabled;
        this.stateChanged = stateChanged;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStateChanged() {
        return stateChanged;
    }

    /**
     * The only mutable state. Changing it leaves equals and hashCode unchanged, so a Skill stays
     * findable in a hash set.
     */
    public void setStateChanged(boolean stateChanged) {
        this.stateChanged = stateChanged;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Skill && ((Skill) o).enabled == enabled;
    }

    @Override
    public int hashCode() {
        // There are only two hash values, in line with equals: every enabled skill hashes to 1,
        // every disabled one to 0.
        return enabled ? 1 : 0;
    }
}
