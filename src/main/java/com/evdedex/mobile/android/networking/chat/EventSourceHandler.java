package com.evdedex.mobile.android.networking.chat;

/**
 * Callbacks for an event source. onConnect and onMessage may throw; onError receives failures.
 */
public interface EventSourceHandler {

    /**
     * Called when the event source connects.
     */
    void onConnect() throws Exception;

    /**
     * Called for each incoming message from the server.
     *
     * @param event The message.
     */
    void onMessage(SSEInputEvent event) throws Exception;

    /**
     * Called when an error occurs.
     *
     * @param t Throwable instance
     */
    void onError(Throwable t);
}
