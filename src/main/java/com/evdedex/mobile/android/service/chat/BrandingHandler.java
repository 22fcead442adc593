/*
 * Resolves chat branding: it reads string, int and float fields from the engagement JSON by
 * dot-separated paths, builds a default Branding from a settings file, and caches a logo, a
 * loading image and a typeface in static fields. The active Branding is the demo override when one
 * is set, otherwise the one from the visit service's app settings. The image and font getters fill
 * their caches lazily and fall back to branding stored in preferences when no Branding is
 * available. Setting a demo branding clears all three caches and refills them through init.
 */
package com.evdedex.mobile.android.service.chat;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.visit.VisitService;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandingHandler{
    private static Bitmap logoImage;
    private static Bitmap loadingImage;
    private static Typeface font;

    /**
     * Escaped because String.split takes a regular expression, where a bare dot would match every
     * character.
     */
    static final String PATH_SEPERATOR = "\\.";

    private static Branding demoAppBranding = null;

	public static String getEngagementBrandingFieldStr(String path){
        Branding branding = getBrandingObj();
        return BrandingHandler.getFieldStrFromJson(path, branding);
    }
    
    public static String getFieldStrFromJson(String path, Branding branding) {
        String retFieldStr = "";
        JSONObject json;
        // Without a Branding or engagement JSON the result stays the empty string.
        if(branding != null && (json = branding.getEngagementJson())!=null ){
            String[] split = path.split(BrandingHandler.PATH_SEPERATOR);
            try {
                JSONObject iJson = null;
                // The first segment is always read as an object. For "a.b.c", a and b are objects
                // and c is read as a string. A one-segment path never enters the loop and returns
                // "".
                iJson = json.getJSONObject(split[0]);
                for (int i = 1; i < split.length; i++) {
                    if ((i + 1) == split.length) {
                    	retFieldStr = iJson.getString(split[i]);	
                    } else {
                        iJson = iJson.getJSONObject(split[i]);
                    }                    
                }
            } catch (JSONException e) {
                // A missing key or a wrong type anywhere on the path stops the walk, and the
                // result stays "".
                LPMobileLog.i("<BrandingHandler> Failed to find the field: "+path);
                if(LPMobileLog.isDebug()){
                    LPMobileLog.d(e);
                }
            }
        } else {
            LPMobileLog.i("<BrandingHandler> Failed to find the engagement branding, Branding obj not initialized - use default settings");
        }        
        return retFieldStr;    
    }

    public static int getEngagementBrandingFieldInt(String path){
    	Branding branding = getBrandingObj();
        // -1 is returned when the branding, the JSON or any path segment is missing.
        int retInt = -1;
        JSONObject json;
        if( branding != null && (json = branding.getEngagementJson())!=null ){
            String[] split = path.split(BrandingHandler.PATH_SEPERATOR);
            try {
                JSONObject iJson = null;
                iJson = json.getJSONObject(split[0]);
                for (int i = 1; i < split.length; i++) {
                    if ((i + 1) == split.length) {
                    	retInt = iJson.getInt(split[i]);	
                    } else {
                        iJson = iJson.getJSONObject(split[i]);
                    }                    
                }
            } catch (JSONException e) {
                LPMobileLog.i("<BrandingHandler> Failed to find the field: " + path);
                if(LPMobileLog.isDebug()){
                    LPMobileLog.d(e);
                }
            }
        } else {
            LPMobileLog.i("<BrandingHandler> Failed to find the engagement branding, Branding obj not initialized - use default settings");
        }        
        return retInt;
    }
    
    public static float getEngagementBrandingFieldFloat(String path){
    	float retFloat=-1;
    	String fieldStr = getEngagementBrandingFieldStr(path);
    	// The value is read as a string and then parsed, so an empty or missing field gives -1.
    	if( ! ServiceHelper.isEmpty(fieldStr))	
    		retFloat = Float.valueOf(fieldStr).floatValue();
    	return retFloat;
    }

    public static Branding buildDefaultBranding(Context context){
        Branding brand = null;
        try {
            String fileName = "Branding.settings";
            InputStream is = null;

            // The app's assets are tried first. If the file is not there, a resource of the same
            // name is loaded beside LPMobileResource.
            try {
                AssetManager am = context.getAssets();
                is = am.open(fileName);
            } catch (FileNotFoundException e) {
                is =  LPMobileResource.class.getResourceAsStream(fileName);
            }

            // Reads the stream in 4096-byte chunks until read returns -1, then decodes all the
            // bytes as UTF-8.
            ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int count;
            while ((count = is.read(bytes)) != -1) {
                jsonBytes.write(bytes, 0, count);
            }
            is.close();

            String JSONString = jsonBytes.toString("UTF-8");
            if(LPMobileLog.isDebug()){
                LPMobileLog.d(JSONString);
            }

            brand = new Branding(JSONString);

        } catch (IOException e) {
            // On an I/O failure this returns null, and the failure is logged only in debug mode.
            if(LPMobileLog.isDebug()){
                LPMobileLog.d("<BrandingHandler.buildDefaultBranding> Failed to build the default branding from file");
                LPMobileLog.d(e.toString());
            }
        }
        return brand;
    }

    public static Typeface getFont(){
        // The font is fetched once and then reused. It changes only after setDemoAppBranding
        // clears it.
        if(font==null){
            Branding branding = getBrandingObj();
            if(branding==null){
                // Falls back to the branding saved in preferences, using the current foreground
                // activity as its context.
                branding = LPMobilePreferences.retrieveBranding(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
            }
            font = branding.getFont();
        }
        return font;
    }

    public static Bitmap getLogoImage() {
        if(logoImage==null){
        	Branding branding = getBrandingObj();
            if(branding==null){
                branding = LPMobilePreferences.retrieveBranding(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
            }
            logoImage = branding.getLogoImage();
        }

        return logoImage;
    }

    public static Bitmap getLoadingImage() {
        if(loadingImage==null){
        	Branding branding = getBrandingObj();
            if(branding==null){
                branding = LPMobilePreferences.retrieveBranding(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
            }
            loadingImage = branding.getLoadingImage();
        }
        return loadingImage;
    }

    public static void init() {
        // Loads only the caches that are still empty.
        if(logoImage==null)
            getLogoImage();
        if(loadingImage==null)
            getLoadingImage();
        if(font==null)
            getFont();
    }
    
    public static Branding getBrandingObj() {
        // A demo branding overrides the app settings until it is reset to null.
        if(demoAppBranding != null) {
            return demoAppBranding;
        } else {
            return VisitService.getAppSettings().getBranding();
        }
    }
    
    public static void setDemoAppBranding(Branding branding) {
        demoAppBranding = branding;
        // The caches are cleared before init so that init reloads all three from the new branding.
        // Passing null makes them reload from the app settings.
        logoImage = null;
        loadingImage = null;
        BrandingHandler.font = null;
        BrandingHandler.init();
    }
}
