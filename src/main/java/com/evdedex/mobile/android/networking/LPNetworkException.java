/*
 * Checked exception for a request whose server status was not 200; the public responseCode lets
 * callers branch on it.
 */
package com.evdedex.mobile.android.networking;

/**
 * A server answered with a status other than 200.
 */
public class LPNetworkException extends Exception
{
	private static final long serialVersionUID = 1L;

	public int responseCode;

	public LPNetworkException(int responseCode)
	{
		super("HTTP status " + responseCode);
		this.responseCode = responseCode;
	}
}
