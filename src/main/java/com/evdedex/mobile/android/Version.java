/*
 * Reports the library's version string through a static getter.
 */
package com.evdedex.mobile.android;

public class Version 
{
	private static String version = "1.5.319";
	
	public static String get()
	{
		return version;
	}

}
