/*
 * Holds a branding configuration as raw JSON text plus a hash, and derives from it a font, a logo
 * bitmap and a loading-screen bitmap. Both constructors parse the "engagement" object and then
 * call init, which loads the font from the app's assets and starts background threads that
 * download the two images. Java serialization writes brandingStr and brandingHash; writeObject
 * also saves the images as PNG files in the app's private "data" directory. readObject parses the
 * JSON again, reloads the images from those files, downloads any that are missing and reloads the
 * font. The image getters can return null until a download or file read has finished.
 */
package com.evdedex.mobile.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.chat.BrandingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Branding implements Serializable {

    /**
     * Stored objects deserialize only while this value matches the one they were written with.
     */
    static final long serialVersionUID = 12121213L;

    //------------------------------------------------------------------------//
    //-------------------------Constants and tags-----------------------------//
    //------------------------------------------------------------------------//
    final String ENGAGEMENT_KEY = "engagement";
    /**
     * Dotted paths that init, writeObject and readObject pass, together with this object, to
     * BrandingHandler.getFieldStrFromJson to read the font name and the image URLs.
     */
    public static final String FONT_JSON_PATH = "font.family";
    final String LOGO_JSON_PATH = "logo.image.url";
    final String LOADING_IMG_JSON_PATH = "loading_screen.image.url";
    /**
     * Fixed file names inside the private "data" directory. writeObject writes the images under
     * these names and readObject reads them back, so each new branding overwrites the previous
     * images.
     */
    final String LOGO_IMG_FILE_NAME = "logoImg";
    final String LOADING_IMG_FILE_NAME = "loadingImg";

    //------------------------------------------------------------------------//
    //------------------------------- Fields ---------------------------------//
    //------------------------------------------------------------------------//
	String brandingHash = "";
    /**
     * Together with brandingHash, the state that is restored after deserialization; every
     * transient field is rebuilt from this text.
     */
    String brandingStr = "";

    //------------------------------------------------------------------------//
    //------------------------------- Members --------------------------------//
    //------------------------------------------------------------------------//
    transient Typeface font = Typeface.SANS_SERIF;
    /**
     * Background download threads assign these while other threads read them, so they are
     * volatile. They stay null until a download or file read succeeds.
     */
    transient volatile Bitmap logoImage;
    transient volatile Bitmap loadingImage;
    /**
     * Cached parse of the "engagement" object. It is null when parsing failed or has not happened
     * yet.
     */
    transient JSONObject engagementJson = null;

    //------------------------------------------------------------------------//
    //------------------------------ Constructor -----------------------------//
    //------------------------------------------------------------------------//
    public Branding() {
    }

    /**
     * Constructor from branding string
     *
     * @param brandingStr branding string
     */
    public Branding(String brandingStr) {
        // An empty or missing string leaves brandingStr and brandingHash at their initial values
        // and parses nothing.
        if (!ServiceHelper.isEmpty(brandingStr)) {
            this.brandingStr = brandingStr;
            try {
                // Parses the whole string and takes its "engagement" member; a malformed string or
                // a missing key throws JSONException.
                engagementJson = new JSONObject(brandingStr).getJSONObject(ENGAGEMENT_KEY);
                init(); //init other calculation fields related to the branding
            } catch (JSONException e) {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("Failed to build branding obj from string");
                    LPMobileLog.d(e);
                }
                // Returning here skips the hash, so brandingHash keeps its initial value while
                // brandingStr already holds the text.
                return;
            }
			// The MD5 is computed only after parsing succeeded, and it is taken from the raw input
			// string.
			this.brandingHash = ServiceHelper.md5(brandingStr);
        }
    }

	/**
	 * Constructor from a branding hash and the branding json
	 *
	 */
	public Branding(String brandingHash, JSONObject brandingJson) {
		// Here the caller supplies the hash rather than it being computed. A null JSON object
		// leaves every field at its default.
		if (brandingJson != null) {
			// Keeps a text form of the JSON so that serialization and the lazy parse in
			// getEngagementJson have something to work from.
			brandingStr = brandingJson.toString();
			try {
				engagementJson = brandingJson.getJSONObject(ENGAGEMENT_KEY);
				init(); //init other calculation fields related to the branding
			} catch (JSONException e) {
				if (LPMobileLog.isDebug()) {
					LPMobileLog.d("Failed to build branding obj from string");
					LPMobileLog.d(e);
				}
                return;
			}
			// As in the string constructor, the hash is stored only when parsing and init both
			// completed.
			this.brandingHash = brandingHash;
		}
	}


    /**
     * Inits other calculation fields related to the branding
     */
    private void init()
    {
        //init the font
        String fontName = BrandingHandler.getFieldStrFromJson(FONT_JSON_PATH, this);
        // Loads "fonts/<name>.ttf" from the foreground activity's assets, so the name "Roboto"
        // resolves to fonts/Roboto.ttf. A missing activity or file raises an exception that the
        // catch absorbs, and the SANS_SERIF default stays.
        if (!ServiceHelper.isEmpty(fontName)) {
            Activity currentForeGroundActivity = ApplicationLifecycleHandler.getCurrentForeGroundActivity();
            try {
                font = Typeface.createFromAsset(currentForeGroundActivity.getAssets(), "fonts/" + fontName + ".ttf");
            } catch (Throwable e) {
                LPMobileLog.e("Failed to find the requested branding font file in the assets/fonts folder - using default font");
                LPMobileLog.e(e);
            }
        }

        //read the logo and loading images
        final String logoUrl = BrandingHandler.getFieldStrFromJson(LOGO_JSON_PATH,this);
        final String loadingUrl = BrandingHandler.getFieldStrFromJson(LOADING_IMG_JSON_PATH,this);
        // The download threads start only if at least one of the two URLs is present.
        if (!ServiceHelper.isEmpty(logoUrl) || !ServiceHelper.isEmpty(loadingUrl)) {
            // An outer thread starts an inner thread that does the downloads, so init returns at
            // once and the bitmaps arrive later.
            Runnable httpRunnable = new Runnable() {
                @Override
                public void run() {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Each image is fetched only when its own URL is non-empty; otherwise
                            // that field stays null.
                            if (!ServiceHelper.isEmpty(logoUrl)) {
                                logoImage = ServiceHelper.getBitmapFromURL(logoUrl);
                            }
                            if (!ServiceHelper.isEmpty(loadingUrl)) {
                                loadingImage = ServiceHelper.getBitmapFromURL(loadingUrl);
                            }
                        }
                    });
                    thread.start();
                }
            };
            Thread imageThread = new Thread(httpRunnable);
            imageThread.start();
        }

        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<Branding.init> fontName: " + fontName + ", logoUrl: " + logoUrl + ", loadingUrl: " + loadingUrl);
        }
    }

	public String getBrandingHash() {
		return brandingHash;
	}

    /**
     * Parses brandingStr again when no cached object exists, as after the default constructor or a
     * failed readObject parse. On failure it returns null, and the next call tries again.
     */
    public JSONObject getEngagementJson() {
        if (engagementJson == null){
            try {
                engagementJson = new JSONObject(brandingStr).getJSONObject(ENGAGEMENT_KEY);
            } catch (JSONException e) {
               if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("Failed to build branding obj from string");
                    LPMobileLog.d(e);
                }
            }
        }
        return engagementJson;
    }

    public String getBrandingStr() {
		return brandingStr;
	}

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the non-transient fields first; readObject relies on the same order through
        // defaultReadObject.
        out.defaultWriteObject();

        String logoUrl = BrandingHandler.getFieldStrFromJson(LOGO_JSON_PATH,this);

        // Save the logo Image to the local storage for showing in case of device offline
        if (!ServiceHelper.isEmpty(logoUrl)) {

            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<Branding.writeObject> Write the logo image to local storage, logoUrl: " + logoUrl);
            }
            // get the Image
            if (logoImage == null) {
                logoImage = ServiceHelper.getBitmapFromURL(logoUrl);
            }

            if (logoImage != null) {
                // Only a bitmap that was actually obtained is written; otherwise the previous file
                // under this name is left as it was.
                writeImageToLocalStorage(logoImage,LOGO_IMG_FILE_NAME, logoUrl);
            } else if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<Branding.writeObject>Show Default logo image, Failed to get Bitmap From URL " + logoUrl);
            }
        }

        // Save the Loading screen image
        String loadingImgUrl = BrandingHandler.getFieldStrFromJson(LOADING_IMG_JSON_PATH,this);
        // The loading-screen image follows the same steps as the logo: use the cached bitmap, else
        // download it, then write it if one was obtained.
        if (!ServiceHelper.isEmpty(loadingImgUrl)) {

            if (loadingImage == null) {
                loadingImage = ServiceHelper.getBitmapFromURL(loadingImgUrl);
            }
            // could not get the image from URL show default
            if (loadingImage != null) {
                writeImageToLocalStorage(loadingImage, LOADING_IMG_FILE_NAME, loadingImgUrl);
            } else if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<Branding.writeObject>Show Default loading image, Failed to get Bitmap From URL " + loadingImgUrl);
            }
        }
    }

    /**
     * Write the input image to local storage
     *
     * @param imageToWrite    the image to write
     * @param name            name of the image file
     * @param originImagePath original image path
     * @throws IOException if flushing or closing the file fails
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void writeImageToLocalStorage(Bitmap imageToWrite, String name, String originImagePath) throws IOException {
        // getDir needs a Context, and this method takes it from the current foreground activity.
        Activity activity = ApplicationLifecycleHandler.getCurrentForeGroundActivity();
        // With no activity yet there is no directory to write to; the image stays in memory only.
        if (activity == null) {
            return;
        }
        // Get the private directory,
        File imageFile = new File(activity.getDir("data", Context.MODE_PRIVATE), name);
        FileOutputStream fileOut = null;
        try {
            // The PNG quality argument is 100, and PNG compression is lossless. Compression errors
            // are only logged, but an IOException from flush or close in the finally block reaches
            // the caller.
            fileOut = new FileOutputStream(imageFile);
            imageToWrite.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
        } catch (Exception e) {
            LPMobileLog.e("<Branding.writeObject> Failed to write the" + name + " image to local storage, URL: " + originImagePath);
            LPMobileLog.e(e);
        } finally {
            if (fileOut != null) {
                fileOut.flush();
                fileOut.close();
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        font = Typeface.SANS_SERIF;

        try {
            // Deserialization does not run field initializers for transient fields. logoImage and
            // loadingImage therefore start as null here, and font, set to the default above, is
            // replaced only if a font name is found and loaded below.
            engagementJson = new JSONObject(brandingStr).getJSONObject(ENGAGEMENT_KEY);
        } catch (JSONException e) {
            LPMobileLog.e("<Branding.readObject> Failed to read the branding json from local storage");
            LPMobileLog.e(e);
            // On failure the object keeps brandingStr and brandingHash and has the default font,
            // but no images or engagement object. getEngagementJson will try parsing again.
            return;
        }

        // The application context from this activity is then used both for getDir and for loading
        // the font from assets.
        Activity foreGroundActivity = ApplicationLifecycleHandler.getCurrentForeGroundActivity();
        // With no activity yet, the stored images and the font can't be reached: the images stay
        // null and the font stays the default.
        if (foreGroundActivity == null) {
            return;
        }
        Context context = foreGroundActivity.getApplicationContext();

        // Read logo
        final String logoUrl = BrandingHandler.getFieldStrFromJson(LOGO_JSON_PATH,this);

        if (!ServiceHelper.isEmpty(logoUrl)) {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<Branding.readObject> Read the logo image from local storage, logoUrl: " + logoUrl);
            }
            File logoImgFile = new File(context.getDir("data", Context.MODE_PRIVATE), LOGO_IMG_FILE_NAME);
            // decodeFile returns null when the file is missing or can't be decoded, which triggers
            // the download fallback below.
            logoImage = BitmapFactory.decodeFile(logoImgFile.getPath());

            if (logoImage == null) {
                // fall back to downloading the image
                Runnable httpRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (LPMobileLog.isDebug()) {
                                    LPMobileLog.d("<Branding.readObject> Failed to read the logo image from local storage, get the logo image from Url: " + logoUrl);
                                }
                                // A successful download is also written back to the same file, so
                                // the next deserialization finds the image on disk.
                                logoImage = ServiceHelper.getBitmapFromURL(logoUrl);
                                if (logoImage != null) {
                                    try {
                                        writeImageToLocalStorage(logoImage, LOGO_IMG_FILE_NAME, logoUrl);
                                    } catch (IOException e) {
                                        if (LPMobileLog.isDebug()) {
                                            LPMobileLog.d("<Branding.readObject> Failed to write the logo image to local storage");
                                            LPMobileLog.d(e);
                                        }
                                    }
                                }
                            }
                        });
                        thread.start();
                    }
                };
                Thread imageThread = new Thread(httpRunnable);
                imageThread.start();
            }
        }

        //read loading image
        final String loadingUrl = BrandingHandler.getFieldStrFromJson(LOADING_IMG_JSON_PATH,this);
        if (!ServiceHelper.isEmpty(loadingUrl)) {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<Branding.readObject> Read the loading image from local storage, loadingUrl: " + loadingUrl);
            }
            File loadingImgFile = new File(context.getDir("data", Context.MODE_PRIVATE), LOADING_IMG_FILE_NAME);
            // Reads the loading image from the same file name that writeObject used.
            loadingImage = BitmapFactory.decodeFile(loadingImgFile.getPath());

            if (loadingImage == null) {
                // fall back to downloading the image
                Runnable httpRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (LPMobileLog.isDebug()) {
                                    LPMobileLog.d("<Branding.readObject> Failed to read the loading image from local storage, get the loading image from Url: " + loadingUrl);
                                }
                                // The fallback download for the loading image works the same way
                                // as the one for the logo, including the write-back.
                                loadingImage = ServiceHelper.getBitmapFromURL(loadingUrl);
                                if (loadingImage != null) {
                                    try {
                                        writeImageToLocalStorage(loadingImage, LOADING_IMG_FILE_NAME, loadingUrl);
                                    } catch (IOException e) {
                                        if (LPMobileLog.isDebug()) {
                                            LPMobileLog.d("<Branding.readObject> Failed to write the loading image to local storage");
                                            LPMobileLog.d(e);
                                        }
                                    }
                                }
                            }
                        });
                        thread.start();
                    }
                };
                Thread imageThread = new Thread(httpRunnable);
                imageThread.start();
            }
        }

        //read font
        String fontName = BrandingHandler.getFieldStrFromJson(FONT_JSON_PATH,this);
        if (!ServiceHelper.isEmpty(fontName)) {
            try {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<Branding.readObject> Read font " + fontName + " from assets/fonts");
                }
                // Unlike init, the font is loaded here through the application context rather than
                // the activity.
                font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
            } catch (Throwable e) {
                LPMobileLog.e("<Branding.readObject> Failed to find the requested branding font file in the assets/fonts folder - using default font");
                LPMobileLog.e(e);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Branding)) return false;

        Branding branding = (Branding) o;

        // equals and hashCode use only brandingHash and engagementJson's text. brandingStr is ignored.
        if (brandingHash != null ? !brandingHash.equals(branding.brandingHash) : branding.brandingHash != null)
            return false;
        // String.valueOf turns a null engagementJson on the other object into the text "null", so
        // that case compares unequal.
        if (engagementJson != null ? !engagementJson.toString().equals(String.valueOf(branding.engagementJson)) : branding.engagementJson != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two values as equals, so Brandings that are equal also hash
        // equal.
        int result = brandingHash != null ? brandingHash.hashCode() : 0;
        result = 31 * result + (engagementJson != null ? engagementJson.toString().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The output shows only the hash and the raw JSON text, not the font or the images.
        final StringBuilder sb = new StringBuilder("Branding{");
        sb.append("brandingHash='").append(brandingHash).append('\'');
        sb.append(", brandingStr='").append(brandingStr).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * The result may be null while a download is pending, or after both the file read and the
     * download failed.
     */
    public Bitmap getLogoImage() {
        return logoImage;
    }

    public Bitmap getLoadingImage() {
        return loadingImage;
    }

    public Typeface getFont() {
        return font;
    }
}
