/*
 * Takes the host offline and online while the visit polls and checks that availability and the tab
 * follow. Going offline reports enabled false then hide to the delegate, and EvdeDex.getEnabled
 * turns false. Coming back shows the tab and the polling resumes. Finally each running
 * VisitService is destroyed directly, and the test checks that neither passing time nor a network
 * change sends another visit request.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.visit.VisitService;

import org.junit.Test;

import java.util.Arrays;

/**
 * Job: when the network drops (NetworkChangeReceiver) availability is forced off and the tab
 * hides; when it returns a visit request goes out at once and the poll goes on.
 */
public class NetworkTest extends VisitTest
{
	@Test
	public void networkLossAndReturn() throws Exception
	{
		server.setSkill("default", "general", true);
		server.setNextInterval(1);
		recordDelegate();
		launchWithTab();

		told.clear();
		host.setOnline(false);
		waitFor("the tab to hide", () -> !tabShown());
		assertFalse(EvdeDex.getEnabled("default", "general"));
		// Exactly these two notices, in this order.
		assertEquals(Arrays.asList("enabled false", "hide"), told);

		// the poll comes due while offline and stops
		passTime(3);
		// sent is taken only after this run, so it already includes anything sent during the
		// offline span.
		host.run(1000);
		int sent = server.received("visit").size();
		host.setOnline(true);
		waitFor("the tab", this::tabShown);
		assertTrue(EvdeDex.getEnabled("default", "general"));
		// More than sent + 2, so the poll has resumed beyond the request that follows
		// reconnecting.
		waitFor("the poll to go on", () -> server.received("visit").size() > sent + 2);

		// once the system destroys the service, it neither polls nor follows the network
		for (Service service : host.services)
			if (service instanceof VisitService)
				service.onDestroy();
		// Lets work already in flight finish before left is counted.
		host.run(1500);
		int left = server.received("visit").size();
		host.setOnline(false);
		host.setOnline(true);
		passTime(5);
		host.run(1500);
		assertEquals(left, server.received("visit").size());
	}
}
