/*
 * A serializable set of translated strings for one language: a language code, a hash and a map
 * from keys to texts. equals and hashCode cover all three fields and handle nulls, and clear
 * resets them while keeping the same map instance.
 */
package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LocalizedStrings implements Serializable {
    /**
     * Stored objects deserialize only while this value matches the one they were written with.
     */
    static final long serialVersionUID = 12121212L;

    String lang;
    String stringHash;
    Map<String, String> stringsMap = new HashMap<String, String>();

    public LocalizedStrings() {
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Map<String, String> getStringsMap() {
        return stringsMap;
    }

    public void setStringsMap(Map<String, String> stringsMap) {
        // Stores the caller's map reference, which can be null; clear calls stringsMap.clear() and
        // therefore needs a non-null map.
        this.stringsMap = stringsMap;
    }

    public String getStringHash() {
        return stringHash;
    }

    public void setStringHash(String stringHash) {
        this.stringHash = stringHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalizedStrings)) return false;

        LocalizedStrings that = (LocalizedStrings) o;

        if (lang != null ? !lang.equals(that.lang) : that.lang != null) return false;
        if (stringHash != null ? !stringHash.equals(that.stringHash) : that.stringHash != null)
            return false;
        // Maps are compared by their entries, so two instances with the same key-text pairs are
        // equal.
        if (stringsMap != null ? !stringsMap.equals(that.stringsMap) : that.stringsMap != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = lang != null ? lang.hashCode() : 0;
        result = 31 * result + (stringHash != null ? stringHash.hashCode() : 0);
        result = 31 * result + (stringsMap != null ? stringsMap.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LocalizedStrings{");
        sb.append("lang='").append(lang).append('\'');
        sb.append(", stringHash='").append(stringHash).append('\'');
        sb.append(", stringsMap=").append(stringsMap);
        sb.append('}');
        return sb.toString();
    }

    public void clear(){
        this.stringHash = null;
        // Empties the map in place, so a map obtained earlier from getStringsMap is emptied as
        // well.
        this.stringsMap.clear();
        this.lang = null;
    }
}
