/*
 * Stores the chat button settings and visitor ID in a private SharedPreferences file, and records
 * a last-used time that decides whether a launch counts as new. It also serializes a Branding
 * object to a file named "branding" in the app's private "data" directory. load reads the stored
 * values into an LPMobileAppSettings, using its defaults for absent keys, and then attaches the
 * last saved branding.
 */
package com.evdedex.mobile.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.model.LPMobileAppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LPMobilePreferences {

	private static final String BUTTON_TEXT = "buttonText";
	private static final String BUTTON_TEXT_COLOR = "buttonTextColor";
	private static final String BUTTON_TINT = "buttonTint";
	private static final String BUTTON_VISIBLITY = "buttonVisiblity";
	private static final String WELCOME_TEXT = "welcomeText";
	private static final String LAST_SAVED = "lastSaved";	
	private static final String LAST_USED = "lastUsed";
	private static final String VISITOR_ID = "visitorId";

	/**
	 * Every method opens the preferences through this name, so changing it leaves the values
	 * already saved unreachable.
	 */
	public static final String LOOK_IO_PREFERENCES = "LPMobilePreferences";

	public static void load(Context context, LPMobileAppSettings appSettings){
		SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
		appSettings.setButtonText(prefs.getString(BUTTON_TEXT, LPMobileAppSettings.DEFAULT_BUTTON_TEXT));
		appSettings.setButtonTextColor(prefs.getString(BUTTON_TEXT_COLOR, LPMobileAppSettings.DEFAULT_TEXT_COLOR));
		appSettings.setButtonTint(prefs.getString(BUTTON_TINT, LPMobileAppSettings.DEFAULT_BUTTON_TINT));
		appSettings.setButtonVisibility(prefs.getInt(BUTTON_VISIBLITY, 0));
		appSettings.setWelcomeText(prefs.getString(WELCOME_TEXT, null));
		appSettings.setVisitorID(prefs.getString(VISITOR_ID, null));
		
		//retrieve last saved branding
		appSettings.setRetrievedBranding(retrieveBranding(context));
	}

	public static void savePreferences(Context context, LPMobileAppSettings appSettings){
		SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(BUTTON_TEXT, appSettings.getButtonText());
		editor.putString(BUTTON_TEXT_COLOR, appSettings.getButtonTextColor());
		editor.putString(BUTTON_TINT, appSettings.getButtonTint());
		editor.putInt(BUTTON_VISIBLITY, appSettings.getButtonVisibility());
		editor.putString(WELCOME_TEXT, appSettings.getWelcomeText());
		editor.putLong(LAST_SAVED, System.currentTimeMillis());
		editor.putString(VISITOR_ID, appSettings.getVisitorID());		
		// commit writes to storage synchronously on the calling thread.
		editor.commit();
	}

	static boolean isLaunch(Context context){
		SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
		// The default of 0 makes the very first call count as a launch.
		float lastRequestTime = prefs.getFloat(LAST_USED, 0);
		//every 30 minutes this is launch.
		return (System.currentTimeMillis() - lastRequestTime) > 1.8E06F;
	}

	public static void setLastUsedTime(Context context){
		SharedPreferences prefs = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The millisecond time is stored as a float to match getFloat in isLaunch; reading a key
		// with a getter of another type throws ClassCastException.
		editor.putFloat(LAST_USED, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Set file with serialize branding object
	 */
	public static void saveBrandingToFile(Context context, Branding branding) {
		//save the branding only if it has content and hash
        if (null != branding && !ServiceHelper.isEmpty(branding.getBrandingStr()) && !ServiceHelper.isEmpty(branding.getBrandingHash())) {
			if (LPMobileLog.isDebug()) {
				LPMobileLog.d("<saveBrandingToFile> Start serialize new Branding obj to file");
			}
			// The path must match the one in retrieveBranding.
			File brandingFile = new File(context.getDir("data", Context.MODE_PRIVATE), "branding");
			try {

				//open file save object
				FileOutputStream fos = new FileOutputStream(brandingFile);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					// Branding must be Serializable; otherwise writeObject throws
					// NotSerializableException, an IOException caught below.
					oos.writeObject(branding);
					oos.flush();
				} finally {
					// The file stream is closed even when writing fails.
					fos.close();
				}
			} catch (IOException ioe) {
				// Failures are only logged, and the caller gets no signal.
				LPMobileLog.e(ioe.toString());
			}
		}
        else {
            if(LPMobileLog.isDebug()) {
                LPMobileLog.d("<saveBrandingToFile> Failed to serialized Branding obj to file");
            }
        }
	}
	
	/**
	 * retrieve branding obj
	 */
	public static Branding retrieveBranding(Context context) {
		// This object is never returned: it is replaced by the object read on success, or by null
		// on either caught exception.
		Branding branding = new Branding();
		
		File brandingFile = new File(context.getDir("data", Context.MODE_PRIVATE), "branding");
		try {
			
			FileInputStream fis = new FileInputStream(brandingFile);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// A stored object of another class makes this cast throw ClassCastException, which
				// is not caught here.
				branding =  (Branding)ois.readObject();
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			if (LPMobileLog.isDebug()) {
				LPMobileLog.d(e.toString());
			}
			// A missing file raises FileNotFoundException, an IOException, so a first run with no
			// saved branding ends here with null.
			branding = null;
		} catch (ClassNotFoundException e) {
			if (LPMobileLog.isDebug()) {
				LPMobileLog.d(e.toString());
			}

			branding = null;
		}
		
		return branding;
	}
}
