/*
 * Setters for a connection's reconnection delay in milliseconds and last event id.
 */
package com.evdedex.mobile.android.networking;

public interface ConnectionHandler
{

	public abstract void setReconnectionTimeMillis(long reconnectionTimeMillis);

	public abstract void setLastEventId(String lastEventId);

}
