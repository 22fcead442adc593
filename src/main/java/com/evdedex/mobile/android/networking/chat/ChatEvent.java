/*
 * Base for a chat request. Subclasses supply the URL, while the post body and cookie header live
 * here. The body is empty when only a cookie is given, and the success and error hooks do nothing
 * unless overridden.
 */
package com.evdedex.mobile.android.networking.chat;

import org.json.JSONException;

public abstract class ChatEvent {

    protected ChatEvent(String cookieHeader) {
        this.cookieHeader = cookieHeader;
        this.postBody = "";
    }
    protected ChatEvent(String postBody, String cookieHeader) {
        this.cookieHeader = cookieHeader;
        this.postBody = postBody;
    }
    private String postBody;
    private String cookieHeader;

    public abstract String getUrl();

    public String getPostBody() throws JSONException {
        return postBody;
    }

    public void doOnSuccess() {

    }
    public void doOnError() {

    }


    public String getCookieHeader() {
        return cookieHeader;
    }

    public void setCookieHeader(String cookieHeader) {
        this.cookieHeader = cookieHeader;
    }

}
