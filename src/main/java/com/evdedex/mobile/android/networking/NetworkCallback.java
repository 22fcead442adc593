/*
 * Single-method listener for connectivity changes; implementers receive the new online state.
 */
package com.evdedex.mobile.android.networking;

/**
 * Told by NetworkConnectionHandler when the device goes online (true) or offline (false).
 */
public interface NetworkCallback
{
	void onNetworkStateChange(boolean newState);
}
