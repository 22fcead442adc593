/*
 * Supplies chat UI text. getStringMsg looks a key up in the strings cached by the factory's
 * ChatService, and buildDefaultLocalizedStrings reads a JSON key/value file from the app assets or
 * library resources. calculateLocalizedStringsHash fingerprints a string set, and built defaults
 * get language "en" and their hash before being returned. All methods are static and keep no state
 * of their own.
 */
package com.evdedex.mobile.android.service.chat;

import android.content.Context;
import android.content.res.AssetManager;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.ServiceHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStringsHandler {

    /**
     * return the string msg from the current chat service localized strings.
     * Returns an empty string if the localized strings are not initialized or the message is missing.
     *
     * @param msgName the message key
     * @return the localized message, or an empty string
     */
    public static String getStringMsg(String msgName) {

        // Passes a null activity, so it reads whichever ChatService the factory holds. A missing
        // cache and a missing key both yield "" with an error log, never null.
        LocalizedStrings localizedStrings = ChatServiceFactory.getInstance().getChatService(null).getLocalizedStrings();

        if (localizedStrings == null) {
            LPMobileLog.e("<LocalizedStrings> Failed to find the string message: " + msgName + ", LocalizedString obj not initialized");
            return "";
        }

        String msg = localizedStrings.getStringsMap().get(msgName);
        if (msg == null) {
            LPMobileLog.e("<LocalizedStrings> Failed to find the string message: " + msgName);
            return "";
        } else

            return msg;


    }

    public static LocalizedStrings buildDefaultLocalizedStrings(Context applicationContext) {
        LocalizedStrings localizedStrings = new LocalizedStrings();
        JSONObject jsonObject = null;
        String JSONString = null;
        InputStream is;
        try {
            String fileName = "Localizable.strings";

            // read from the app assets, falling back to the library resource
            try {
                // App assets take precedence. Only FileNotFoundException falls back to the copy
                // beside LPMobileResource; any other IO error ends in the catch below.
                AssetManager assetManager = applicationContext.getAssets();
                is = assetManager.open(fileName);
            } catch (FileNotFoundException e) {
                is = LPMobileResource.class.getResourceAsStream(fileName);
            }

            // read the JSON into string, up to the end of the stream
            ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1, then decodes the whole buffer at
            // once, so UTF-8 characters split across chunks still decode intact.
            byte[] bytes = new byte[4096];
            int count;
            while ((count = is.read(bytes)) != -1) {
                jsonBytes.write(bytes, 0, count);
            }
            is.close();
            JSONString = jsonBytes.toString("UTF-8");

            // parse the JSON object holding all the strings
            jsonObject = new JSONObject(JSONString);
            if (LPMobileLog.isDebug())
                LPMobileLog.d(jsonObject.toString());

            // Every top-level key becomes a map entry, with its value read through getString.
            Map<String, String> stringsMap = new HashMap<String, String>();
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                stringsMap.put(key, jsonObject.getString(key));
            }

            // An empty object leaves the returned LocalizedStrings with no map, language or hash;
            // the same bare object is returned on any IO or JSON error.
            if (!stringsMap.isEmpty()) {
                localizedStrings.setStringsMap(stringsMap);
                localizedStrings.setLang("en");
                calculateLocalizedStringsHash(localizedStrings);
            } else {
                LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file - file is empty...");
            }


        } catch (IOException e) {
            LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file");
            LPMobileLog.e(e);
        } catch (JSONException e) {
            LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file");
            LPMobileLog.e(e);
        }


        return localizedStrings;
    }


    /**
     * Concatenates values in sorted key order, so the hash does not depend on map iteration order;
     * keys themselves are not hashed. E.g. {b="y", a="x"} sorts to a, b and hashes "xy" with
     * ServiceHelper.md5. A null or empty map leaves any stored hash unchanged.
     */
    public static void calculateLocalizedStringsHash(LocalizedStrings localizedStrings) {

        Map<String, String> stringsMap = localizedStrings.getStringsMap();

        if (stringsMap != null && !stringsMap.isEmpty()) {
            StringBuilder messages = new StringBuilder(1000);
            ArrayList<String> sortedKeys = new ArrayList<String>(localizedStrings.getStringsMap().keySet());

            Collections.sort(sortedKeys);
            for (String key : sortedKeys)
                messages.append(localizedStrings.getStringsMap().get(key));

            localizedStrings.setStringHash(ServiceHelper.md5(messages.toString()));

            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<LocalizedStringsHandler.calculateLocalizedStringsHash>Calculated HashString: " + localizedStrings.getStringHash() + ", From String:\n" + messages);
            }
        }
    }

}
