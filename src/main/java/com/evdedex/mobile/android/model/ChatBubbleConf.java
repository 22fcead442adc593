/*
 * Holds one bubble style with defaults, so branding that leaves fields out still renders. The
 * setters that guard a size, the alpha or the width drop values out of range and keep the previous
 * one. The colour setters accept any int, since every int is a valid ARGB value.
 */
package com.evdedex.mobile.android.model;

/**
 * Look of one kind of bubble (agent, visitor, system), of a link box or of a survey card. Colours
 * are ARGB ints. Sizes are dp (widths) or sp (fonts); a negative size, alpha or bubble width is
 * what branding gives for a missing field, so it keeps the default.
 */
public class ChatBubbleConf {

    /**
     * Fully opaque white; the alpha field below is kept separately and applies to the background.
     */
    private int backgroundColor = 0xFFFFFFFF;
    private int alpha = 255;
    private int borderColor = 0xFFB0BEC5;
    private int borderWidth = 1;
    /**
     * 0.8 of the usable width; setBubbleWidth refuses 0 and below, so this stays positive.
     */
    private float bubbleWidth = 0.8f;
    private int fontColor = 0xFF212121;
    private int fontSize = 15;
    private int linkFontSize = 15;
    private int linkFontColor = 0xFF1565C0;
    private int linkBorderColor = 0xFF1565C0;
    private int linkBorderWidth = 1;
    private int linkBackgroundColor = 0xFFE3F2FD;
    /**
     * Placement flag for this kind of bubble; its setter accepts either value.
     */
    private boolean leftAlignment = true;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * 0 (clear) to 255 (opaque), applied to the background only.
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * Negative values are ignored and values above 255 are clamped; for example, 300 is stored as
     * 255, and -1 leaves the old alpha.
     */
    public void setAlpha(int alpha) {
        if (alpha >= 0)
            this.alpha = Math.min(alpha, 255);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        // 0 is accepted and means no border; only negative values are ignored.
        if (borderWidth >= 0)
            this.borderWidth = borderWidth;
    }

    /**
     * Fraction of the usable screen width, e.g. 0.8.
     */
    public float getBubbleWidth() {
        return bubbleWidth;
    }

    public void setBubbleWidth(float bubbleWidth) {
        // Only the lower bound is checked, so a value such as 1.5 is stored as given.
        if (bubbleWidth > 0)
            this.bubbleWidth = bubbleWidth;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        // 0 is rejected as well as negative values, unlike the width setters, which keep 0.
        if (fontSize > 0)
            this.fontSize = fontSize;
    }

    public int getLinkFontSize() {
        return linkFontSize;
    }

    public void setLinkFontSize(int linkFontSize) {
        // Same rule as setFontSize: only positive values are stored.
        if (linkFontSize > 0)
            this.linkFontSize = linkFontSize;
    }

    public int getLinkFontColor() {
        return linkFontColor;
    }

    public void setLinkFontColor(int linkFontColor) {
        this.linkFontColor = linkFontColor;
    }

    public int getLinkBorderColor() {
        return linkBorderColor;
    }

    public void setLinkBorderColor(int linkBorderColor) {
        this.linkBorderColor = linkBorderColor;
    }

    public int getLinkBorderWidth() {
        return linkBorderWidth;
    }

    public void setLinkBorderWidth(int linkBorderWidth) {
        // Same rule as setBorderWidth: 0 is kept, negative values are ignored.
        if (linkBorderWidth >= 0)
            this.linkBorderWidth = linkBorderWidth;
    }

    public int getLinkBackgroundColor() {
        return linkBackgroundColor;
    }

    public void setLinkBackgroundColor(int linkBackgroundColor) {
        this.linkBackgroundColor = linkBackgroundColor;
    }

    public boolean isLeftAlignment() {
        return leftAlignment;
    }

    public void setLeftAlignment(boolean leftAlignment) {
        this.leftAlignment = leftAlignment;
    }
}
