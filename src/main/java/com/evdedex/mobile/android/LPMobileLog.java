/*
 * Writes log lines under one fixed tag through android.util.Log. Info and error messages are
 * always written, while string debug messages depend on a switch that starts on.
 */
package com.evdedex.mobile.android;

import android.util.Log;

public class LPMobileLog {
	private static final String TAG = "Evdedex";

	public static Boolean showDebugLog = null;
	
	public static void i(String pMsg)
	{
		Log.i(TAG, pMsg);
	}
	
	public static void d(String pMsg)
	{
		if(isDebug())
			Log.d(TAG, pMsg);
	}
	
	public static void e(String pMsg)
	{
		Log.e(TAG, pMsg);
	}
	
	public static void e(Throwable e)
	{
		Log.e(TAG, "ERROR", e);
	}
	public static void d(Throwable e)
	{
		Log.d(TAG, "ERROR", e);
	}

	/**
	 * A null setting, which is the initial value, counts as enabled.
	 */
	public static boolean isDebug()
	{
		if(showDebugLog != null)
			return showDebugLog;
		else
			return true;
	}
	
	public static void setShowDebugLog(Boolean pShowDebugLog)
	{
		showDebugLog = pShowDebugLog;
	}
}
