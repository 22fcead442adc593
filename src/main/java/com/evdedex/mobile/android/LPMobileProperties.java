/*
 * Loads the properties file once, when the class is initialised. Each domain getter answers from
 * the JVM's system properties first, then from the file.
 */
package com.evdedex.mobile.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server domains (host[:port]) read from LPMobile.properties beside this class. A Java system
 * property of the same key overrides the file, e.g. -Dvisit.prod.domain=localhost:8443.
 */
public class LPMobileProperties
{
	/**
	 * Set during class initialisation. An IOException is logged and leaves this empty, so every
	 * getter then returns null unless a system property is set.
	 */
	private static final Properties properties = load();

	private static Properties load()
	{
		Properties p = new Properties();
		try
		{
			InputStream in = LPMobileProperties.class.getResourceAsStream("LPMobile.properties");
			p.load(in);
			in.close();
		}
		catch (IOException e)
		{
			LPMobileLog.e(e);
		}
		return p;
	}

	private static String get(String key)
	{
		// The file's value serves only as the default, so the result is null when the key is in
		// neither place.
		return System.getProperty(key, properties.getProperty(key));
	}

	public static String getVisitProdDomain()
	{
		return get("visit.prod.domain");
	}

	public static String getVisitStagDomain()
	{
		return get("visit.stag.domain");
	}

	public static String getChatProdDomain()
	{
		return get("chat.prod.domain");
	}

	public static String getChatStagDomain()
	{
		return get("chat.stag.domain");
	}
}
