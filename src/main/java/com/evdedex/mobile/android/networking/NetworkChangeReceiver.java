package com.evdedex.mobile.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdedex.mobile.android.LPMobileLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives connectivity change broadcasts and updates the connectivity state
 * in NetworkConnectionHandler, notifying its listeners when the state changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver
{

	/**
	 * Seeded by NetworkConnectionHandler.init with the state it found. compareAndSet notifies once
	 * per real transition, even when broadcasts overlap.
	 */
	static AtomicBoolean state = new AtomicBoolean(true);
	
	@Override
	public void onReceive(final Context context, Intent intent)
	{

		NetworkConnectionHandler netHandler = NetworkConnectionHandler.getInstance();
		
		if (LPMobileLog.isDebug())
			LPMobileLog.d("Network connectivity change");
		// Broadcasts without extras are ignored.
		if (intent.getExtras() != null)
		{
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = conn.getActiveNetworkInfo();
			if (ni != null && ni.isConnected())
			{
				if( state.compareAndSet(false, true) ){
					LPMobileLog.i("<NetworkChangeReceiver> Network " + ni.getTypeName() + " connected");
					netHandler.setIsOnline(true);
					netHandler.notifyListeners(true);
				}
			}
			else
			{
				NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo data = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// Offline is declared only when neither wifi nor mobile data is connected or
				// connecting; otherwise the state stays as it was.
				if ((wifi == null || !wifi.isConnectedOrConnecting()) && (data == null || !data.isConnectedOrConnecting()))
				{
					if( state.compareAndSet(true, false) ){
						LPMobileLog.i("<NetworkChangeReceiver> There's no network connectivity");
						netHandler.setIsOnline(false);
						netHandler.notifyListeners(false);

					}
				}

			}
		}
	}
}
