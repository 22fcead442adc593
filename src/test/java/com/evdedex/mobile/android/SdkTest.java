/*
 * Before each test, starts a StandInServer once per JVM and points the visit and chat domains at
 * it through system properties. It then clears the server's state and gives the test a new
 * HostDriver. waitFor drives the host until a condition holds or time runs out.
 */
package com.evdedex.mobile.android;

import static org.junit.Assert.assertTrue;

import com.evdedex.example.ExampleApplication;
import com.evdedex.example.HostDriver;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import stubs.StandInServer;

/**
 * Base of the tests that run the SDK in the example host against the stand-in servers (one per
 * test JVM, which surefire starts for each test class). -Dsdk.log=true prints the SDK's log.
 */
@RunWith(SdkTestRunner.class)
@Config(application = ExampleApplication.class)
public abstract class SdkTest
{
	protected static StandInServer server;
	protected HostDriver host;

	@Before
	public void startServers() throws Exception
	{
		// Boolean.getBoolean reads a system property, so logging is on only with the JVM flag.
		if (Boolean.getBoolean("sdk.log"))
			ShadowLog.stream = System.out;
		// The server is static and built only once. Later tests in the same JVM reuse it and its
		// port, so the properties are also set only once.
		if (server == null)
		{
			// Port 0 lets the system pick a free port, which port() reads back.
			server = new StandInServer(0);
			System.setProperty("visit.prod.domain", "localhost:" + server.port());
			System.setProperty("chat.prod.domain", "localhost:" + server.port());
		}
		// Reset before every test so requests recorded by one test do not show up in the next.
		server.reset();
		// Each test gets a new host driver, while the server is shared.
		host = new HostDriver();
	}

	/** Runs the host until the condition holds; fails after 20 s. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// The limit is 20000 ms, and the failure message names the awaited condition.
		assertTrue("timed out waiting for " + what, host.runUntil(condition, 20000));
	}
}
