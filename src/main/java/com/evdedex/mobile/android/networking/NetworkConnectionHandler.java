/*
 * Keeps the app-wide connectivity state and the callbacks to notify when it changes. init reads
 * the current state once from ConnectivityManager and seeds NetworkChangeReceiver with it. After
 * that, the receiver calls setIsOnline and notifyListeners on each real transition.
 */
package com.evdedex.mobile.android.networking;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdedex.mobile.android.LPMobileLog;

import java.util.HashSet;

/**
 * Class responsible to get notified when network state changes
 * The initial connectivity state is taken in init() - if not already set.
 * Afterwards it is updated by the broadcast receiver: NetworkChangeReceiver. 
 * 
 *
 */
public class NetworkConnectionHandler
{

	/**
	 * Eagerly created singleton; the constructor is private, so getInstance is the only way to
	 * reach it.
	 */
	private static NetworkConnectionHandler instance = new NetworkConnectionHandler();

	/**
	 * A set, so registering the same callback twice adds it only once, and notification order is
	 * unspecified.
	 */
	private HashSet<NetworkCallback> listeners = new HashSet<NetworkCallback>();

	/**
	 * Null means init has not yet run; isOnline() reports false in that case.
	 */
	private Boolean isOnline = null;

	public static NetworkConnectionHandler getInstance()
	{
		return instance;
	}

	private NetworkConnectionHandler()
	{
	}

	protected void notifyListeners(boolean state)
	{
		for (NetworkCallback ncb : listeners)
			ncb.onNetworkStateChange(state);
	}

	public void register(NetworkCallback onConnectionChange)
	{
		if (LPMobileLog.isDebug())
			LPMobileLog.d("NetworkConnectionHandler register callback = " + onConnectionChange.getClass());
		listeners.add(onConnectionChange);
	}

	public boolean unregister(NetworkCallback onConnectionChange)
	{
		if (LPMobileLog.isDebug())
			LPMobileLog.d("NetworkConnectionHandler unregister callback = " + onConnectionChange.getClass());

		return listeners.remove(onConnectionChange);
	}

	public boolean isOnline()
	{
		if (isOnline == null)
		{
			return false;// not the best answer
		}
		else
		{
			return isOnline;
		}
	}

	/*
	 * Set new connectivity status
	 */
	protected void setIsOnline(boolean state)
	{
		LPMobileLog.i("setIsOnline to " + state);
		isOnline = state;
	}

	public void init(ContextWrapper contextWrapper)
	{
		if (LPMobileLog.isDebug())
			LPMobileLog.d("Start NetworkConnectionHandler init isOnline = " + isOnline);
		// Only the first init reads the system state; later calls keep whatever the receiver has
		// set since.
		if (isOnline == null)
		{
			ConnectivityManager cm = (ConnectivityManager) contextWrapper.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected())
			{
				setIsOnline(true);
			}
			else
			{
				setIsOnline(false);
			}
			// Seeding the receiver keeps its compareAndSet in step, so the first broadcast
			// notifies only if the state really differs from this value.
			NetworkChangeReceiver.state.set(isOnline);
			if (LPMobileLog.isDebug())
				LPMobileLog.d("In NetworkConnectionHandler init set isOnline to " + isOnline);
		}
	}
}
