/*
 * Stateless static utilities used across the SDK: empty checks and hashing, image loading,
 * delegate event reporting, restarting the chat when the app returns, environment setup, media
 * path lookup, photo cleanup and orientation locking. Methods that touch the chat go through the
 * ChatServiceFactory singleton and StateHandler's static flags; none keeps state of its own.
 */
package com.evdedex.mobile.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Surface;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.Version;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.ChatAlertActivity;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.PlusMenuFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by the visit and chat services and the UI.
 */
public class ServiceHelper {

	public static boolean isEmpty(String s) {
		// Null and "" are both empty; a string of spaces is not.
		return s == null || s.length() == 0;
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
			// Signum 1 makes BigInteger read the digest as unsigned and %032x pads leading zeros,
			// so the result is always 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			LPMobileLog.e(e);
			// Null only when the platform lacks MD5, so callers must handle null.
			return null;
		}
	}

	/**
	 * Downloads and decodes an image; null on any failure.
	 */
	public static Bitmap getBitmapFromURL(String url) {
		try {
			// The download runs on the calling thread, so this must not be called on Android's
			// main thread.
			InputStream in = new URL(url).openStream();
			// decodeStream returns null for data that is not an image, and that null is passed
			// back without a log.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			LPMobileLog.e("<ServiceHelper.getBitmapFromURL> Failed to load the image from: " + url);
			LPMobileLog.e(e);
			return null;
		}
	}

	public static void reportOnEvent(String eventName) {
		// A fresh empty map on every call, so the delegate never shares attributes between events.
		reportOnEvent(eventName, new HashMap<String, Object>());
	}

	/**
	 * Passes an analytics event to the delegate's onEvent.
	 */
	public static void reportOnEvent(String eventName, Map<String, Object> attributes) {
		LPMobileLog.i("<Delegate Method> onEvent " + eventName + " " + attributes);
		// getDelegateAPI never returns null, so this always reaches a delegate, the SDK's default
		// when the host set none.
		ChatServiceFactory.getInstance().getDelegateAPI().onEvent(eventName, attributes);
	}

	/**
	 * Called with each activity the app shows (init and every resume). A chat screen that was
	 * closed while the app was in the background (auto restart) comes back with the app.
	 */
	public static void setCurrentActivity(Activity activity) {
		// SDK chat screens are skipped so the restart fires only when a host screen comes back;
		// the flag is cleared first so later resumes do not restart again.
		if (activity != null && !isLPActivity(activity) && StateHandler.getAutoRestartChatActivity()) {
			LPMobileLog.i("<ServiceHelper.setCurrentActivity> Restart the chat activity");
			StateHandler.setAutoRestartChatActivity(false);
			ChatServiceFactory.getInstance().getChatService(activity).resumeChatSession();
		}
	}

	public static boolean isLPActivity(Activity activity) {
		return activity instanceof ChatMainActivity || activity instanceof ChatAlertActivity;
	}

	// the SDK needs API level 14
	public static boolean compatibilityCheck(Resources resources) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Fills the environment from the app and the stored data. On the first start, when no branding
	 * or strings are stored, installs the SDK's defaults; the next successful visit stores them.
	 */
	public static void updateEnv(Context context, LPMobileEnvironment env, LPMobileAppSettings appSettings) {
		env.setAppID(context.getPackageName());
		env.setSdkVersion(Version.get());
		env.setLocalizedHashStr(ServicesSharedPreferences.retrieveLocalizedHashStrings(context, Version.get()));
		Branding branding = appSettings.getBranding();
		// The hash sent to the server; null when nothing is stored, so the server sends the full
		// branding.
		env.setBrandingHashStr(branding != null ? branding.getBrandingHash() : null);

		if (branding == null) {
			// The default is installed after the hash was taken, so env still reports no branding
			// and the next visit answer brings the real one.
			appSettings.setBranding(BrandingHandler.buildDefaultBranding(context));
		}
		if (env.getLocalizedHashStr() == null) {
			// Same order as for branding: the env hash stays null while the defaults fill the gap.
			appSettings.setLocalizedStrings(LocalizedStringsHandler.buildDefaultLocalizedStrings(context));
		}
	}

	/**
	 * The file path of a picked image, or null when the provider gives none.
	 */
	public static String getRealPathFromUri(Context context, Uri uri) {
		// DATA holds a file system path; a provider without that column gives index -1 and the
		// method returns null.
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// Only the first row is read; an empty cursor gives null.
			return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
		} finally {
			// Closed in finally, also when getString throws.
			cursor.close();
		}
	}

	/**
	 * Deletes the photos the SDK saved for photo sharing.
	 */
	public static void deleteExternalStoragePublicFolder() {
		// listFiles returns null when the folder is missing or unreadable, and then nothing
		// happens; subfolders are not entered and failed deletes are not reported.
		File[] files = new File(PlusMenuFragment.publicStorageDir).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, to lock the screen in
	 * it.
	 */
	public static int getScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		// Rotation tells normal from reversed, the configuration tells portrait from landscape.
		// Example: portrait at ROTATION_180 gives REVERSE_PORTRAIT; landscape at ROTATION_90 gives
		// LANDSCAPE.
		boolean reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}
}
