package com.evdedex.mobile.android.model;

import java.util.Hashtable;
import java.util.Set;

/**
 * Holds extra string values with a dirty flag; callers read isChanged, then clear it with
 * resetChangeFlag.
 */
public class LPMobileExtras {

    private boolean isChanged;
    private Hashtable<String,Object> values;

    public LPMobileExtras() {
        isChanged = false;
        values = new Hashtable<String, Object>();
    }

    /**
     * Hashtable returns a live view, so removals through it change the values without setting
     * isChanged.
     */
    public Set<String> keySet() {
        return values.keySet();
    }

    public Object get(Object key) {
        return values.get(key);
    }

    /**
     * Marks the extras changed even when the value is unchanged; Hashtable throws
     * NullPointerException for a null key or value.
     */
    public void put(String key, String value) {
        isChanged = true;
        values.put(key, value);
    }

    public void delete(String key) {
        isChanged = true;
        values.remove(key);
    }

    public void resetChangeFlag() {
        isChanged = false;
    }

    public boolean isChanged() {
        return isChanged;
    }

    @Override
    public String toString() {
        return "LPMobileExtras{" +
                "isChanged=" + isChanged +
                ", values=" + values +
                '}';
    }

}
