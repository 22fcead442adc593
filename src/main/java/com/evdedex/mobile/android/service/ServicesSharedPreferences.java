/*
 * Persists SDK settings for the host app: each scalar value lives under its own key in one private
 * SharedPreferences file named by LOOK_IO_PREFERENCES. Each value is read back with a fixed
 * default when absent and written synchronously with commit(). Each value has a static
 * retrieve/save pair that opens the preferences again on every call, so the class itself holds no
 * state. Localized strings are handled differently: the LocalizedStrings object is serialized to a
 * single file in the app-private "data" directory, while its hash is kept in preferences under a
 * key that includes the SDK version, and the file is written before the hash.
 */
package com.evdedex.mobile.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LocalizedStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ServicesSharedPreferences {

    /**
     * Keys private to this class; only the retrieve/save methods below use them, each pairing one
     * key with one getter default.
     */
    private static final String VISIT_ID = "visit_id";
    private static final String PACKAGE_NAME = "package_name";
    private static final String SKILL_NAME = "skill_name";
    private static final String IS_SETTINGS_CHANGED = "is_settings_changed";
    private static final String IS_PRODUCTION_ENV = "is_production_env";

    /**
     * Format pattern with one %s slot for the SDK version, so each version keeps its own hash
     * entry; for sdk_ver "2.1" the key becomes localizedHashStrings_2.1, and a null version
     * formats as localizedHashStrings_null.
     */
    public static final String LOCALIZED_HASH_STRINGS = "localizedHashStrings_%s"; // in shared preferences

    /**
     * Name of the single preferences file that every method here opens, always with MODE_PRIVATE.
     */
    public static final String LOOK_IO_PREFERENCES = "LPMobilePreferences";

    public static final String EXIT_ON_BACK_PRESS = "exitOnBackPress";

    public static final String UDE_NAME = "udeName";

    public static final String UDE_VALUE = "udeValue";

    public static final String SSO_URL = "sso_url";

    public static final String CHAT_ALERT_PARAM = "chat_alert_param";

    public static final String IAR_MODE = "iarMode";

    /**
     * Holds the same string as SUPPORT_STATIC_BUTTON_SKILL, so the current-skill and support-skill
     * accessors read and write one stored entry; CURRENT_STATIC_BUTTON_ACCOUNT and
     * SUPPORT_STATIC_BUTTON_ACCOUNT likewise share "supportButtonAccount".
     */
    public static final String CURRENT_STATIC_BUTTON_SKILL = "supportButtonSkill";

    public static final String CURRENT_STATIC_BUTTON_ACCOUNT = "supportButtonAccount";

    public static final String SUPPORT_STATIC_BUTTON_SKILL = "supportButtonSkill";

    public static final String SUPPORT_STATIC_BUTTON_ACCOUNT = "supportButtonAccount";

    public static final String SALES_STATIC_BUTTON_SKILL = "salesButtonSkill";

    public static final String SALES_STATIC_BUTTON_ACCOUNT = "salesButtonAccount";

    /**
     * Returns null until saveVisitId has stored a value, since null is the default passed to
     * getString.
     */
    public static String retrieveVisitId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(VISIT_ID, null);
    }

    public static void saveVisitId(Context context, String visitId) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new visitId: " + visitId);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(VISIT_ID, visitId);
        // commit() writes to disk on the calling thread before returning, so a retrieve right
        // after sees the new id; passing a null visitId removes the key, and retrieveVisitId then
        // reports null again.
        editor.commit();
    }

    public static String retrievePackageName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(PACKAGE_NAME, null);
    }

    public static void savePackageName(Context context, String packageName) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new package name: " + packageName);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PACKAGE_NAME, packageName);
        editor.commit();
    }

    /**
     * Reports false when the flag was never saved.
     */
    public static boolean retrieveIsSettingsChanged(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getBoolean(IS_SETTINGS_CHANGED, false);
    }

    public static void saveIsSettingsChanged(Context context, boolean isSettingsChanged) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> isSettingsChanged: " + isSettingsChanged);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_SETTINGS_CHANGED, isSettingsChanged);
        editor.commit();
    }

    /**
     * Unlike the other boolean getters here, the default is true, so this reports true until
     * saveIsProductionEnv(false) has been committed.
     */
    public static boolean retrieveIsProductionEnv(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getBoolean(IS_PRODUCTION_ENV, true);
    }

    public static void saveIsProductionEnv(Context context, boolean isProductionEnv) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new isProductionEnv: " + isProductionEnv);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_PRODUCTION_ENV, isProductionEnv);
        editor.commit();
    }
    
    /**
     * retrieve stored hashStrings of the localized strings.
     * @param context The IO application context.
     * @return The hashStrings, or null if none are stored for this SDK version.
     */
    public static String retrieveLocalizedHashStrings(Context context,String sdk_ver) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Because the version is part of the key, a hash saved under another SDK version is not
        // found and null is returned.
        String key = String.format(LOCALIZED_HASH_STRINGS, sdk_ver);
        return sp.getString(key, null);
    }

    public static void saveLocalizedHashStrings(Context context, String localizedHashString,String sdk_ver) {
    	if (LPMobileLog.isDebug()) {
			// The full hash string is logged whenever debug logging is on.
			LPMobileLog.d("<ServicesSharedPreferences> new localizedHashString: " + localizedHashString);
		}

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String key = String.format(LOCALIZED_HASH_STRINGS, sdk_ver);
        editor.putString(key, localizedHashString);
        editor.commit();
    }


    /**
     * Reads back the object written by saveLocalizedStringToFile. A missing file raises
     * FileNotFoundException, which is an IOException, so a first run returns null rather than an
     * empty bundle; a stream naming a class that cannot be resolved also yields null.
     */
    public static LocalizedStrings retrieveLocalizedString(Context context) {
		LocalizedStrings localizedStr = new LocalizedStrings();
		// Same directory and file name as saveLocalizedStringToFile; getDir creates the
		// app-private "data" directory if it does not exist yet.
		File localizedDataFile = new File(context.getDir("data", Context.MODE_PRIVATE), "localizedStrings");
		try {
		    FileInputStream localizedFileStream = new FileInputStream(localizedDataFile);
		    try {
		        ObjectInputStream localizedStringStream = new ObjectInputStream(localizedFileStream);
		        // The cast is checked only at run time; a file holding another type throws
		        // ClassCastException, which neither catch below handles, so it reaches the caller.
		        localizedStr = (LocalizedStrings) localizedStringStream.readObject();
		    } finally {
		        // Closing the file stream in finally releases the handle whether readObject
		        // succeeds or throws.
		        localizedFileStream.close();
		    }
		} catch (IOException e) {
		    LPMobileLog.e(e.toString());
		    localizedStr = null;
		} catch (ClassNotFoundException cnfe) {
		    LPMobileLog.e(cnfe.toString());
		    localizedStr = null;
		}
	
		return localizedStr;
    }


    /**
     * Overwrites the one localizedStrings file, then stores the hash under the given SDK version.
     * A null bundle, an empty strings map or a null hash stores nothing at all, neither hash nor
     * file.
     */
    public static void saveLocalizedStringToFile(Context context, LocalizedStrings stringsBundle,String sdkVer) {
		// All three checks must pass before anything is touched; an empty strings map is refused,
		// so an earlier non-empty file and its hash stay in place.
		if (stringsBundle == null || stringsBundle.getStringsMap().isEmpty() || 
		stringsBundle.getStringHash() == null) {
			if(LPMobileLog.isDebug())
			{
			    LPMobileLog.d("<saveLocalizedStringToFile> Failed to serialized LocalizedString obj to file");
			}
		    return;
		}
	
		// The hash is committed only after the file is written. An IOException during the write is
		// only logged, and the stored hash then stays the old one.
	
		File localizedDataFile = new File(context.getDir("data", Context.MODE_PRIVATE), "localizedStrings");
		try {
		    // FileOutputStream truncates the existing file, so only the latest bundle is kept
		    // whatever sdkVer is, while the hash key varies by version.
		    FileOutputStream localizedFileStream = new FileOutputStream(localizedDataFile);
		    try {
		        ObjectOutputStream localizedStringStream = new ObjectOutputStream(localizedFileStream);
		        localizedStringStream.writeObject(stringsBundle);
		        // Flushing pushes the ObjectOutputStream's buffered bytes into the file stream
		        // before the finally block closes it.
		        localizedStringStream.flush();
		    } finally {
		        localizedFileStream.close();
		    }
		    saveLocalizedHashStrings(context,stringsBundle.getStringHash(),sdkVer);
		} catch (IOException e) {
		    LPMobileLog.e(e.toString());
		}
	    }
    
    public static boolean retrieveExitOnBackPress(Context context) {
		SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
		boolean exitOnBack = false;
		// Reports false both when the key is absent and when no preferences object comes back.
		if (sp != null) {
		    exitOnBack = sp.getBoolean(EXIT_ON_BACK_PRESS, false);
		}
	
		return exitOnBack;
    }

    public static void saveExitOnBackPress(Context context, boolean exitOnBack) {
		// Logged whether or not LPMobileLog.isDebug() is set, unlike most setters here;
		// saveUdeName does the same.
		LPMobileLog.d("<ServicesSharedPreferences> new exitOnBack: " + exitOnBack);
	
		SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(EXIT_ON_BACK_PRESS, exitOnBack);
		editor.commit();
    }

    public static String retrieveUdeName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Null when never saved or after a null was saved, which removes the key.
        return sp.getString(UDE_NAME, null);
    }

    public static void saveUdeName(Context context, String udeName) {
        LPMobileLog.d("<ServicesSharedPreferences> new ude name: " + udeName);

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(UDE_NAME, udeName);
        editor.commit();
    }

    public static String retrieveUdeValue(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(UDE_VALUE, null);
    }

    public static void saveUdeValue(Context context, String udeValue) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new udeValue: " + udeValue);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(UDE_VALUE, udeValue);
        editor.commit();
    }

    public static boolean retrieveIarMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Reports false when never saved.
        return sp.getBoolean(IAR_MODE, false);
    }

    public static void saveIarMode(Context context, boolean iarMode) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new iarMode: " + iarMode);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IAR_MODE, iarMode);
        editor.commit();
    }

    public static String retrieveSupportSkillName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(SUPPORT_STATIC_BUTTON_SKILL, null);
    }

    public static void saveSupportSkillName(Context context, String skill) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new support skill name: " + skill);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SUPPORT_STATIC_BUTTON_SKILL, skill);
        editor.commit();
    }

    /**
     * Shares its stored entry with retrieveSupportSkillName, so a value saved through either
     * saveCurrentSkillName or saveSupportSkillName is returned by both getters.
     */
    public static String retrieveCurrentSkillName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(CURRENT_STATIC_BUTTON_SKILL, null);
    }

    public static void saveCurrentSkillName(Context context, String skill) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new current skill name: " + skill);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CURRENT_STATIC_BUTTON_SKILL, skill);
        editor.commit();
    }

    public static String retrieveCurrentAccountName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Shares its stored entry with retrieveSupportAccountName, so a save through either
        // account setter is seen by both getters.
        return sp.getString(CURRENT_STATIC_BUTTON_ACCOUNT, null);
    }

    public static void saveCurrentAccountName(Context context, String account) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new current account name: " + account);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CURRENT_STATIC_BUTTON_ACCOUNT, account);
        editor.commit();
    }

    public static String retrieveSupportAccountName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(SUPPORT_STATIC_BUTTON_ACCOUNT, null);
    }

    public static void saveSupportAccountName(Context context, String account) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new support account name: " + account);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SUPPORT_STATIC_BUTTON_ACCOUNT, account);
        editor.commit();
    }

    public static String retrieveSalesSkillName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // The sales keys are distinct strings, so sales values are stored apart from the support
        // and current entries.
        return sp.getString(SALES_STATIC_BUTTON_SKILL, null);
    }

    public static void saveSalesSkillName(Context context, String skill) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new sales skill name: " + skill);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SALES_STATIC_BUTTON_SKILL, skill);
        editor.commit();
    }

    public static String retrieveSalesAccountName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(SALES_STATIC_BUTTON_ACCOUNT, null);
    }

    public static void saveSalesAccountName(Context context, String account) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new sales account name: " + account);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SALES_STATIC_BUTTON_ACCOUNT, account);
        editor.commit();
    }

    public static String retrieveSsoUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // Null when no URL has been saved.
        return sp.getString(SSO_URL, null);
    }

    public static void saveSsoUrl(Context context, String ssoUrl) {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ServicesSharedPreferences> new udeValue: " + ssoUrl);
        }

        SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SSO_URL, ssoUrl);
        editor.commit();
    }
    
    public static String retrieveChatAlertParam(Context context) {
	SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
	// Unlike the other string getters, the default is the empty string, so callers get a non-null
	// value before any save and after a null was saved.
	return sp.getString(CHAT_ALERT_PARAM, "");
    }
    
    public static void saveChatAlertParam(Context context, String url) {
	if (LPMobileLog.isDebug()) {
	    LPMobileLog.d("<ServicesSharedPreferences> new webview url: " + url);
	}
	SharedPreferences sp = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sp.edit();
	editor.putString(CHAT_ALERT_PARAM, url);
	editor.commit();
    }
}
