/*
 * Dispatches an end-chat result to onSuccess or onFailed only on the first handle call; the flag
 * is set before dispatch, so later or re-entrant calls do nothing.
 */
package com.evdedex.mobile.android.service;

public abstract class LPMobileEndChatCallback {

    private boolean endChatCallbackCalled = false;

    public abstract void onSuccess();

    public abstract void onFailed();

    public void handle(boolean isSuccess) {
        if (!isEndChatCallbackCalled()) {
            setEndChatCallbackCalled();
            if (isSuccess) {
                onSuccess();
            } else {
                onFailed();
            }
        }
    }

    public boolean isEndChatCallbackCalled() {
        return endChatCallbackCalled;
    }

    public void setEndChatCallbackCalled() {
        endChatCallbackCalled = true;
    }
}
