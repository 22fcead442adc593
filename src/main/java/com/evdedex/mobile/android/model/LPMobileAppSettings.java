/*
 * Holds the settings for the messaging UI: button text, colors, visibility, welcome text, popup
 * and credit options, localized strings, branding and visitor id. Each setter compares the new
 * value with the current one and raises one of three dirty flags: isChanged for the plain
 * settings, isLocalizationChanged for the strings and isBrandingChanged for the branding. Callers
 * read each flag and reset it once they have handled the change. setButtonVisibility also pushes a
 * matching tab setting into StateHandler, and setRetrievedBranding replaces the branding without
 * raising its flag.
 */
package com.evdedex.mobile.android.model;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.StateHandler;

//------------------------------------------------------------------------------
/**
 * LPMobileAppSettings includes the settings used in the messaging flow
 * like visibility, texts for layout items and more.
 * <p/>
 * This data is such as:
 * 1. Floating chat button text.
 * 2. Floating chat icon visibility and more.
 * <p/>
 * Setters mark the settings as changed when a new value differs from the current one.
 */
public class LPMobileAppSettings {
    //------------------------------------------------------------------------------
    // Default values
    //------------------------------------------------------------------------------
    public static String DEFAULT_BUTTON_TEXT = "";
    /**
     * These defaults are public, static and not final, so assigning a new value affects instances
     * created afterwards.
     */
    public static String DEFAULT_TEXT_COLOR = "ffffff";
    public static String DEFAULT_BUTTON_TINT = "000000";

    /**
     * The three flags are independent, and each has its own reset method.
     */
    private boolean isChanged = false;
    private boolean isLocalizationChanged = false;
    private boolean isBrandingChanged = false;

    String buttonText = DEFAULT_BUTTON_TEXT;
    String buttonTextColor = DEFAULT_TEXT_COLOR;
    String buttonTint = DEFAULT_BUTTON_TINT;
    /**
     * Starts at 0, which setButtonVisibility's switch treats as NEVER, although StateHandler is
     * updated only when the setter is called.
     */
    private int buttonVisibility;
    String welcomeText;
    /**
     * Starts as true, unlike maskCredit, which starts as false.
     */
    boolean popupChatOnNewMsg = true;
    private boolean maskCredit;
    LocalizedStrings localizedStrings;
    Branding branding;
    String visitorID;

    //------------------------------------------------------------------------------

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        // check if updated
        if (different(buttonText, this.buttonText)) {
            isChanged = true;
        }
        this.buttonText = buttonText;
    }

    /**
     * Null-safe comparison: two nulls give false and a single null gives true, so different(null,
     * "a") returns true.
     */
    private boolean different(String a, String b) {

        if (a != null && b != null) {
            return !a.equals(b);
        } else {
            if (a == null && b == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean different(int a, int b) {
        return a != b;
    }

    private boolean different(boolean a, boolean b) {
        return a != b;
    }


    //------------------------------------------------------------------------------

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        // check if updated
        if (different(buttonTextColor, this.buttonTextColor)) {
            isChanged = true;
        }
        this.buttonTextColor = buttonTextColor;
    }

    //------------------------------------------------------------------------------

    public String getButtonTint() {
        return buttonTint;
    }

    public void setButtonTint(String buttonTint) {
        // check if updated
        if (different(buttonTint, this.buttonTint)) {
            isChanged = true;
        }
        this.buttonTint = buttonTint;
    }

    //------------------------------------------------------------------------------

    public int getButtonVisibility() {
        return buttonVisibility;
    }

    public void setButtonVisibility(int buttonVisibility) {
        // check if updated
        if (different(buttonVisibility, this.buttonVisibility)) {
            isChanged = true;
        }
        this.buttonVisibility = buttonVisibility;

        // This runs on every call, even when the value is unchanged: 1 maps to ALWAYS, 2 or 3 to
        // IN_SESSION, and any other value, such as 0 or -1, to NEVER.
        switch (buttonVisibility) {
            case 1:
                StateHandler.setTabSetting(StateHandler.TabSetting.ALWAYS);
                break;
            case 2:
            case 3:
                StateHandler.setTabSetting(StateHandler.TabSetting.IN_SESSION);
                break;
            default:
                StateHandler.setTabSetting(StateHandler.TabSetting.NEVER);
                break;
        } // switch
    }

    //------------------------------------------------------------------------------

    public String getWelcomeText() {
        return welcomeText;
    }

    public void setWelcomeText(String welcomeText) {
        if (different(welcomeText, this.welcomeText)) {
            isChanged = true;
        }
        this.welcomeText = welcomeText;
    }

    //------------------------------------------------------------------------------

    public boolean isChanged() {
        return isChanged;
    }

    public void resetIsChanged() {
        isChanged = false;
    }

    //------------------------------------------------------------------------------

    public LocalizedStrings getLocalizedStrings() {
        return localizedStrings;
    }

    public void setLocalizedStrings(LocalizedStrings localizedStrings) {
        // The comparison is by reference, so an equal but distinct instance still raises the flag,
        // while changes made to the same instance do not.
        if (localizedStrings != this.localizedStrings)
            isLocalizationChanged = true;
        this.localizedStrings = localizedStrings;
    }

    //------------------------------------------------------------------------------

    public boolean isLocalizationChanged() {
        return isLocalizationChanged;
    }

    public void resetIsLocalizationChanged() {
        isLocalizationChanged = false;
    }

    //------------------------------------------------------------------------------

    public Branding getBranding() {
        return branding;
    }

    public void setBranding(Branding branding) {
        // Uses the same reference comparison as setLocalizedStrings; only the toString log line is
        // extra.
        if (branding != this.branding) {
            if(LPMobileLog.isDebug()){
                LPMobileLog.d("Set new banding Obj, old branding: " + (this.branding == null ? "null" :this.branding.toString()) +"\nnew branding:  "+ (branding == null ? "null" : branding.toString()));
            }
            isBrandingChanged = true;
        }
        this.branding = branding;
    }

    /**
     * Sets the branding without changing the isBrandingChanged flag.
     *
     * @param branding - the lp mobile branding object
     */
    public void setRetrievedBranding(Branding branding) {
        this.branding = branding;
    }

    //------------------------------------------------------------------------------

    public boolean isBrandingChanged() {
        return isBrandingChanged;
    }

    public void resetIsBrandingChanged() {
        isBrandingChanged = false;
    }

    //------------------------------------------------------------------------------

    public String getVisitorID() {
        return visitorID;
    }

    public void setVisitorID(String visitorID) {
        // Unlike the other setters, this one assigns only when the value differs. The result is
        // the same, since an equal value would change nothing.
        if (different(visitorID, this.visitorID)) {
            isChanged = true;
            this.visitorID = visitorID;
        }
    }//------------------------------------------------------------------------------

    @Override
    public String toString() {
        // The output leaves out branding, localizedStrings, visitorID, maskCredit,
        // popupChatOnNewMsg and isBrandingChanged.
        final StringBuilder sb = new StringBuilder("LPMobileAppSettings{");
        sb.append("isChanged=").append(isChanged);
        sb.append(", isLocalizationChanged=").append(isLocalizationChanged);
        sb.append(", buttonText='").append(buttonText).append('\'');
        sb.append(", buttonTextColor='").append(buttonTextColor).append('\'');
        sb.append(", buttonTint='").append(buttonTint).append('\'');
        sb.append(", buttonVisibility=").append(buttonVisibility);
        sb.append(", welcomeText='").append(welcomeText).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public void setMaskCredit(boolean maskCredit) {
        if (different(maskCredit, this.maskCredit)) {
            isChanged = true;
        }
        this.maskCredit = maskCredit;
    }

    public boolean shouldMaskCredit() {
        return maskCredit;
    }

    public boolean isPopupChatOnNewMsg() {
        return popupChatOnNewMsg;
    }

    public void setPopupChatOnNewMsg(boolean popupChatOnNewMsg) {
        if (different(popupChatOnNewMsg, this.popupChatOnNewMsg)) {
            isChanged = true;
        }
        this.popupChatOnNewMsg = popupChatOnNewMsg;
    }
}
